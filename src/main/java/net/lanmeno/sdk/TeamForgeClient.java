/*
 * Wraps a SOAP API session: the constructor logs in and keeps the session id, and each later call
 * sends it. Each call builds a fresh proxy through stubFor, so the sessionId held at the moment of
 * the call is the one sent, and setSessionId changes it for every call after that. Remote results
 * come back as field maps and are wrapped as GroupData, GroupRow, UserRow or UserData.
 */
package net.lanmeno.sdk;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;

import java.rmi.RemoteException;
import java.util.Arrays;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

/**
 * Client of the TeamForge SOAP API. It logs in on construction; remote failures surface as
 * RemoteException (AxisFault).
 */
public class TeamForgeClient {
	/**
	 * One Axis Service builds every port, and no proxy is kept, so soap() asks it for a new one on
	 * each call.
	 */
	private final Service service = new Service();
	private final String serverUrl;
	/**
	 * setSessionId replaces this value, and each call reads it only when it is made.
	 */
	private String sessionId;

	public TeamForgeClient(String serverUrl, String username, String password) throws RemoteException {
		// serverUrl must be set before the login, because soap() builds the endpoint from it.
		this.serverUrl = serverUrl;
		this.sessionId = soap().login(username, password);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Returns a proxy for the interface at the endpoint serverUrl/axis/services/ followed by the
	 * interface's simple name.
	 */
	public <T> T stubFor(Class<T> type) {
		try {
			return type.cast(service.getPort(serverUrl + "/axis/services/" + type.getSimpleName(), type));
		} catch (ServiceException e) {
			// The checked ServiceException becomes unchecked, so callers declare only
			// RemoteException.
			throw new IllegalStateException("no proxy for " + type.getName(), e);
		}
	}

	public GroupData createUserGroup(String fullName, String description) throws RemoteException {
		return new GroupData(soap().createUserGroup(sessionId, fullName, description));
	}

	public GroupRow[] getUserGroupList() throws RemoteException {
		// Each element of the remote array becomes one GroupRow, and an empty array gives an empty
		// result.
		return Arrays.stream(soap().getUserGroupList(sessionId)).map(GroupRow::new).toArray(GroupRow[]::new);
	}

	public UserRow[] getUserList() throws RemoteException {
		return Arrays.stream(soap().getUserList(sessionId)).map(UserRow::new).toArray(UserRow[]::new);
	}

	public UserData getUserData(String username) throws RemoteException {
		return new UserData(soap().getUserData(sessionId, username));
	}

	public void setUserData(UserData user) throws RemoteException {
		// The whole map is sent as it stands, so any fields changed with set() before this call
		// are what the server receives.
		soap().setUserData(sessionId, user);
	}

	private IGalroToSoap soap() {
		return stubFor(IGalroToSoap.class);
	}
}
