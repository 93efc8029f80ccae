/*
 * Turns job descriptions held as HDS trees into Quartz jobs that run a DorviTorRequestJob, and
 * reads scheduled jobs back into the same tree shape. validateJob checks a job tree against XPath
 * rules. addJob reads fields that those rules require, such as the name and at most one of cron or
 * simple, and builds a JobDetail with one cron or simple trigger in group DEFAULT. It stores its
 * own entries in the job data map under nk_ keys. getState reads those nk_ entries and the trigger
 * back for every job in DEFAULT. getJob finds a job by name across all groups, and
 * getInjectionSpace walks the request scope chain to find a space the kernel can resolve.
 */
package org.dorvitor.mod.cron.services;

import java.util.Date;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.util.FastSchematron;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.mod.cron.transport.DorviTorRequestJob;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.w3c.dom.Document;

public class CronUtils {

    /**
     * Each key is an XPath that selects nodes breaking a rule, paired with the message key
     * reported when it matches. The rules allow only job at the root and only known child names
     * under job, userJobData, cron and simple. They also reject having both cron and simple, a
     * data entry missing name or value, and a job with no name.
     */
    private static final PairList VALIDATE_JOB = new PairList(4);
    static{
        VALIDATE_JOB.put("/*[name()!='job']","MSG_JOB_1");
        VALIDATE_JOB.put("/job/*[name()!='name' and name()!='desc' and name()!='request' and name()!='userJobData' and name()!='cron' and name()!='simple' ]","MSG_JOB_2");
        VALIDATE_JOB.put("/job[count(cron | simple)>1]","MSG_JOB_3");
        VALIDATE_JOB.put("/job/userJobData/*[name()!='data']","MSG_JOB_4");
        VALIDATE_JOB.put("/job/userJobData/data[not(name) or not(value)]","MSG_JOB_5");
        VALIDATE_JOB.put("/job/cron/*[name()!='expr' and name()!='startTime' and name()!='endTime' ]","MSG_JOB_6");
        VALIDATE_JOB.put("/job/simple/*[name()!='startTime' and name()!='endTime' and name()!='repeatCount' and name()!='repeatInterval' ]","MSG_JOB_7");
        VALIDATE_JOB.put("/job[not(name)]","MSG_JOB_8");
    }

    /**
     * The tree is converted to DOM because the rules are XPath. Any number of matches produce a
     * single EX_JOB_VALIDATE exception whose text is formatted from the whole result list.
     */
    public static void validateJob(IHDSNode aJob, INKFRequestContext aContext) throws Exception {
        Document jobAsDom = HDSFactory.toDOM(aJob);
        PairList validation = FastSchematron.validate(jobAsDom.getDocumentElement(),VALIDATE_JOB);
        if (validation.size()>0){
            String message = FastSchematron.formatValidationError(validation, aContext);
            throw aContext.createFormattedException("EX_JOB_VALIDATE", "MSG_RAW", null, null, new Object[]{message});
        }
    }

