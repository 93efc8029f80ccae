package org.dorvitor.layer0.nkf;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequestScopeLevel;

/**
 * Stand-in for the kernel's request context: a kernel and a chain of scope levels. It formats
 * messages from this module's catalogue and logs on the kernel's logger.
 */
public class RequestContext implements INKFRequestContext, INKFKernelContext {
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("org.dorvitor.mod.cron.messages");
    private final IKernel mKernel;
    private final IRequestScopeLevel mScope;

    public RequestContext(IKernel aKernel, IRequestScopeLevel aScope) {
        mKernel = aKernel;
        mScope = aScope;
    }

    public INKFKernelContext getKernelContext() {
        return this;
    }

    public IKernel getKernel() {
        return mKernel;
    }

    public IRequestScopeLevel getRequestScope() {
        return mScope;
    }

    public String formatMessage(String aKey, Object[] aArgs) {
        return MessageFormat.format(MESSAGES.getString(aKey), aArgs);
    }

    public NKFException createFormattedException(String aId, String aKey, String aLocation, Throwable aCause, Object[] aArgs) {
        return new NKFException(aId, formatMessage(aKey, aArgs), aCause);
    }

    public void logFormatted(int aLevel, String aKey, Object[] aArgs) {
        mKernel.getLogger().info(formatMessage(aKey, aArgs));
    }
}
