/*
 * Turns the admin options into a running Quartz schedule. start reads the options from SfAdmin
 * and, only when the enabled flag is true, gets a scheduler from JNDI or by starting a new one.
 * scheduleJobs then adds one cron-triggered job for each option name ending in .job.class. A job
 * also needs a matching .job.cron entry and a loadable class; a job missing either, or failing to
 * schedule, is logged and skipped while the rest go on. start returns the scheduler as an Object,
 * or null when disabled, and stop takes that same value.
 */
package net.lanmeno.ldapsync.jobs;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.StdSchedulerFactory;

public final class LdapSyncLauncher {

    private LdapSyncLauncher() {
	//not called			
    }

    final static Logger logger = Logger.getLogger(LdapSyncLauncher.class.getName());
    /**
     * Shared group for every job scheduled here; the servlet lists and triggers jobs by this
     * group.
     */
    public static String JOB_GROUP = "LDAPSYNC";
    final static String job_class = ".job.class";
    final static String job_cron = ".job.cron";

    public static void main(String[] args) throws Exception {
	start(false);
    }

    /**
     * Starts up a new scheduler or takes an existing instance from JNDI,
     * then schedules the configured jobs on it.
     * @param fromJndi
     */
    public static Object start(final boolean fromJndi) throws Exception {
	Options options = new SfAdmin().idsOptions();
	if (options.booleanOf("enabled", "false")) {
	    // The JNDI path neither creates nor starts a scheduler; only newScheduler calls start.
	    Scheduler scheduler = (fromJndi? lookupScheduler(): newScheduler());
	    scheduleJobs(scheduler, options);
	    return scheduler;
	}
	logger.warning(LdapSyncLauncher.class.getName() + " feature disabled.");
	return null;
    }

    public static void stop(Object scheduler) throws Exception {
	// A null from a disabled start, or any value that is not a Scheduler, makes stop do nothing.
	if (scheduler instanceof Scheduler) {
	    ((Scheduler)scheduler).shutdown();
	}
    }

    
    public static Scheduler newScheduler() throws Exception {
	SchedulerFactory factory = new StdSchedulerFactory();
	Scheduler scheduler = factory.getScheduler();
	scheduler.start();
	logger.info("ldap.sync.scheduler started: " + scheduler);
	return scheduler;
    }

    public static Scheduler lookupScheduler() throws Exception {
	InitialContext ctx = new InitialContext();
	// Throws ClassCastException if the object bound under that name is not a StdScheduler.
	return (StdScheduler) ctx.lookup("Quartz");
    }
    
    /**
     * CRON schedules must be in property file:
     *  
     * jobName.job.class=fully.qualified.package.Type
     * jobName.job.cron=cron-schedule-string
     */
    static void scheduleJobs(Scheduler scheduler, Options options) throws Exception {

	for (String key : options.namespacedPropertyNames()) {
	    if (key.endsWith(job_class)) {
		String suffix = options.suffix(key);
		// Strips the .job.class ending to get the job name; for example, a suffix of
		// user.job.class minus its last 10 characters gives user.
		String job = suffix.substring(0, suffix.length() - job_class.length());
		try {
		    scheduleJob(scheduler, options, job);
		} catch (Exception e) {
		    logger.warning("could not schedule job '" + job + "' " + e.toString());
		    logger.log(Level.FINE, "start()", e);
		}
	    }
	}
    }

    static void scheduleJob(Scheduler scheduler, Options options, String job)
	    throws ParseException, SchedulerException {

	String jobSchedule = jobSchedule(options, job);
	if (jobSchedule != null) {
	    Class<?> jobClass = jobClass(options, job);
	    if (jobClass != null) {
		// Names the trigger from the options prefix and the job, so each job gets its own trigger
		// in JOB_GROUP.
		String triggerName = (options.prefix() + job + ".cron.trigger");
		JobDetail jobDetail = new JobDetail(job, JOB_GROUP, jobClass);
		// An invalid cron expression throws ParseException here, which scheduleJobs catches and
		// logs.
		CronTrigger cronTrigger = new CronTrigger(triggerName, JOB_GROUP, jobSchedule);
		scheduler.scheduleJob(jobDetail, cronTrigger);
		logger.info("scheduled job [ " + jobDetail + " ] with [ " + cronTrigger + " ]");

	    }
	}
    }

    /**
     * Checks if one can find the named class
     */
    static Class<?> jobClass(Options options, String job) {
	String key = job + job_class;
	String name = options.stringOf(key);
	try {
	    return Class.forName(name);
	} catch (Exception e) {
	    logger.warning("no class found for " + key + "; " + name);
	    logger.log(Level.FINE, "jobClass()", e);
	    return null;
	}
    }
    
    /**
     * Gets the cron schedule to use.
     */
    static String jobSchedule(Options options, String job) {
	String key = job + job_cron;
	String cron = options.stringOf(key);
	if (cron != null) {
	    return cron;
	} else {
	    logger.warning("no cron string found for " + key);
	    return null;
	}
    }

}
