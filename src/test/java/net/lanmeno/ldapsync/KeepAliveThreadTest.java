package net.lanmeno.ldapsync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;

import net.lanmeno.Servers;
import net.lanmeno.admin.SfAdmin;

import org.junit.Test;

public class KeepAliveThreadTest {

	@Test
	public void logsInAgainWhenTheSessionIsInvalid() throws Exception {
		Servers.start();
		SfAdmin admin = new SfAdmin();
		String session = admin.getSessionId();
		KeepAliveThread keepAlive = new KeepAliveThread(admin.stubFor(IGalroToSoap.class), "never-issued", "admin",
				"admin", admin);
		keepAlive.start();
		for (int i = 0; i < 100 && session.equals(admin.getSessionId()); i++) {
			Thread.sleep(100);
		}
		assertNotEquals(session, admin.getSessionId());
		admin.getUserData("admin");
		keepAlive.requestStop();
		keepAlive.interrupt();
		keepAlive.join(5000);
		assertFalse(keepAlive.isAlive());
	}
}
