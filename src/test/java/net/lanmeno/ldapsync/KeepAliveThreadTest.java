/*
 * Checks two failure paths of KeepAliveThread. Given a session id the server never issued, it logs
 * in again and gives the admin the new session. When every call fails, it makes one login attempt
 * and then waits. Both tests call requestStop and then interrupt, and assert that the thread ends
 * within five seconds.
 */
package net.lanmeno.ldapsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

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
		// Polls up to 100 times at 100 ms each, about ten seconds in all, until the thread
		// replaces the admin's session.
		for (int i = 0; i < 100 && session.equals(admin.getSessionId()); i++) {
			Thread.sleep(100);
		}
		assertNotEquals(session, admin.getSessionId());
		// This shows that the replaced session works for a real call.
		admin.getUserData("admin");
		keepAlive.requestStop();
		keepAlive.interrupt();
		keepAlive.join(5000);
		assertFalse(keepAlive.isAlive());
	}

	@Test
	public void waitsAfterACallFails() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		IGalroToSoap failing = (IGalroToSoap) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IGalroToSoap.class }, (proxy, method, args) -> {
					calls.incrementAndGet();
					throw new RemoteException("session invalid");
				});
		// The proxy counts each call and always throws. With a null admin there is no session to
		// hand over.
		KeepAliveThread keepAlive = new KeepAliveThread(failing, "never-issued", "admin", "wrong", null);
		keepAlive.start();
		// The half-second has to be shorter than the thread's wait after a failure, or more calls
		// would be counted.
		Thread.sleep(500);
		keepAlive.requestStop();
		// interrupt lets the thread leave its wait, so join can return within its limit.
		keepAlive.interrupt();
		keepAlive.join(5000);
		assertFalse(keepAlive.isAlive());
		// getUserData, then login once
		assertEquals(2, calls.get());
	}
}
