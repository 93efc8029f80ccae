package org.dorvitor.container;

import java.util.logging.Logger;

import org.dorvitor.urii.ISpaceWithIdentity;

/** Stand-in for the kernel's interface, with the members that this module calls. */
public interface IKernel {
    /** The space with this identifier and a version within the bounds, or null. */
    ISpaceWithIdentity getSpace(String aIdentifier, String aVersionMin, String aVersionMax);
    Logger getLogger();
    void issueRequest(String aIdentifier, ISpaceWithIdentity aSpace);
}
