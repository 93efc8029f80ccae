package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;

/** Stand-in for the kernel's tree node: a name, a value and ordered children. */
public class HDSNode implements IHDSNode {
    final String mName;
    final Object mValue;
    final List<HDSNode> mChildren = new ArrayList<HDSNode>();

    HDSNode(String aName, Object aValue) {
        mName = aName;
        mValue = aValue;
    }

    public Object getValue() {
        return mValue;
    }

    public IHDSNode getFirstNode(String aPath) {
        List<IHDSNode> nodes = getNodes(aPath);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public Object getFirstValue(String aPath) {
        IHDSNode node = getFirstNode(aPath);
        return node == null ? null : node.getValue();
    }

    public List<IHDSNode> getNodes(String aPath) {
        List<IHDSNode> result = new ArrayList<IHDSNode>();
        collect(aPath.split("/"), 0, result);
        return result;
    }

    private void collect(String[] aNames, int aIndex, List<IHDSNode> aResult) {
        if (aIndex == aNames.length) {
            aResult.add(this);
            return;
        }
        for (HDSNode child : mChildren) {
            if (aNames[aIndex].equals(child.mName)) {
                child.collect(aNames, aIndex + 1, aResult);
            }
        }
    }
}
