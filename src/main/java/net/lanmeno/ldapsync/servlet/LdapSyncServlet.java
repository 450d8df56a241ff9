/*
 * Exposes the LDAP sync scheduler over HTTP and treats the whole query string as a command:
 * runonce, start, stop or status, with anything else answered by 404. The scheduler is shared
 * through one ServletContext attribute. startScheduler stores whatever LdapSyncLauncher.start
 * returns, including null when the feature is disabled, and stopScheduler, fire, getStatus and the
 * runonce branch read it back. Successful commands answer with status 202 and a short message,
 * while status writes an HTML table that reloads itself. destroy stops the stored scheduler when
 * the servlet is taken down.
 */
package net.lanmeno.ldapsync.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lanmeno.ldapsync.jobs.LdapSyncLauncher;

import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;

public class LdapSyncServlet extends HttpServlet {
    
    final static Logger logger = Logger.getLogger(LdapSyncServlet.class.getName());
    /**
     * Context attribute key for the scheduler Object; every method here reaches the scheduler only
     * through it.
     */
    final static String ldap_sync_scheduler_object = "ldap.sync.scheduler.object";
    private static final long serialVersionUID = 1L;

    public LdapSyncServlet() {
        super();
    }

    @Override
    public void destroy() {
        try {
            log( "ldap.sync shutdown begin");
            stopScheduler(getServletContext());
            log( "ldap.sync shutdown finish");
        } catch (Exception e) {
            log( "ldap.sync shutdown failed:", e);
        }
    }

    public static void launchScheduler(final ServletContext c) {
    }

    /**
     * Pauses for secs seconds; an interrupt ends the pause early and is not passed on.
     */
    static void sleep( int secs ){
        try {
            Thread.sleep(secs * 1000);
        } catch (InterruptedException e) {
        }
    }
    
    public static void startScheduler(ServletContext context) throws Exception {
        Object scheduler = LdapSyncLauncher.start(false);
        // Replaces whatever the attribute held; this method does not stop an earlier scheduler.
        context.setAttribute(ldap_sync_scheduler_object, scheduler);
    }

    public static void stopScheduler(ServletContext context) throws Exception {
        Object scheduler = context.getAttribute(ldap_sync_scheduler_object);
        // Shuts the scheduler down but leaves it in the attribute, so a later status request
        // reports STOPPED.
        LdapSyncLauncher.stop(scheduler);
    }
    
    public static void fire(ServletContext context) throws Exception {
        // Requires a stored scheduler; if the attribute is unset this is null and the loop throws
        // NullPointerException.
        Scheduler scheduler = (Scheduler) context.getAttribute(ldap_sync_scheduler_object);
        
        //Loop through jobs and trigger them all.
        for ( String job : scheduler.getJobNames(LdapSyncLauncher.JOB_GROUP) )
        {
            logger.fine("Found job identified by: " + job );
            // Fires the job once right away, apart from its cron trigger.
            scheduler.triggerJob(job, LdapSyncLauncher.JOB_GROUP);
            
        }
    }
    
