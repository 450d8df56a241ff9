/*
 * Stand-in for the host's integration-data SOAP interface: only the members this project calls.
 */
package com.galroto.ce.soap60.webservices.integrationdata;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IIntegrationDataAppSoap extends Remote {

	void registerNamespace(String sessionId, String namespace) throws RemoteException;

	String getNamespaceId(String sessionId, String namespace) throws RemoteException;

	String getDataByKey(String sessionId, String namespaceId, String projectId, String key) throws RemoteException;

	void putDataByKey(String sessionId, String namespaceId, String projectId, String key, String value)
			throws RemoteException;

	void removeDataByKey(String sessionId, String namespaceId, String projectId, String key) throws RemoteException;
}
