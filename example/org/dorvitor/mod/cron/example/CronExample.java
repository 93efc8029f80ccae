/*
 * Sets up a kernel with one registered space and a request context scoped to that space. It then
 * starts a Quartz scheduler whose context carries the kernel, and schedules each XML job file
 * named in the arguments after validating it. Each job is bound to the space that
 * CronUtils.getInjectionSpace picks for the context. The state of all jobs is printed as indented
 * XML before and after a 3.5 second pause, so the second print shows what the triggers did in
 * between.
 */
package org.dorvitor.mod.cron.example;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.RequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.mod.cron.services.CronUtils;
import org.dorvitor.mod.cron.transport.DorviTorRequestJob;
import org.dorvitor.request.RequestScopeLevel;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.Space;
import org.w3c.dom.Document;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/** Schedules the job files named on the command line, with the kernel stand-in from stubs/. */
public class CronExample {

    public static void main(String[] aArgs) throws Exception {
        Kernel kernel = new Kernel();
        Space space = new Space("urn:example:space", "1.0.0");
        kernel.registerSpace(space);
        INKFRequestContext context = new RequestContext(kernel, new RequestScopeLevel(space, null));

        Scheduler scheduler = new StdSchedulerFactory("example/quartz.properties").getScheduler();
        // DorviTorRequestJob reads the kernel from the scheduler context under this key when a
        // trigger fires. It must be in place before the scheduler starts, or the first firing
        // would find null and fail with a JobExecutionException.
        scheduler.getContext().put(DorviTorRequestJob.KERNEL_KEY, kernel);
        scheduler.start();

        // The space each job is bound to; its identifier and version are passed to addJob for
        // every file below.
        ISpaceWithIdentity injectionSpace = CronUtils.getInjectionSpace(context, 0);
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        for (int i = 0; i < aArgs.length; i++) {
            Document doc = parser.parse(new File(aArgs[i]));
            // parseDOM returns a nameless root whose child is the document element, so looking
            // that child up by the root tag name gives the job node itself.
            IHDSNode job = HDSFactory.parseDOM(doc).getFirstNode(doc.getDocumentElement().getTagName());
            // Each file is validated and added on its own, so a rejected file only prints its
            // message and the remaining files are still scheduled.
            try {
                CronUtils.validateJob(job, context);
                // The type "user" is stored with the job, next to the space identifier and
                // version.
                CronUtils.addJob(job, injectionSpace.getIdentifier(), injectionSpace.getVersion(), "user", scheduler, context);
            } catch (Exception e) {
                System.out.println(aArgs[i] + ": " + e.getMessage());
            }
        }
        printState(scheduler);
        // the kernel stand-in logs each request that a trigger issues
        Thread.sleep(3500);
        printState(scheduler);
        // Passing true makes Quartz wait for jobs that are still executing before shutdown
        // returns.
        scheduler.shutdown(true);
    }

    private static void printState(Scheduler aScheduler) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        IHDSNode jobs = CronUtils.getState(aScheduler).getFirstNode("jobs");
        transformer.transform(new DOMSource(HDSFactory.toDOM(jobs)), new StreamResult(System.out));
        System.out.println();
    }
}
