package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/** Stand-in for a kernel request scope level. */
public class RequestScopeLevel implements IRequestScopeLevel {
    private final ISpace mSpace;
    private final IRequestScopeLevel mParent;

    public RequestScopeLevel(ISpace aSpace, IRequestScopeLevel aParent) {
        mSpace = aSpace;
        mParent = aParent;
    }

    public IRequestScopeLevel getParent() {
        return mParent;
    }

    public ISpace getSpace() {
        return mSpace;
    }
}
