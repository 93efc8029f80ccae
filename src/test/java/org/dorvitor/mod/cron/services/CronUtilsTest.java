/*
 * Tests CronUtils against a real Quartz scheduler configured from example/quartz.properties and a
 * Kernel subclass that records each issued request. Every test gets a fresh kernel, a request
 * context scoped to the space urn:test 1.0.0, and a scheduler that is not yet started. Tests that
 * only inspect triggers and job data never start the scheduler, so nothing fires while they read
 * them. The getState and request tests start it and poll mIssued until a job has run.
 */
package org.dorvitor.mod.cron.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.RequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.mod.cron.transport.DorviTorRequestJob;
import org.dorvitor.request.RequestScopeLevel;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.Space;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.xml.sax.InputSource;

public class CronUtilsTest {

    /**
     * A copy-on-write list because issueRequest runs on Quartz worker threads while the test
     * thread reads the list.
     */
    private final List<String> mIssued = new CopyOnWriteArrayList<String>();
    /**
     * The only space registered in setUp; add binds every job to its identifier and version.
     */
    private final Space mSpace = new Space("urn:test", "1.0.0");
    private Kernel mKernel;
    private INKFRequestContext mContext;
    private Scheduler mScheduler;

    @Before
    public void setUp() throws Exception {
        // records each request that the kernel is given
        mKernel = new Kernel() {
            // Records "identifier spaceIdentifier version" in place of issuing, e.g. "active:r
            // urn:test 1.0.0".
            public void issueRequest(String aIdentifier, ISpaceWithIdentity aSpace) {
                mIssued.add(aIdentifier + " " + aSpace.getIdentifier() + " " + aSpace.getVersion());
            }
        };
        mKernel.registerSpace(mSpace);
        mContext = new RequestContext(mKernel, new RequestScopeLevel(mSpace, null));
        // The scheduler is not started here. tearDown shuts it down so that the next setUp builds
        // a new scheduler rather than reusing this one with its jobs.
        mScheduler = new StdSchedulerFactory("example/quartz.properties").getScheduler();
        mScheduler.getContext().put(DorviTorRequestJob.KERNEL_KEY, mKernel);
    }

    @After
    public void tearDown() throws Exception {
        mScheduler.shutdown(true);
    }

