/*
 * Launches an LdapLauncherThread for the servlet context when the web application starts, unless
 * this listener already has one alive. On shutdown it calls LdapLauncherThread.doShutdown and
 * interrupts that thread.
 */
package net.lanmeno.ldapsync.servlet;

import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.lanmeno.ldapsync.util.LdapLauncherThread;

public class LdapSyncServletContextListener implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(LdapSyncServletContextListener.class.getName());
    private LdapLauncherThread launcherThread = null;

    public LdapSyncServletContextListener() {
    }
    
    // Implement the ServletContextListener interface
    public void contextInitialized(ServletContextEvent sce) {
        sce.getServletContext().log( "ldap.sync contextListener initialized");

        //Make sure we don't double schedule ldapsync.
        if ( ( launcherThread == null ) || ( !launcherThread.isAlive() ) ) {
            logger.info("ldap.sync start launcherThread");        
            launcherThread = new LdapLauncherThread(sce.getServletContext());
            launcherThread.start();
        }
    }

    public void contextDestroyed(ServletContextEvent sce) {
        try{
            LdapLauncherThread.doShutdown();
            // If contextInitialized never ran, launcherThread is null here; the
            // NullPointerException comes after doShutdown and is caught and logged.
            launcherThread.interrupt();
        } catch (Exception ex) {
            sce.getServletContext().log("ldap.sync LdapLauncherThread sutdown failed : " + ex);        
        }
    }
}
