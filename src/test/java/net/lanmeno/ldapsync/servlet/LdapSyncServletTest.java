/*
 * Serves the web application from src/main/webapp in an embedded Jetty server and drives it over
 * HTTP. One test creates the start marker file only after the server is up, then waits for the
 * launcher's failure message in the root logger. The other test reads the status page while
 * sending start, stop, runonce and an unknown query. The status and code helpers build their URLs
 * from base, which must be set first.
 */
package net.lanmeno.ldapsync.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.lanmeno.Servers;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class LdapSyncServletTest {
	/**
	 * Set once the server's port is known; status and code read it.
	 */
	String base;

	String status() throws Exception {
		try (Scanner in = new Scanner(new URL(base + "status").openStream(), "UTF-8")) {
			// The "\A" delimiter matches only at the input's start, so next returns the whole page
			// as one token.
			return in.useDelimiter("\\A").next();
		}
	}

	int code(String query) throws Exception {
		return ((HttpURLConnection) new URL(base + query).openConnection()).getResponseCode();
	}

	Server start() throws Exception {
		// Port 0 lets the operating system pick a free port, which is read back from the
		// connector.
		Server server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Classes are looked up in the test's class loader first, so the web application shares
		// the test's classes and static state.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		return server;
	}

	@Test
	public void launcherLogsWhyTheSchedulerDoesNotStart() throws Exception {
		Servers.start();
		Path marker = Paths.get("/opt/examplecorp/teamforge/runtime/temp/jboss.start");
		Files.createDirectories(marker.getParent());
		// Removed first so the scheduler can only be triggered by the write after the server has
		// started.
		Files.deleteIfExists(marker);
		Path settings = Files.createTempFile("soap-provider", ".properties");
		Files.write(settings, "ctf.soap.provider.url=http://localhost:18080\n".getBytes("UTF-8"));
		// A copy-on-write list, because records are added from the listener's thread while this
		// thread polls.
		List<String> logged = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(String.valueOf(record.getMessage()));
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// A handler on the root logger receives records from every logger.
		Logger.getLogger("").addHandler(handler);
		System.setProperty("ctf.soap.provider.properties", settings.toString());
		Server server = start();
		try {
			Files.write(marker, "start".getBytes("UTF-8"));
			// Polls for at most 100 × 100 ms, that is 10 seconds.
			for (int i = 0; i < 100 && !logged.contains("ldap.sync scheduler start failed:"); i++) {
				Thread.sleep(100);
			}
			assertTrue(logged.contains("ldap.sync scheduler start failed:"));
		} finally {
			server.stop();
			Logger.getLogger("").removeHandler(handler);
			// Puts back the properties path the other tests use, and removes the marker so later
			// servers start without it.
			System.setProperty("ctf.soap.provider.properties", "stubs/soap-provider.properties");
			Files.delete(marker);
			Files.delete(settings);
		}
	}

	@Test
	public void answersStatusStartStopAndUnknownQueries() throws Exception {
		Servers.start();
		// without the marker file the listener's thread waits and starts nothing
		Files.deleteIfExists(Paths.get("/opt/examplecorp/teamforge/runtime/temp/jboss.start"));
		Server server = start();
		try {
			// Every request becomes a query on /ldapsync, for example "...?status".
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ldapsync?";
			assertTrue(status().contains("<i>NOT STARTED<i>"));
			// 202 is HTTP Accepted.
			assertEquals(202, code("start"));
			assertTrue(status().contains("<i>STARTED<i>"));
			assertTrue(status().contains("Job user.data Status"));
			assertEquals(202, code("stop"));
			assertTrue(status().contains("<i>STOPPED<i>"));
			// firing on the stopped scheduler fails; a new one takes its place
			assertEquals(500, code("runonce"));
			assertTrue(status().contains("<i>STARTED<i>"));
			assertEquals(404, code("unknown"));
		} finally {
			server.stop();
		}
	}
}
