/*
 * Runs in the background and waits for a marker file in a fixed directory before starting the sync
 * scheduler through LdapSyncServlet.startScheduler. The constructor resolves the directory and
 * file paths and registers a watch service for modify events on that directory. run starts the
 * scheduler at once if the file already exists. Otherwise it blocks on the watcher until a modify
 * event names a marker file, then retries the scheduler start every three seconds until one call
 * succeeds. The watcher and paths are static, so all instances and doShutdown share them.
 */
package net.lanmeno.ldapsync.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import net.lanmeno.ldapsync.servlet.LdapSyncServlet;

import org.apache.axis.AxisFault;

public class LdapLauncherThread extends Thread {
	
	private final static Logger logger = Logger.getLogger(LdapLauncherThread.class.getName());
    /**
     * Each new instance replaces it. It stays null if the watch service could not be created.
     */
    static WatchService watcher = null;
	private static Path markerDir = null;
	private static String markerDirName = "/opt/examplecorp/teamforge/runtime/temp";
	private static Path markerFile = null;
	private static String markerFilename = "jboss.start";

	private ServletContext context = null;
	
	/**
	 * Setup failures are logged to the servlet context and not thrown, so the paths and watcher
	 * can be left null.
	 */
	public LdapLauncherThread(ServletContext c) {
		this.context = c;
        logger.info("ldap.sync init LdapLauncherThread");
		try {
			markerDir = FileSystems.getDefault().getPath(markerDirName);
			markerFile = FileSystems.getDefault().getPath(markerDirName + "/" + markerFilename);
            watcher = FileSystems.getDefault().newWatchService();
            // Only modify events are registered, so creating or deleting a file in the directory
            // does not wake the watcher.
            markerDir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (IOException x) {
			this.context.log("ldap.sync LdapLauncherThread constructor failed: " + x);
		} catch(Exception e) {
			this.context.log("ldap.sync  LdapLauncherThread constructor failed:",e);
		}
	}
	
	@Override
	public void run() {
		// Assigned only in the outer catch, when an AxisFault ends the run.
		String reason = null;
		this.context.log("ldap.sync startup begin");
			
		try {
			// Check for jboss.start file
			if (!Files.exists(markerFile)) {
                boolean waiting = true;
				logger.info("ldap.sync polling for marker file: " + markerFilename);
				WatchKey key;
                while (waiting) {
                    // Blocks until the directory key is signalled. If doShutdown has closed the
                    // watcher, take() throws ClosedWatchServiceException, which the outer catch
                    // logs before returning.
                    key = watcher.take();
					for (WatchEvent<?> event: key.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();

						context.log("Got event: " + event.kind());

						if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
							@SuppressWarnings("unchecked")
							Path changed = ((WatchEvent<Path>)event).context();
							logger.info("changed: " + changed.toString());
							// The event context is the file name relative to the watched
							// directory. endsWith compares whole name elements, so a name that
							// merely ends with the same characters does not match. Either of the
							// two names ends the wait.
							if (changed.endsWith("jboss.marker") || changed.endsWith("jboss.start")) {
								waiting = false;
								logger.info("ldap.sync File " + markerFilename + " found, starting scheduler");


								boolean isFound=false;
                                // Retries every 3 seconds with no limit. An AxisFault means the API
                                // has not started; other exceptions are logged with their cause. The
                                // sleep also runs once after success.
                                while( !isFound ){
                                    try
                                    {
                                        logger.info("Checking whether API service has started and trying to get API session.");
                                        LdapSyncServlet.startScheduler(context);

                                        isFound = true;
                                        logger.info("LDAP Sync Started after getting API session.");
                                    }catch( Exception e ){
                                        if( e instanceof AxisFault ) {
                                            logger.info("AxisFault Exception: Not able to get API session as API service has not started.");
                                        } else {
                                            context.log("ldap.sync scheduler start failed:", e);
                                        }
                                    }


                                    sleep(3000);
                                }

								context.log("ldap.sync startup finish");
								// This leaves only the for loop. With waiting false, the while loop ends
								// after the key reset and a 1-second sleep.
								break;
							}
						}
					}
					// re-arm the key so further events are delivered
					key.reset();
					context.log("waiting for SOAP provider: " + reason );
                    sleep(1000);
				}
			// Start app immediately
			} else {
				logger.info("ldap.sync File " + markerFilename + " exists, starting scheduler");
				// Unlike the watch path, this branch makes a single attempt with no retry. If it
				// throws, the outer catch handles it and this doShutdown call is skipped.
				LdapSyncServlet.startScheduler(this.context);
				doShutdown();
			}
		} catch(Exception e) {
			// After an AxisFault, control falls through to the doShutdown below. Any other
			// exception returns without closing the watcher.
			logger.info("Outer Exception.");
			e.printStackTrace();
			if (e instanceof AxisFault) {
				reason = ((AxisFault)e).getFaultReason();
				logger.info("AxisFault Exception");
			} else {
				logger.info("ldap.sync startup failed:");
				this.context.log("ldap.sync startup failed:", e);
				return;
			}		
		}	
	// On the immediate-start path this runs a second time. Closing an already closed WatchService
	// has no effect.
	doShutdown();
	}
	
	/**
	 * Closes the marker-directory watcher.
	 */
	public static void doShutdown() {
		// Static, so any caller can close the shared watcher. A thread blocked in take() then gets
		// ClosedWatchServiceException.
		logger.info("ldap.sync LdapLauncherThread doShutdown...");
		try {
			if (watcher != null) {
				watcher.close();
			}
		} catch (IOException e) {
			logger.info("ldap.sync LdapLauncherThread watcher close failed: " + e);
		}
		logger.info("ldap.sync LdapLauncherThread shutdown");
	}
}
