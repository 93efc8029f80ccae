package org.dorvitor.mod.cron.transport;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Issues a job's request into the job's space when its trigger fires. The kernel is taken from
 * the scheduler's context under KERNEL_KEY, where the caller that creates the scheduler puts it.
 */
public class DorviTorRequestJob implements Job {

    public static final String KERNEL_KEY = "nk_kernel";

    public void execute(JobExecutionContext aContext) throws JobExecutionException {
        JobDataMap jdm = aContext.getJobDetail().getJobDataMap();
        try {
            IKernel kernel = (IKernel)aContext.getScheduler().getContext().get(KERNEL_KEY);
            RequestBuilder request = (RequestBuilder)jdm.get("nk_req");
            String version = jdm.getString("nk_ver");
            // The version is both the lower and the upper bound, so only the exact version
            // recorded when the job was added matches.
            ISpaceWithIdentity space = kernel.getSpace(jdm.getString("nk_space"), version, version);
            kernel.issueRequest(request.getIdentifier(), space);
        } catch (Exception e) {
            // Any failure, a missing kernel in the scheduler context included, reaches Quartz as a
            // JobExecutionException.
            throw new JobExecutionException(e);
        }
    }
}
