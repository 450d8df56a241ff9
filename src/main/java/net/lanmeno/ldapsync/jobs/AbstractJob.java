package net.lanmeno.ldapsync.jobs;

import java.util.concurrent.Callable;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.quartz.UnableToInterruptJobException;

/**
 * Runs the Callable supplied by the subclass. Any non-null result, or any
 * exception thrown by the Callable, fails the job with a JobExecutionException.
 */
abstract public class AbstractJob implements StatefulJob, InterruptableJob {

    public void execute(JobExecutionContext context)
	throws JobExecutionException 
    {
	try {
	    Callable<?> callable = getCallable();
	    Object o = callable.call();
	    if(o != null) {
		if(o instanceof Exception) {
		    Exception e = (Exception)o;
		    throw new JobExecutionException("job procedure returned exception", e);
		} else {
		    throw new JobExecutionException("job procedure returned object: " + o.toString());
		}
	    }
	} catch (Exception e) {
	    throw new JobExecutionException("job procedure failed", e);
	}
    }
    
    abstract protected Callable<?> getCallable() throws Exception;

    public void interrupt() throws UnableToInterruptJobException {
    }

}
