/*
 * Keeps a SOAP session alive on its own thread by calling getUserData with it every ten minutes
 * until requestStop is called. When a call fails with a message containing invalid or timed out,
 * it logs in again with the stored credentials and hands the new session id to the SfAdmin too.
 */
package net.lanmeno.ldapsync;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lanmeno.admin.SfAdmin;

/*
 * This is a KeepAliveThread it makes a dummy service call every 10 mins for resetting session time.
 */

public class KeepAliveThread extends Thread {
	/**
	 * Volatile so a requestStop from another thread is seen; it is checked only between cycles, so
	 * stopping can wait for a ten-minute sleep to end.
	 */
	private volatile boolean stop = false;

	private IGalroToSoap mSfSoap;
	private String mSessionId;

	private String soapuser;
	private String soappass;

	private SfAdmin admin;
	private Logger logger;

	public KeepAliveThread(IGalroToSoap mSfSoap, String mSessionId, String soapuser, String soappass, SfAdmin admin) {
		super.setName("KeepAliveThread");
		logger = Logger.getLogger(getClass().getName());

		this.mSessionId = mSessionId;
		this.mSfSoap = mSfSoap;

		this.soapuser = soapuser;
		this.soappass = soappass;
		this.admin = admin;
	}

	@Override
	public void run() {
		logger.fine("Keep Alive Thread started & Date is: " + new Date() + " & stop: " + stop);

		while (!stop) {
			logger.fine("Keep Alive Thread Running");

			try {
				logger.fine("Calling Keep Alive & Date is: " + new Date());

				mSfSoap.getUserData(mSessionId, "admin");
				Thread.sleep(1000 * 60 * 10); // sleep 10 min and check after
												// every 10 minute
			} catch (Exception e) {
				logger.severe("Exception while Running Keep Alive Thread - " + e.getMessage());
				logger.log(Level.FINE, "Exception while Running Keep Alive Thread. Exception Trace is: ", e);

				String errorMessage = e.getMessage();
				// A failure with no message or another message skips the re-login and only waits;
				// an interrupted first sleep also lands here.
				if (errorMessage != null && ((errorMessage.indexOf("invalid") != -1) || (errorMessage.indexOf("timed out") != -1))) {
					logger.fine("Session Exipred. So creating new session.");

					try {
						mSessionId = mSfSoap.login(soapuser, soappass);
						logger.fine("New Session created.");
						// mSessionId was replaced first, so later keep-alive calls and the admin
						// connection share the new session.
						admin.setSessionId(mSessionId);
						logger.fine("New Session set.");
					} catch (Exception e1) {
						logger.severe("Exception while creating new session in Keep Alive Thread - " + e1.getMessage());
						logger.log(Level.FINE, "Exception while creating new session in Keep Alive Thread - ", e1);
					}
				}
				// Wait before the next call, so a failing call is not repeated at once.
				if (!stop) {
					// An interrupt here is only logged; the loop then checks stop and, if still
					// false, calls again at once.
					try {
						Thread.sleep(1000 * 60 * 10);
					} catch (InterruptedException ie) {
						logger.fine("Keep Alive Thread interrupted");
					}
				}
			}

			logger.fine("Coming out of sleep after 10 min");
		}

		logger.fine("Keep Alive loop ended & Date is: " + new Date() + " & stop: " + stop);
		if (stop) {
			logger.fine("Stopping Keep Alive Thread & Date is: " + new Date());
		}
	}

	/**
	 * Sets the <tt>stop</tt> flag to <tt>true</tt>, which will cause this
	 * Thread to terminate.
	 */
	public void requestStop() {
		logger.fine("Requesting to Stop Keep Alive Thread & Date is: " + new Date());
		stop = true;
	}
}
