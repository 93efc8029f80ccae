package org.dorvitor.layer0.nkf;

/** Stand-in for the kernel's exception: an id and a formatted message. */
public class NKFException extends Exception {
    private final String mId;

    public NKFException(String aId, String aMessage, Throwable aCause) {
        super(aMessage, aCause);
        mId = aId;
    }

    public String getId() {
        return mId;
    }
}
