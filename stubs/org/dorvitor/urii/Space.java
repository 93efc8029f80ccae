package org.dorvitor.urii;

/** Stand-in for a kernel space: an identifier and a version, nothing in it. */
public class Space implements ISpaceWithIdentity {
    private final String mIdentifier;
    private final String mVersion;

    public Space(String aIdentifier, String aVersion) {
        mIdentifier = aIdentifier;
        mVersion = aVersion;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getVersion() {
        return mVersion;
    }
}
