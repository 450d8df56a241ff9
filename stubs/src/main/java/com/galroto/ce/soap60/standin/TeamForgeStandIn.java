/*
 * Stand-in for the TeamForge server (the host can't be had): a small SOAP server on Axis 1.4's
 * SimpleAxisServer that answers the calls this project makes, at /axis/services/<interface name>.
 * Users, groups, sessions and integration data are held in memory, seeded from a JSON file.
 * Usage: TeamForgeStandIn <port> <seed.json>
 */
package com.galroto.ce.soap60.standin;

import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.integrationdata.IIntegrationDataAppSoap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class TeamForgeStandIn implements IGalroToSoap, IIntegrationDataAppSoap {

	static final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	static final List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	static final Map<String, String> namespaces = new ConcurrentHashMap<String, String>();
	static final Map<String, String> data = new ConcurrentHashMap<String, String>();
	static int nextId = 1001;

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
	}

	/** Seeds the state from the file and serves both interfaces on the port. */
	public static SimpleAxisServer start(int port, String seedFile) throws Exception {
		seed(seedFile);
		StringBuilder wsdd = new StringBuilder("<deployment xmlns='http://xml.apache.org/axis/wsdd/'"
				+ " xmlns:java='http://xml.apache.org/axis/wsdd/providers/java'>");
		for (Class<?> api : TeamForgeStandIn.class.getInterfaces()) {
			StringBuilder methods = new StringBuilder();
			for (Method m : api.getMethods()) {
				methods.append(m.getName()).append(' ');
			}
			wsdd.append("<service name='").append(api.getSimpleName()).append("' provider='java:RPC'>")
					.append("<parameter name='className' value='").append(TeamForgeStandIn.class.getName()).append("'/>")
					.append("<parameter name='allowedMethods' value='").append(methods).append("'/>")
					.append("<parameter name='scope' value='Application'/></service>");
		}
		wsdd.append("</deployment>");
		SimpleAxisServer server = new SimpleAxisServer();
		server.setMyConfig(new FileProvider(new ByteArrayInputStream(wsdd.toString().getBytes(StandardCharsets.UTF_8))));
		server.setServerSocket(new ServerSocket(port));
		server.start();
		return server;
	}

	/**
	 * Replaces the state with the seed: "users" (records with a "Password"), "groups" (FullName,
	 * Description) and "integrationData" (namespace -> project id -> key -> value; a value that is
	 * not a string is stored as its JSON text).
	 */
	public static void seed(String seedFile) throws IOException {
		JsonObject seed;
		try (Reader in = Files.newBufferedReader(Paths.get(seedFile), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		}
		synchronized (users) {
			users.clear();
			groups.clear();
			sessions.clear();
			namespaces.clear();
			data.clear();
			Gson gson = new Gson();
			for (JsonElement user : seed.getAsJsonArray("users")) {
				@SuppressWarnings("unchecked")
				Map<String, String> record = gson.fromJson(user, HashMap.class);
				users.put(record.get("Username"), record);
			}
			for (JsonElement group : seed.getAsJsonArray("groups")) {
				JsonObject g = group.getAsJsonObject();
				addGroup(g.get("FullName").getAsString(), g.get("Description").getAsString());
			}
			for (Map.Entry<String, JsonElement> namespace : seed.getAsJsonObject("integrationData").entrySet()) {
				String namespaceId = "namespace" + nextId++;
				namespaces.put(namespace.getKey(), namespaceId);
				for (Map.Entry<String, JsonElement> project : namespace.getValue().getAsJsonObject().entrySet()) {
					for (Map.Entry<String, JsonElement> item : project.getValue().getAsJsonObject().entrySet()) {
						JsonElement v = item.getValue();
						data.put(dataKey(namespaceId, project.getKey(), item.getKey()),
								v.isJsonPrimitive() ? v.getAsString() : v.toString());
					}
				}
			}
		}
	}

	public String login(String username, String password) throws RemoteException {
		synchronized (users) {
			Map<String, String> user = users.get(username);
			if (user == null || !user.get("Password").equals(password)) {
				throw new RemoteException("login failed for " + username);
			}
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.add(sessionId);
		return sessionId;
	}

	public Map<String, String> getUserData(String sessionId, String username) throws RemoteException {
		synchronized (users) {
			return record(user(sessionId, username));
		}
	}

	public void setUserData(String sessionId, Map<String, String> userData) throws RemoteException {
		synchronized (users) {
			Map<String, String> user = user(sessionId, userData.get("Username"));
			String password = user.get("Password");
			user.putAll(userData);
			user.put("Password", password);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, String>[] getUserList(String sessionId) throws RemoteException {
		checkSession(sessionId);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		synchronized (users) {
			for (Map<String, String> user : users.values()) {
				rows.add(record(user));
			}
		}
		return rows.toArray(new Map[0]);
	}

	public Map<String, String> createUserGroup(String sessionId, String fullName, String description)
			throws RemoteException {
		checkSession(sessionId);
		synchronized (users) {
			return new HashMap<String, String>(addGroup(fullName, description));
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, String>[] getUserGroupList(String sessionId) throws RemoteException {
		checkSession(sessionId);
		synchronized (users) {
			return groups.toArray(new Map[0]);
		}
	}

	public void registerNamespace(String sessionId, String namespace) throws RemoteException {
		checkSession(sessionId);
		synchronized (users) {
			if (namespaces.containsKey(namespace)) {
				throw new AxisFault(new QName("urn:standin", "ObjectAlreadyExistsFault"),
						"namespace " + namespace + " already exists", null, null);
			}
			namespaces.put(namespace, "namespace" + nextId++);
		}
	}

	public String getNamespaceId(String sessionId, String namespace) throws RemoteException {
		checkSession(sessionId);
		String namespaceId = namespaces.get(namespace);
		if (namespaceId == null) {
			throw new RemoteException("no namespace " + namespace);
		}
		return namespaceId;
	}

	public String getDataByKey(String sessionId, String namespaceId, String projectId, String key)
			throws RemoteException {
		return data.get(dataKey(sessionId, namespaceId, projectId, key));
	}

	public void putDataByKey(String sessionId, String namespaceId, String projectId, String key, String value)
			throws RemoteException {
		data.put(dataKey(sessionId, namespaceId, projectId, key), value);
	}

	public void removeDataByKey(String sessionId, String namespaceId, String projectId, String key)
			throws RemoteException {
		data.remove(dataKey(sessionId, namespaceId, projectId, key));
	}

	static Map<String, String> addGroup(String fullName, String description) {
		Map<String, String> group = new HashMap<String, String>();
		group.put("Id", "group" + nextId++);
		group.put("FullName", fullName);
		group.put("Description", description);
		groups.add(group);
		return group;
	}

	static String dataKey(String namespaceId, String projectId, String key) {
		return namespaceId + '/' + projectId + '/' + key;
	}

	static String dataKey(String sessionId, String namespaceId, String projectId, String key) throws RemoteException {
		checkSession(sessionId);
		if (!namespaces.containsValue(namespaceId)) {
			throw new RemoteException("no namespace id " + namespaceId);
		}
		return dataKey(namespaceId, projectId, key);
	}

	static Map<String, String> user(String sessionId, String username) throws RemoteException {
		checkSession(sessionId);
		Map<String, String> user = users.get(username);
		if (user == null) {
			throw new RemoteException("no user " + username);
		}
		return user;
	}

	/** A user record as the API shows it: without the password. */
	static Map<String, String> record(Map<String, String> user) {
		Map<String, String> record = new HashMap<String, String>(user);
		record.remove("Password");
		return record;
	}

	static void checkSession(String sessionId) throws RemoteException {
		if (!sessions.contains(sessionId)) {
			throw new RemoteException("invalid session id " + sessionId);
		}
	}
}
