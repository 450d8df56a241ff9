/*
 * Stand-in for the host's SOAP API interface: only the members this project calls. Records
 * travel as maps of field name to value ("Id", "Username", "FullName", "Email", ...).
 */
package com.galroto.ce.soap60.webservices.cemain;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface IGalroToSoap extends Remote {

	String login(String username, String password) throws RemoteException;

	Map<String, String> getUserData(String sessionId, String username) throws RemoteException;

	void setUserData(String sessionId, Map<String, String> userData) throws RemoteException;

	Map<String, String>[] getUserList(String sessionId) throws RemoteException;

	Map<String, String> createUserGroup(String sessionId, String fullName, String description) throws RemoteException;

	Map<String, String>[] getUserGroupList(String sessionId) throws RemoteException;
}