    /**
     * aJob must already have a name node, because getFirstValue("name") is dereferenced directly.
     * A misfire job gets a -misfire suffix so its name differs from the job it stands for, and it
     * ignores cron and simple settings.
     */
    public static void addJob(IHDSNode aJob,String aSpace, String aVersion, String aType, Scheduler aScheduler, INKFRequestContext aContext) throws Exception{
        String name=aJob.getFirstValue("name").toString().trim();
        if(aType.equals("misfire")){
            name+="-misfire";
        }
        String desc="";
        if(aJob.getFirstNode("desc")!=null){
            desc=aJob.getFirstValue("desc").toString().trim();
        }
        //generates job request
        Document reqDoc=HDSFactory.toDOM(aJob.getFirstNode("request"));
        RequestBuilder requestBuilder = new RequestBuilder(reqDoc,aContext.getKernelContext().getKernel().getLogger());
        // The request DOM is parsed back into a tree and stored as nk_reqDef, so getState can copy
        // the request definition into its output, while the RequestBuilder is what the job uses.
        IHDSNode reqDef = HDSFactory.parseDOM(reqDoc);

        // Every job goes into group DEFAULT, the only group getState lists. Quartz rejects
        // scheduling a second job with the same name and group.
        JobDetail jd = new JobDetail(name,"DEFAULT", DorviTorRequestJob.class);
        jd.getJobDataMap().put("nk_desc", desc);
        jd.getJobDataMap().put("nk_name", name);
        jd.getJobDataMap().put("nk_req", requestBuilder);
        jd.getJobDataMap().put("nk_reqDef", reqDef);
        jd.getJobDataMap().put("nk_space", aSpace);
        jd.getJobDataMap().put("nk_ver", aVersion);
        jd.getJobDataMap().put("nk_type", aType);
        // User keys that start with nk_ are skipped, so they cannot replace the entries above.
        // getState hides every key that starts with nk_ from its userJobData listing.
        for (IHDSNode dataNode: aJob.getNodes("userJobData/data")){
            String key = dataNode.getFirstValue("name").toString().trim();
            Object value = dataNode.getFirstValue("value");
            if (!key.startsWith("nk_")) jd.getJobDataMap().put(key, value);
        }
        //gets trigger type
        Trigger triggerToSchedule;

        if(aType.equals("misfire")){
            triggerToSchedule = new SimpleTrigger(name, "DEFAULT");

        }else if (aJob.getFirstNode("cron")!=null){
            //CRON trigger
            IHDSNode cronNode = aJob.getFirstNode("cron");
            String expr = cronNode.getFirstValue("expr").toString().trim();
            long start=getLong(cronNode,"startTime");
            long end=getLong(cronNode,"endTime");

            long now=System.currentTimeMillis();
            // Any non-negative time earlier than one year before now is taken as an offset from
            // now rather than from the epoch. For example, startTime 60000 becomes now plus 60 s,
            // and 0 becomes now, while an epoch time from yesterday is kept. A value of -1 from
            // getLong means unset and is left alone.
            long yearAgo=now-(365L * 24L * 60L *60L *1000L);

            if(start>=0L && start < yearAgo){
                start+=System.currentTimeMillis(); //relative to now, not the epoch
            }

            if(end>=0L && end < yearAgo){
                end+=System.currentTimeMillis(); //relative to now, not the epoch
            }

            // Quartz parses expr here and throws on an invalid cron expression, so nothing is
            // scheduled.
            CronTrigger cronTrigger = new CronTrigger(name, "DEFAULT", expr);
            if (start>=0L) cronTrigger.setStartTime(new Date(start));
            if (end>=0L) cronTrigger.setEndTime(new Date(end));

            triggerToSchedule = cronTrigger;

        } else if (aJob.getFirstNode("simple")!=null){
            //SIMPLE trigger
            IHDSNode simpleNode = aJob.getFirstNode("simple");
            long start=getLong(simpleNode,"startTime");
            long end=getLong(simpleNode,"endTime");
            // The value is cast to int, and -1 still means unset. The branches below are tried in
            // order, so the first matching combination of set and unset values wins.
            int repeatCount=(int)getLong(simpleNode,"repeatCount");
            long repeatInterval=getLong(simpleNode,"repeatInterval");

            long now=System.currentTimeMillis();
            long yearAgo=now-(365L * 24L * 60L *60L *1000L);

            if(start>=0L && start < yearAgo){
                start+=System.currentTimeMillis(); //relative to now, not the epoch
            }

            if(end>=0L && end < yearAgo){
                end+=System.currentTimeMillis(); //relative to now, not the epoch
            }

            //assuming:
            // triggerToSchedule = new SimpleTrigger(Name, Group) if start, end, count and interval not set
            // => triggers once when scheduled

            if(start<0L && end <0L && repeatCount<0 && repeatInterval<0L){
                triggerToSchedule = new SimpleTrigger(name, "DEFAULT");

            } else if (start<0L && end <0L && repeatInterval > 0L){
                //if no start and end and interval set, assume repeat indefinitely
                if(repeatCount<0){
                    repeatCount=SimpleTrigger.REPEAT_INDEFINITELY;
                }
                // With no start or end, Quartz starts firing now. For example, repeatInterval 5000
                // with no repeatCount fires every 5 s without end. repeatCount 3 gives the first
                // firing plus three repeats.
                triggerToSchedule = new SimpleTrigger(name, "DEFAULT",repeatCount, repeatInterval);

            } else if (end <0L && repeatInterval<0L && repeatCount<0){
                //if start is there and nothing else, trigger at start
                triggerToSchedule = new SimpleTrigger(name, "DEFAULT", new Date(start));

            } else if (start >=0L && repeatInterval > 0L){
                //if start is there and interval
                if(repeatCount<0){
                    repeatCount=SimpleTrigger.REPEAT_INDEFINITELY;
                }
                Date endDate;
                if(end<0L){
                    // A null end date lets the trigger repeat until its count runs out, with no
                    // time limit.
                    endDate=null;
                }else{
                    endDate=new Date(end);
                }

                Date startDate=new Date(start);

                // This branch needs an explicit start and a positive interval, and an end time is
                // optional.
                triggerToSchedule = new SimpleTrigger(name,"DEFAULT",startDate,endDate,repeatCount, repeatInterval);

            }else{
                // Reached, for example, by endTime alone, by startTime with repeatCount but no
                // repeatInterval, or by a repeatInterval of 0 with no start.
                throw  aContext.createFormattedException("EX_CRON_BAD_TRIGGER", "MSG_CRON_BAD_SIMPLE_TRIGGER",null,null, new Object[]{name});
            }

        } else {
            // A non-misfire job with neither cron nor simple has no way to be triggered.
            throw  aContext.createFormattedException("EX_CRON_BAD_TRIGGER", "MSG_CRON_BAD_TRIGGER_TYPE",null,null, new Object[]{name});
        }

        aScheduler.scheduleJob(jd,triggerToSchedule);
        aContext.logFormatted(2,"MSG_CRON_ADDED_JOB", new Object[]{name, aType});
    }