    /**
     * Wraps the fragment in a job element, parses it and takes the job node under the nameless
     * root. For example, job("<n>1</n>") gives a job node whose child n has the value "1".
     */
    private static IHDSNode job(String aChildren) throws Exception {
        String xml = "<job>" + aChildren + "</job>";
        return HDSFactory.parseDOM(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)))).getFirstNode("job");
    }

    /**
     * The job and its request are named after aName, e.g. "c" gives the request identifier
     * active:c. The job is bound to urn:test 1.0.0 with the given type, and the tests find its
     * trigger under the same name in group DEFAULT.
     */
    private void add(String aName, String aTrigger, String aType) throws Exception {
        String request = "<request><identifier>active:" + aName + "</identifier></request>";
        CronUtils.addJob(job("<name>" + aName + "</name>" + request + aTrigger), "urn:test", "1.0.0", aType, mScheduler, mContext);
    }

    private SimpleTrigger simple(String aName, String aFields) throws Exception {
        add(aName, "<simple>" + aFields + "</simple>", "user");
        return (SimpleTrigger)mScheduler.getTrigger(aName, "DEFAULT");
    }

    /**
     * With a null name only validateJob runs on the fragment; otherwise the fragment becomes the
     * trigger part of a full job that is added. fail() throws an AssertionError, which the
     * NKFException catch lets through.
     */
    private void assertRejected(String aId, String aMessage, String aName, String aTrigger) throws Exception {
        try {
            if (aName == null) {
                CronUtils.validateJob(job(aTrigger), mContext);
            } else {
                add(aName, aTrigger, "user");
            }
            fail();
        } catch (NKFException e) {
            assertEquals(aId, e.getId());
            assertEquals(aMessage, e.getMessage());
        }
    }

    /**
     * The first job uses every allowed child and passes. The second breaks three rules at once,
     * and the message holds one newline-ended line per broken rule in rule order.
     */
    @Test
    public void validateJob() throws Exception {
        CronUtils.validateJob(job("<name>a</name><desc>d</desc><request><identifier>x</identifier></request>"
                + "<userJobData><data><name>k</name><value>v</value></data></userJobData><cron><expr>0 * * * * ?</expr></cron>"), mContext);
        assertRejected("EX_JOB_VALIDATE", "A job may hold only name, desc, request, userJobData, cron and simple.\n"
                + "A job may have at most one trigger, cron or simple.\nA job needs a name.\n",
                null, "<cron/><simple/><other/>");
    }

    @Test
    public void addJobWithCron() throws Exception {
        // startTime 60000 is read as an offset from now, hence the 2 second tolerance on the
        // start. The end time is asserted exactly, so this cron endTime is an absolute time in
        // milliseconds.
        long end = System.currentTimeMillis() + 3600000L;
        add("c", "<cron><expr>0 * * * * ?</expr><startTime>60000</startTime><endTime>" + end + "</endTime></cron>"
                + "<userJobData><data><name>k</name><value>v</value></data></userJobData>", "user");
        CronTrigger trigger = (CronTrigger)mScheduler.getTrigger("c", "DEFAULT");
        assertEquals("0 * * * * ?", trigger.getCronExpression());
        assertEquals(System.currentTimeMillis() + 60000L, trigger.getStartTime().getTime(), 2000L);
        assertEquals(end, trigger.getEndTime().getTime());
        JobDataMap jdm = mScheduler.getJobDetail("c", "DEFAULT").getJobDataMap();
        // The job data holds the space, version and type, and each userJobData pair under its own
        // name, here k with value v.
        assertEquals("urn:test 1.0.0 user v", jdm.getString("nk_space") + " " + jdm.getString("nk_ver") + " "
                + jdm.getString("nk_type") + " " + jdm.getString("k"));
    }

    @Test
    public void addJobChoosesTheSimpleTrigger() throws Exception {
        // Taken before the jobs are added, so each offset start falls within 2 seconds of now plus
        // the offset.
        long now = System.currentTimeMillis();
        // No fields gives one firing (repeat count 0); an interval alone repeats indefinitely; a
        // start alone fires once at now plus 60000.
        SimpleTrigger once = simple("once", "");
        assertEquals(0, once.getRepeatCount());
        SimpleTrigger forever = simple("forever", "<repeatInterval>1000</repeatInterval>");
        assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, forever.getRepeatCount());
        assertEquals(1000L, forever.getRepeatInterval());
        SimpleTrigger atStart = simple("atStart", "<startTime>60000</startTime>");
        assertEquals(now + 60000L, atStart.getStartTime().getTime(), 2000L);
        assertEquals(0, atStart.getRepeatCount());
        // Unlike the cron test, this simple endTime of 120000 is asserted as an offset from now.
        SimpleTrigger all = simple("all", "<startTime>60000</startTime><repeatInterval>1000</repeatInterval>"
                + "<repeatCount>3</repeatCount><endTime>120000</endTime>");
        assertEquals(now + 60000L, all.getStartTime().getTime(), 2000L);
        assertEquals(now + 120000L, all.getEndTime().getTime(), 2000L);
        assertEquals(3, all.getRepeatCount());
        // An endTime alone is not one of the accepted combinations, so the job is rejected.
        assertRejected("EX_CRON_BAD_TRIGGER", "Job end has a simple trigger with no valid combination of startTime, "
                + "endTime, repeatCount and repeatInterval", "end", "<simple><endTime>60000</endTime></simple>");
    }

    @Test
    public void addJobWithoutTrigger() throws Exception {
        // A user job needs a trigger. A misfire job is accepted without one and gets a
        // SimpleTrigger named after the job with "-misfire" appended.
        assertRejected("EX_CRON_BAD_TRIGGER", "Job none has neither a cron nor a simple trigger", "none", "");
        add("m", "", "misfire");
        assertTrue(mScheduler.getTrigger("m-misfire", "DEFAULT") instanceof SimpleTrigger);
    }

    @Test
    public void getLong() throws Exception {
        // " 42 " is trimmed to 42, while non-numeric text or a missing child both give -1.
        IHDSNode node = job("<n> 42 </n><t>x</t>");
        assertEquals(42L, CronUtils.getLong(node, "n"));
        assertEquals(-1L, CronUtils.getLong(node, "t"));
        assertEquals(-1L, CronUtils.getLong(node, "missing"));
    }

    @Test
    public void getJob() throws Exception {
        // The job is scheduled directly in group "other"; getJob finds it by name alone and
        // returns null for an unknown name.
        mScheduler.scheduleJob(new JobDetail("g", "other", DorviTorRequestJob.class), new SimpleTrigger("g", "other"));
        assertEquals("other", CronUtils.getJob("g", mScheduler).getGroup());
        assertNull(CronUtils.getJob("unknown", mScheduler));
    }

    @Test
    public void getInjectionSpace() throws Exception {
        Space top = new Space("urn:top", "2.1");
        mKernel.registerSpace(top);
        // The scope levels from 0 are urn:unknown (not registered), mSpace and top. Index 0 gives
        // mSpace and index 2 gives top.
        RequestScopeLevel scope = new RequestScopeLevel(new Space("urn:unknown", "1.0.0"),
                new RequestScopeLevel(mSpace, new RequestScopeLevel(top, null)));
        assertSame(mSpace, CronUtils.getInjectionSpace(new RequestContext(mKernel, scope), 0));
        assertSame(top, CronUtils.getInjectionSpace(new RequestContext(mKernel, scope), 2));
        // urn:test is registered only at version 1.0.0, so a scope naming version 1.1.0 gives
        // null.
        scope = new RequestScopeLevel(new Space("urn:test", "1.1.0"), null);
        assertNull(CronUtils.getInjectionSpace(new RequestContext(mKernel, scope), 0));
    }

    @Test
    public void getState() throws Exception {
        add("c", "<cron><expr>0 * * * * ?</expr></cron><userJobData><data><name>k</name><value>v</value></data></userJobData>", "user");
        add("s", "<simple><repeatCount>5</repeatCount><repeatInterval>60000</repeatInterval></simple>", "user");
        // Pausing c before the start keeps it from firing and makes its state report paused. s
        // fires on start, and waitForRequest waits for that firing.
        mScheduler.pauseJob("c", "DEFAULT");
        mScheduler.start();
        waitForRequest();
        int seen = 0;
        for (IHDSNode job : CronUtils.getState(mScheduler).getNodes("jobs/job")) {
            String trigger = (String)job.getFirstValue("trigger");
            if (job.getFirstValue("name").equals("c")) {
                assertEquals("active:c", job.getFirstValue("request/identifier"));
                assertEquals("k v", job.getFirstValue("userJobData/data/name") + " " + job.getFirstValue("userJobData/data/value"));
                assertEquals(1, ((List<?>)job.getNodes("userJobData/data")).size());
                assertEquals("0 * * * * ?", job.getFirstValue("cron/expr"));
                assertEquals("true", job.getFirstValue("paused"));
                // "Cron [" plus the 11 characters of the expression plus " start=" makes the 24
                // checked characters.
                assertEquals("Cron [0 * * * * ? start=", trigger.substring(0, 24));
            } else {
                // fired once, so 4 of the 5 repeats are still to come
                assertEquals("4", job.getFirstValue("simple/repeatCount"));
                assertNull(job.getFirstValue("paused"));
                // The trigger text still shows the configured count of 5 and the 60000 ms interval
                // as 60(s), while the repeatCount child shows the 4 repeats still to come.
                assertTrue(trigger, trigger.startsWith("Simple [start=") && trigger.endsWith(" count=5 interval=60(s)]"));
            }
            seen++;
        }
        assertEquals(2, seen);
    }

    @Test
    public void requestJobIssuesTheRequestIntoTheJobSpace() throws Exception {
        // An empty simple trigger fires once at start. The recorded line shows that the job found
        // urn:test 1.0.0 through the kernel from its stored identifier and version.
        simple("r", "");
        mScheduler.start();
        waitForRequest();
        assertEquals("[active:r urn:test 1.0.0]", mIssued.toString());
    }

    /**
     * Waits at most 100 × 50 ms, i.e. 5 seconds. It returns quietly when nothing was issued,
     * leaving the caller's assertion to fail.
     */
    private void waitForRequest() throws Exception {
        for (int i = 0; i < 100 && mIssued.isEmpty(); i++) {
            Thread.sleep(50);
        }
    }
}
