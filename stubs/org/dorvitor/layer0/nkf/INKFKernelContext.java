package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequestScopeLevel;

/** Stand-in for the kernel's context of a request: the kernel and the request's scope. */
public interface INKFKernelContext {
    IKernel getKernel();
    IRequestScopeLevel getRequestScope();
}
