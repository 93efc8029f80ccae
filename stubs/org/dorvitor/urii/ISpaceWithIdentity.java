package org.dorvitor.urii;

/** Stand-in for the kernel's interface of a space with an identifier and a version. */
public interface ISpaceWithIdentity extends ISpace {
    String getIdentifier();
    String getVersion();
}
