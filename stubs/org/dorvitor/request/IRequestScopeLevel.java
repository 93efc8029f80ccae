package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/** Stand-in for the kernel's request scope level: one space, and the level above it. */
public interface IRequestScopeLevel {
    IRequestScopeLevel getParent();
    ISpace getSpace();
}