    public static void getStatus(ServletContext context,  HttpServletResponse response) throws Exception{
        Scheduler scheduler = (Scheduler) context.getAttribute(ldap_sync_scheduler_object);
        String scheduleStatus = "NONE";
        Map jobStatuses = new HashMap();
        
        // Preset rows for the job names user, user.data and group; a job that is running
        // overwrites its row, or adds a row if its name is not among these.
        jobStatuses.put("user","NONE");
        jobStatuses.put("user.data","NONE");
        jobStatuses.put("group", "NONE");
        
        if (scheduler != null) {
            // Checked in this order, so shutdown wins over standby and standby over started; if
            // none holds, the status stays NONE.
            if (scheduler.isShutdown()) {
                scheduleStatus = "STOPPED";
            } else if (scheduler.isInStandbyMode()) {
                scheduleStatus = "STANDBY";
            } else if (scheduler.isStarted()) {
                scheduleStatus = "STARTED";
            }
            List<JobExecutionContext> jobs =  scheduler.getCurrentlyExecutingJobs();
            for ( JobExecutionContext job : jobs) {
                String name = job.getJobDetail().getName();
                jobStatuses.put(name,"EXECUTING");
            }
        } else {
            scheduleStatus = "NOT STARTED";
        }

        
        htmlOpen( response );
        PrintWriter out = response.getWriter();  
        // Makes the browser reload the status page every 5 seconds.
        out.println("<head><meta http-equiv='refresh' content='5'></head>");
        out.println("<tr style='color: #1787ba'><td><b>LDAP Sync Status </b> :</td>  <td><i>"+scheduleStatus+"<i></td><tr>");
        // Rows come from a HashMap, so their order is not fixed.
        Iterator jobs = jobStatuses.entrySet().iterator();
        while (jobs.hasNext()) {
            Map.Entry job = (Map.Entry) jobs.next();
            out.println("<tr style='color: #1787ba'><td><b>Job " + job.getKey() + " Status </b> :</td><td> <i>" + job.getValue() + "</i><td></tr>");
        }
        
        htmlClose( response );
    }
    
    /**
     * Copies the servlet's init parameters into a fresh Properties object, one entry per parameter
     * name.
     */
    Properties getInitProperties() {
        Properties initProperties = new Properties();
        Enumeration<String> names = getInitParameterNames();
        while (names.hasMoreElements()) {
            String key = names.nextElement();
            String value = getInitParameter(key);
            initProperties.setProperty(key, value);
        }
        return initProperties;
    }

    protected static void htmlOpen(HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        out.println("<html>");
        out.println("<head>");
        out.println("</head>");
        out.println("<body>");
        out.println("<div class='status' id='sync-status'>");
        out.println("<table class='status' id='sync-status-table'>");
    }

    protected static void htmlClose(HttpServletResponse response) throws IOException {
        response.getWriter().println("</table>");
        response.getWriter().println("</div>");
        response.getWriter().println("</body>");
        response.getWriter().println("</html>");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
     // The whole raw query string is the command, so ?status matches but ?op=status, or any extra
     // parameters, fall through to 404.
     String op = req.getQueryString();
     handleQuery(resp, op);

    }

    private void handleQuery(HttpServletResponse resp, String op) throws ServletException, IOException {
        if ("runonce".equals(op)){
          ServletContext context = getServletContext();
          Scheduler scheduler = (Scheduler) context.getAttribute(ldap_sync_scheduler_object);
          // With no stored scheduler, runonce does nothing and writes no response.
          if (scheduler != null) {
              try {
                  fire(context);              
                  resp.sendError(HttpServletResponse.SC_ACCEPTED, "RUNONCE accepted");
              } catch (Exception e) {
                  try {
                      // After a failed fire, the stored scheduler is replaced by a newly started
                      // one from newScheduler before the original error is rethrown; if that
                      // replacement fails, its own error is thrown instead.
                      scheduler = LdapSyncLauncher.newScheduler();
                      context.setAttribute(ldap_sync_scheduler_object, scheduler);
                  } catch (Exception ee) {
                      throw new ServletException("ldap.sync runonce", ee);
                  }
                  throw new ServletException("ldap.sync runonce", e);
              }
          }
        } else if ("start".equals(op)){
          try {
            startScheduler(getServletContext());
            // sendError with 202 ends the response with that status and message.
            resp.sendError(HttpServletResponse.SC_ACCEPTED, "START accepted");
          } catch (Exception e) {
            throw new ServletException("ldap.sync start", e);
          }
        } else if ("stop".equals(op)){
          try {
            stopScheduler(getServletContext());
            resp.sendError(HttpServletResponse.SC_ACCEPTED, "STOP accepted");
          } catch (Exception e) {
            throw new ServletException("ldap.sync stop", e);
          } 
        } else if ("status".equals(op)){
            try {
              getStatus(getServletContext(),resp);
            } catch (Exception e) {
              throw new ServletException("ldap.sync status", e);
            } 
          } else {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Implemented"); 
        }
    }
    
}
