package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import org.jetbrains.annotations.Nullable;

public class LicensePluginModel {

    private static final Logger log = Logger.getLogger(LicensePluginModel.class.getName());

    final LicenseParams params;

    private KeepAliveThread keepAliveThread;
    private volatile int heartbeat = 0;
    private String lastResponse;
    private final Object serverLock = new Object();
    private final Object heartbeatLock = new Object();
    private final String prefsNode;
    private static final Set<Integer> offlineOrderIds = new HashSet<Integer>();

    public LicensePluginModel(LicenseParams params, String prefsNode) {
        this.params = params;
        this.prefsNode = prefsNode;
    }

    // order ids whose licenses are verified offline only
    static {
        addOfflineOrderId(36299);
        addOfflineOrderId(57798);
        addOfflineOrderId(59082);
        addOfflineOrderId(63837);
        addOfflineOrderId(63838);
        addOfflineOrderId(63839);
        addOfflineOrderId(63840);
        addOfflineOrderId(63841);

        addOfflineOrderId(0);
    }

    /**
     * Contacts the license server and makes sure the license key is valid.
     *
     * @return sessionId
     * @throws InvalidLicenseException if the license key is bad
     */
    public String checkLicense() throws InvalidLicenseException {
        // Check license key.
        params.registration.checkLicense();

        if (params.registration.isDemo()) {
            // it's a demo. Don't need to check any more.
            return "demo";
        }

        Number orderId = params.registration.getLicense().getOrderID();
        if (offlineOrderIds != null && orderId != null && offlineOrderIds.contains(orderId.intValue())) {
            log.log(Level.INFO, orderId + " is set to use offline verification");
            // generate a unique local session id.
            String sessionId = UUID.randomUUID().toString();
            return sessionId;
        }

        // Call the server.
        String sessionId;
        try {
            // check the license on the server now if
            // there is internet access.
            sessionId = checkLicenseOnServer();
        } catch (IOException e) {
            // no internet access,
            // so do an offline check instead.
            log.info("Could not access the server online; will do an offline check instead: " + e);
            try {
                sessionId = checkOffline();
            } catch (InvalidLicenseException e1) {
                e1.setPossibleToRetry(true);
                throw e1;
            }
        }

        if (params.keepConnectionOpen) {
            // Start backgroundThread which will keep the license open
            Short productId = null;
            try {
                productId = params.registration.getStoreNumber();
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Couldn't get productId from params: " + params, e);
                // discard exception, and keep trying
            }
            keepAliveThread = new KeepAliveThread(sessionId, productId);
            keepAliveThread.start();
        }
        return sessionId;
    }

    /**
     * Checks the license on the server (contact server).
     * Caches the result if it is valid.
     *
     * @return a session id created by the server.
     * @throws IOException             IO exception i.e. no internet access.
     * @throws InvalidLicenseException if the license is invalid or expired.
     */
    private String checkLicenseOnServer() throws IOException, InvalidLicenseException {
        OnlineModel onlineModel = new OnlineModel(params);
        String sessionId = onlineModel.createSessionOnServer();
        synchronized (serverLock) {
            lastResponse = onlineModel.getLastResponse();
        }
        heartbeat = onlineModel.heartbeat;

        OfflineModel offlineModel = new OfflineModel(params, prefsNode);
        try {
            // License is valid. Cache it.
            offlineModel.cacheLicense(onlineModel.licenseKey);
        } catch (BackingStoreException e) {
            log.log(Level.SEVERE, "Could not cache license key to disk", e);
            // discard exception, and keep trying
        }

        try {
            // Double check expiration on client, just in case date on
            // server is different from date on client.
            offlineModel.checkRegistration();
        } catch (InvalidLicenseException e) {
            onlineModel.sendServerDisconnect(sessionId);
            throw e;
        }
        return sessionId;
    }

    /**
     * @return the last Response sent from the license server
     */
    public String getLastResponse() {
        synchronized (serverLock) {
            return lastResponse;
        }
    }