    /**
     * Returns -1 when the node is missing, has a null value or holds text that is not a long. For
     * example, " 42 " gives 42 and "abc" gives -1. A real negative input cannot be told apart from
     * unset.
     */
    public static long getLong(IHDSNode aNode, String aPath){
        IHDSNode node = aNode.getFirstNode(aPath);
        if(node!=null && node.getValue() != null) {
            try {
                return Long.parseLong(node.getValue().toString().trim());
            }catch(Exception e){
                //not a number, fall back to -1
            }
        }
        return -1L;
    }

    /**
     * Groups are searched in the order the scheduler returns them, and the first job with that
     * name wins. Returns null when no group has it.
     */
    public static JobDetail getJob(String aName, Scheduler aScheduler) throws SchedulerException {
        String[] groups=aScheduler.getJobGroupNames();
        for (int g=0;g<groups.length;g++) {
            String[] jobNames=aScheduler.getJobNames(groups[g]);
            for (int j=0;j<jobNames.length;j++) {
                String jobName=jobNames[j];
                if(jobName.equals(aName)){
                    return aScheduler.getJobDetail(jobName,groups[g]);
                }
            }
        }
        return null;
    }

    /**
    * Walks back up the request scope, returning the first space with identity that the kernel can resolve
    */
    public static ISpaceWithIdentity getInjectionSpace(INKFRequestContext aContext, int aSkipCount) {
        // aSkipCount levels are skipped, but the walk stops at the root, so asking for more levels
        // than exist starts the search at the root.
        IRequestScopeLevel scope = aContext.getKernelContext().getRequestScope();
        int i=0;

        //move up number of scopes requested.
        while (i<aSkipCount && scope.getParent()!=null){
            scope=scope.getParent();
            i++;
        }

        IKernel kernel=aContext.getKernelContext().getKernel();
        ISpaceWithIdentity result=null;

        //go up one at a time till effective scheduling space found
        while( scope != null) {
            ISpace space = scope.getSpace();
            if(space instanceof ISpaceWithIdentity){
                ISpaceWithIdentity sid=(ISpaceWithIdentity)space;
                // The version is passed as both bounds, so only a space at exactly that version
                // counts. If no level qualifies, the method returns null.
                if(kernel.getSpace(sid.getIdentifier(),sid.getVersion(),sid.getVersion())!=null){
                    result=sid;
                    break;
                }
            }
            scope = scope.getParent();
        }
        return result;
    }

