package org.dorvitor.layer0.representation;

/**
 * Stand-in for the kernel's tree node. A path is child names joined by '/', as in
 * "userJobData/data".
 */
public interface IHDSNode {
    Object getValue();
    /** The first node at the path, or null. */
    IHDSNode getFirstNode(String aPath);
    /** The value of the first node at the path, or null where there is no node. */
    Object getFirstValue(String aPath);
    Iterable<IHDSNode> getNodes(String aPath);
}
