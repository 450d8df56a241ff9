/*
 * Reads and writes key/value pairs in the server's integration data service over SOAP, scoped to
 * one namespace and one project. The constructor resolves the namespace name to an id once with
 * the client's session. load and store then copy only keys beginning with that namespace and a
 * dot. Remote errors in getData, putData and removeData are logged at FINE and swallowed, so a
 * failed read looks like a missing value.
 */
package net.lanmeno.admin;

import com.galroto.ce.soap60.webservices.integrationdata.IIntegrationDataAppSoap;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lanmeno.sdk.TeamForgeClient;

import org.apache.axis.AxisFault;

public class IntegrationDataStore {
	static Logger logger = Logger.getLogger(IntegrationDataStore.class.getName());

	IIntegrationDataAppSoap integrationDataApp;
	String sessionId;
	String namespaceId;
	String projectId;

	String prefix;

	public IntegrationDataStore(TeamForgeClient client, String namespace, String projectId) throws RemoteException {
		this.integrationDataApp = integrationDataApp(client);
		this.sessionId = client.getSessionId();
		this.namespaceId = integrationDataApp.getNamespaceId(this.sessionId, namespace);
		this.projectId = projectId;
		// With namespace scm the prefix is scm., so scm.timeout is synced and timeout is ignored.
		prefix = namespace + '.';
	}

	public IntegrationDataStore(TeamForgeClient client, Properties p) throws Exception {
		this(client, SfAdmin.get(p, "namespace"), SfAdmin.get(p, "workspace"));
	}

	/**
	 * Matching keys with no stored value keep their template default.
	 */
	public void load(Properties template) {
		for (String key : template.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				String value = getData(key);
				if (value != null) {
					template.setProperty(key, value);
				}
			}
		}
	}

	public void store(Properties source) {
		for (String key : source.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				String value = source.getProperty(key);
				// An empty value deletes the key; a quoted empty string is how callers store an
				// actually empty value.
				if (value.isEmpty()) {
					removeData(key);
				} else {
					putData(key, value);
				}
			}
		}
	}

	public String getData(String key) {
		try {
			return integrationDataApp.getDataByKey(sessionId, namespaceId, projectId, key);
		} catch (RemoteException e) {
			logger.log(Level.FINE, "getData()", e);
		}
		return null;
	}

	public void putData(String key, String value) {
		try {
			// A quoted empty string ("" or '') is stored as an empty value.
			if ("\"\"".equals(value) || "''".equals(value)) {
				value = "";
			}
			integrationDataApp.putDataByKey(sessionId, namespaceId, projectId, key, value);
		} catch (RemoteException e) {
			logger.log(Level.FINE, "putData()", e);
		}
	}

	public void removeData(String key) {
		try {
			integrationDataApp.removeDataByKey(sessionId, namespaceId, projectId, key);
		} catch (RemoteException e) {
			logger.log(Level.FINE, "removeData()", e);
		}
	}


	static IIntegrationDataAppSoap integrationDataApp(TeamForgeClient client) {
		return client.stubFor(IIntegrationDataAppSoap.class);
	}

	/**
	 * Returns false when the server answers ObjectAlreadyExistsFault, so it can run on every
	 * start; other faults are rethrown.
	 */
	public static boolean registerNamespace(TeamForgeClient client, String namespace)
			throws RemoteException {
		try {
			integrationDataApp(client).registerNamespace(client.getSessionId(), namespace);
			return true;
		} catch (AxisFault e) {
			if (e.getFaultCode().getLocalPart().equals("ObjectAlreadyExistsFault")) {
				return false;
			}
			throw e;
		}
	}
}