    /**
     * Lists only jobs in group DEFAULT, which is where addJob puts them. Each job becomes a job
     * node under a jobs root, using the nk_ entries, its trigger and its user data.
     */
    public static IHDSNode getState(Scheduler scheduler) throws SchedulerException {
        HDSBuilder builder = new HDSBuilder();
        builder.pushNode("jobs");

        //get stored jobs
        String[] jobNames = scheduler.getJobNames("DEFAULT");
        for (int j=0;j<jobNames.length;j++) {
            String jobName=jobNames[j];
            JobDetail jobDetail = scheduler.getJobDetail(jobName,"DEFAULT");
            JobDataMap jdm=jobDetail.getJobDataMap();
            // Only the first trigger of each job is read, and addJob attaches exactly one.
            Trigger trigger = scheduler.getTriggersOfJob(jobName,"DEFAULT")[0];

            if(trigger!=null){

                builder.pushNode("job");
                builder.addNode("name", jobName);

                builder.addNode("desc", jdm.getString("nk_desc"));
                builder.addNode("space", jdm.getString("nk_space"));
                builder.addNode("version", jdm.getString("nk_ver"));
                IHDSNode reqDef=(IHDSNode)jdm.get("nk_reqDef");

                try{
                    // If importing the request definition fails, the job is still listed without
                    // its request nodes.
                    builder.importChildren(reqDef);
                }catch(Exception e){
                }
                builder.addNode("type", jdm.getString("nk_type"));
                //adds all simple attributes
                Date nextTime=trigger.getNextFireTime();
                if(nextTime!=null){
                    builder.addNode("next",nextTime.toString());
                    // next holds Date.toString text for reading, and next-raw holds the same
                    // moment as epoch milliseconds.
                    builder.addNode("next-raw",Long.toString(nextTime.getTime()));
                }
                Date finalTime=trigger.getFinalFireTime();
                if(finalTime!=null){
                    builder.addNode("final",Long.toString(finalTime.getTime()));
                }

                if(scheduler.getTriggerState(trigger.getName(), trigger.getGroup()) == Trigger.STATE_PAUSED){
                    builder.addNode("paused", "true");
                }

                //adds user data
                builder.pushNode("userJobData");
                // Keys starting with nk_ are skipped, so only the userJobData entries that addJob
                // copied are listed.
                String[] keys = jdm.getKeys();

                for (int i=0;i<keys.length;i++){
                    if (!(keys[i].startsWith("nk_"))){
                        builder.pushNode("data");
                        builder.addNode("name",keys[i]);
                        builder.addNode("value",jdm.getString(keys[i]));
                        builder.popNode();
                    }
                }
                builder.popNode();

                if(trigger instanceof CronTrigger){
                    //construct cron element
                    builder.pushNode("cron");
                    builder.addNode("expr", ((CronTrigger)trigger).getCronExpression());
                    if(trigger.getStartTime()!=null) builder.addNode("startTime",Long.toString(trigger.getStartTime().getTime()));
                    if(trigger.getEndTime()!=null) builder.addNode("endTime",Long.toString(trigger.getEndTime().getTime()));
                    builder.popNode();
                } else if (trigger instanceof SimpleTrigger) {
                    //construct simple element
                    builder.pushNode("simple");
                    SimpleTrigger st=(SimpleTrigger)trigger;

                    if(trigger.getStartTime()!=null) builder.addNode("startTime",Long.toString(trigger.getStartTime().getTime()));
                    if(trigger.getEndTime()!=null) builder.addNode("endTime",Long.toString(trigger.getEndTime().getTime()));
                    // The remaining number of repeats is reported. For example, repeatCount 10
                    // after 3 firings gives 7. A count of zero or an indefinite count writes no
                    // repeatCount node.
                    if(st.getRepeatCount()>0) builder.addNode("repeatCount",Long.toString(st.getRepeatCount()-st.getTimesTriggered()));
                    if(st.getRepeatInterval()>0) builder.addNode("repeatInterval",Long.toString(st.getRepeatInterval()));
                    builder.popNode();
                }

                //adds the description - human cron expression
                StringBuilder sb = new StringBuilder(128);

                if(trigger instanceof CronTrigger){
                    //Cron based trigger
                    CronTrigger ct=(CronTrigger)trigger;
                    sb.append("Cron [");
                    sb.append(ct.getCronExpression());
                    if(trigger.getStartTime()!=null){

                        sb.append(" start=");
                        sb.append(trigger.getStartTime().toString());

                    }
                    if(trigger.getEndTime()!=null){

                        sb.append(" end=");
                        sb.append(trigger.getEndTime().toString());
                    }

                    sb.append(" ]");
                } else if (trigger instanceof SimpleTrigger) {
                    //Simple trigger
                    SimpleTrigger st=(SimpleTrigger)trigger;
                    sb.append("Simple [");
                    if(trigger.getStartTime()!=null){
                        sb.append("start=");
                        sb.append(trigger.getStartTime().toString());
                    }

                    if(trigger.getEndTime()!=null){
                        sb.append(" end=");
                        sb.append(trigger.getEndTime().toString());

                    }

                    sb.append(" count=");
                    // SimpleTrigger.REPEAT_INDEFINITELY is negative, so an endless trigger prints
                    // INDEFINITELY.
                    if (st.getRepeatCount()>=0){
                        sb.append(st.getRepeatCount());
                    }else{
                        sb.append("INDEFINITELY");
                    }

                    sb.append(" interval=");
                    // The interval is shown in whole seconds, truncated, so 1500 ms prints as
                    // 1(s).
                    sb.append(st.getRepeatInterval()/1000L);
                    sb.append("(s)");

                    sb.append("]");
                }

                // The trigger node holds this one-line summary, next to the structured cron or
                // simple node above.
                builder.addNode("trigger", sb.toString());
                builder.popNode();
            }
        }
        builder.popNode();
        return builder.getRoot();
    }

}
