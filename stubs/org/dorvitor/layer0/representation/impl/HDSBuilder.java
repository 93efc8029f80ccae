package org.dorvitor.layer0.representation.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import org.dorvitor.layer0.representation.IHDSNode;

/** Stand-in for the kernel's tree builder: a nameless root, and a current node to add to. */
public class HDSBuilder {
    private final HDSNode mRoot = new HDSNode(null, null);
    private final Deque<HDSNode> mPath = new ArrayDeque<HDSNode>();

    public HDSBuilder() {
        mPath.push(mRoot);
    }

    public void pushNode(String aName) {
        HDSNode node = new HDSNode(aName, null);
        mPath.peek().mChildren.add(node);
        mPath.push(node);
    }

    public void addNode(String aName, Object aValue) {
        mPath.peek().mChildren.add(new HDSNode(aName, aValue));
    }

    public void popNode() {
        mPath.pop();
    }

    /** Adds the children of the node under the current node. */
    public void importChildren(IHDSNode aNode) {
        mPath.peek().mChildren.addAll(((HDSNode)aNode).mChildren);
    }

    public IHDSNode getRoot() {
        return mRoot;
    }
}
