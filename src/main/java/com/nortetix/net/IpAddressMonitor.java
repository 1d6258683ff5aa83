package com.nortetix.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application will launch this monitor and will register for IP address
 * change notifications.
 */
public class IpAddressMonitor {

    private static final Logger log = Logger.getLogger(IpAddressMonitor.class.getName());

    private final int checkFrequency;
    /**
     * Guarded by this instance's lock. addListener, removeListener and the notification loop all
     * synchronize on the monitor.
     */
    private final List<IpAddressListener> listeners = new ArrayList<IpAddressListener>(1);
    /**
     * Replaced each time a listener is added to an empty list. removeListener interrupts whichever
     * thread was stored last.
     */
    private Thread monitorThread;

    /**
     * The frequency (in millis) at which to check for IP address changes.
     */
    public IpAddressMonitor(int checkFrequency) {
        this.checkFrequency = checkFrequency;
    }

    /**
     * The same Runnable instance is handed to every thread that addListener starts, so
     * previousAddress and previousHostAddress carry over from one run to the next. run holds the
     * Runnable's lock, so a new thread waits until an interrupted one has ended.
     */
    Runnable checkIpAddressTask = new Runnable() {
        private InetAddress previousAddress = null;
        private String previousHostAddress = null;

        public synchronized void run() {

            // If an InterruptedException is thrown, then we'll stop running
            try {
                // Start checking IP address
                while (true) {
                    try {
                        // Here we retrieve the local host IP address
                        InetAddress currentAddress = InetAddress.getLocalHost();

                        String currentHostAddress = currentAddress.getHostAddress();

                        // Notify listeners only when the address differs from the last one seen
                        if (!currentHostAddress.equals(previousHostAddress)) {
                            // The first successful lookup only records a baseline. Listeners are
                            // told about later changes, never about the initial address.
                            if (previousAddress != null) {
                                log.info("IP address changed to " + currentHostAddress);
                                // Listeners run on the monitor thread while the monitor's lock is
                                // held. Calls to addListener or removeListener from other threads
                                // wait until every listener has returned. A copy is walked, so a
                                // listener may remove itself.
                                synchronized (IpAddressMonitor.this) {
                                    for (IpAddressListener listener : new ArrayList<IpAddressListener>(listeners)) {
                                        listener.ipAddressChanged(previousAddress, currentAddress);
                                    }
                                }
                            }
                            previousAddress = currentAddress;
                            previousHostAddress = currentHostAddress;
                        }

                    } catch (UnknownHostException e) {
                        log.log(Level.WARNING, "Could not detect local IP address", e);
                    }
                    // Wait before checking again
                    Thread.sleep(checkFrequency);
                }
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the interrupt flag, so this restores it
                // before run returns.
                Thread.currentThread().interrupt();
                log.info("IpAddressMonitor thread was interrupted; exiting");
            }
        }
    };

    /**
     * Adds the given IpAddressListener to the list of listeners to be notified
     * when an IP address change has been detected.
     *
     * @param listener the IpAddressListener to be notified
     */
    public synchronized void addListener(IpAddressListener listener) {
        // Checked before the add, so only the listener that goes into an empty list starts a
        // thread.
        boolean startThread = listeners.size() == 0;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (startThread) {
            monitorThread = new Thread(checkIpAddressTask, "IpAddressMonitor");
            // A daemon thread never keeps the JVM running on its own.
            monitorThread.setDaemon(true);
            monitorThread.start();
        }
    }

    /**
     * Removes the given IpAddressListener from the list of listeners so it is no longer notified
     * when an IP address change has been detected.
     *
     * @param listener the IpAddressListener to no longer be notified
     */
    public synchronized void removeListener(IpAddressListener listener) {
        if (listeners.remove(listener)) {
            // If no more listeners, stop the monitoring thread
            if (listeners.size() == 0) {
                // The loop ends through the InterruptedException from sleep, so a lookup or
                // notification already under way finishes first.
                monitorThread.interrupt();
            }
        }
    }
}
