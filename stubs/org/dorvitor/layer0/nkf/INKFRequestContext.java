package org.dorvitor.layer0.nkf;

/** Stand-in for the kernel's request context, with the members that this module calls. */
public interface INKFRequestContext {
    INKFKernelContext getKernelContext();
    /** The message of this key in the catalogue, formatted with the arguments. */
    String formatMessage(String aKey, Object[] aArgs);
    NKFException createFormattedException(String aId, String aKey, String aLocation, Throwable aCause, Object[] aArgs);
    void logFormatted(int aLevel, String aKey, Object[] aArgs);
}
