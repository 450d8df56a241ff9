package net.lanmeno.ldapsync.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import net.lanmeno.Servers;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class LdapSyncServletTest {
	String base;

	String status() throws Exception {
		try (Scanner in = new Scanner(new URL(base + "status").openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	int code(String query) throws Exception {
		return ((HttpURLConnection) new URL(base + query).openConnection()).getResponseCode();
	}

	@Test
	public void answersStatusStartStopAndUnknownQueries() throws Exception {
		Servers.start();
		// without the marker file the listener's thread waits and starts nothing
		Files.deleteIfExists(Paths.get("/opt/examplecorp/teamforge/runtime/temp/jboss.start"));
		Server server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		try {
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ldapsync?";
			assertTrue(status().contains("<i>NOT STARTED<i>"));
			assertEquals(202, code("start"));
			assertTrue(status().contains("<i>STARTED<i>"));
			assertTrue(status().contains("Job user.data Status"));
			assertEquals(202, code("stop"));
			assertTrue(status().contains("<i>STOPPED<i>"));
			assertEquals(404, code("unknown"));
		} finally {
			server.stop();
		}
	}
}