    /**
     * The server could not be contacted. If no license key has been
     * cached yet, the check fails. Otherwise, make sure the cached
     * license key hasn't expired.
     *
     * @return fake sessionId which is merely a unique string.
     * @throws InvalidLicenseException if the license key has expired
     */
    private String checkOffline() throws InvalidLicenseException {
        OfflineModel offlineModel = new OfflineModel(params, prefsNode);

        offlineModel.checkRegistration();

        // generate a unique local session id.
        String sessionId = UUID.randomUUID().toString();

        heartbeat = 5000;
        return sessionId;
    }

    /**
     * Notify the server that the service has been closed, free resources, etc.
     *
     * @param sessionId the unique session id which was previously
     *                  checked out with the server.
     */
    public void close(String sessionId) {
        try {
            stopBackgroundThread();
        } finally {
            sendServerDisconnect(sessionId);
        }

    }

    /**
     * Connects to the license server and disconnects the given session so that it
     * is no longer valid.
     *
     * @param sessionId the unique session id which was previously created on the server
     *                  checked out with the license server.
     */
    private void sendServerDisconnect(String sessionId) {
        if (sessionId != null && !"demo".equals(sessionId)) {
            new OnlineModel(params).sendServerDisconnect(sessionId);
        }
    }

    private void stopBackgroundThread() {
        if (keepAliveThread != null && keepAliveThread.isAlive()) {
            keepAliveThread.interrupt();
            try {
                keepAliveThread.join();
            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Interrupted while waiting for background thread to close", e);
            }
        }
    }


    private void setHeartAttack(@Nullable InvalidLicenseException heartAttack) {
        params.registration.storeLicenseError(heartAttack);
    }

    /**
     * @return the associated license registration
     */
    public Registration getRegistration() {
        return params.registration;
    }

    /**
     * Makes a request to the server through the heartbeat thread if it is running,
     * and blocks until it the heartbeat thread is done with it's work.
     * Otherwise checks the license on the server directly.
     *
     * @throws IOException             if an i/o error occurs
     * @throws InvalidLicenseException if the license is invalid
     * @throws InterruptedException    if it the thread get's interrupted
     */
    public void forceUpdate() throws IOException, InvalidLicenseException, InterruptedException {
        if (keepAliveThread != null && keepAliveThread.isAlive()) {
            synchronized (heartbeatLock) {
                heartbeatLock.notifyAll();
                heartbeatLock.wait();
            }
        } else {
            checkLicenseOnServer();
        }
    }

    public static void addOfflineOrderId(Integer offlineOrderId) {
        offlineOrderIds.add(offlineOrderId);
    }

    class KeepAliveThread extends Thread {
        private final String sessionId;
        private final Short productId;

        KeepAliveThread(String sessionId, Short productId) {
            super("LicensePlugin KeepaliveThread " + productId + "/" + sessionId);
            setDaemon(true);
            this.sessionId = sessionId;
            this.productId = productId;
        }

        public void run() {
            log.info("LicensePluginModel: Started heartbeat thread for product " + productId + " / session " + sessionId);
            synchronized (heartbeatLock) {
                while (true) {
                    try {
                        heartbeatLock.wait(heartbeat);
                        log.fine("Sending keepalive request");
                        OnlineModel model = new OnlineModel(params);
                        model.doHeartbeat(sessionId);
                        synchronized (serverLock) {
                            lastResponse = model.getLastResponse();
                        }
                        heartbeat = model.heartbeat;
                        setHeartAttack(null);
                    } catch (IOException e) {
                        log.log(Level.FINE, "IOException while running heartbeat, will try again in " + heartbeat + "ms", e);
                    } catch (InvalidLicenseException e) {
                        setHeartAttack(e);
                        break;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        log.info("heartbeat thread was interrupted; exiting");
                        break;
                    } catch (Exception e) {
                        log.log(Level.SEVERE, "Unexpected exception while sending heartbeat: " + e.toString() + ", cancelling heartbeat thread", e);
                        break;
                    } finally {
                        // always notify forceUpdate() to continue even 
                        // incase of an interrupt.
                        heartbeatLock.notifyAll();
                    }

                }
            }
            log.info("LicensePluginModel: Finished heartbeat thread for product " + productId + " / session " + sessionId);
        }
    }
}
