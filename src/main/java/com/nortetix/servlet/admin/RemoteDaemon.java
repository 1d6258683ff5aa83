package com.nortetix.servlet.admin;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Remote interface of the servlet service launcher daemon; any call may throw RemoteException once
 * the daemon has stopped.
 */
public interface RemoteDaemon extends Remote {
	/**
	 * Port and binding name both ends must agree on; changing either cuts off clients built with
	 * the old values.
	 */
	public static final int RMI_PORT = 43434;
	public static final String RMI_NAME = "com.nortetix.servlet.admin.RemoteDaemon";

    /**
     * @return config data from servlet service launcher daemon
     * @exception RemoteException thrown if the daemon has stopped
     */
    public DaemonInfo getInfo() throws RemoteException;

    public Map<String,AppInfo> getApplications(boolean testRunning) throws RemoteException, ApplicationException;

    public AppInfo installWar(String applicationName, URL url, int byteLength) throws RemoteException, ApplicationException;

    public AppInfo startApplication(String appName) throws RemoteException, ApplicationException;

    public AppInfo stopApplication(String appName) throws RemoteException, ApplicationException;

    /**
     * @param appName name of installed war file
     * @return true if the app was previously deployed, and no longer exists.
     */
    public boolean undeployApplication(String appName) throws RemoteException;

    /**
     * Stop tomcat and set it to not start with the daemon
     */
    public void stopTomcat() throws RemoteException;

    /**
     * Start tomcat and set it to start with the daemon
     */
    public void startTomcat() throws RemoteException, ApplicationException;

    /**
     * stops all applications, stops tomcat, and stops the daemon
     */
    public void shutdown() throws RemoteException;
}
