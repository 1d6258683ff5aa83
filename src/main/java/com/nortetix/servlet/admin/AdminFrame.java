/*
 * Swing window for managing the web applications hosted by an application server, through a
 * RemoteDaemon found in the local RMI registry. main looks up the daemon and builds the frame, and
 * the constructor lays out the widgets, wires the listeners and starts a first list refresh. Each
 * daemon call runs in a SwingWorker background thread, and its done() passes the result to an
 * updateUI overload on the event thread. A whole map rebuilds the list, a single AppInfo replaces
 * one entry, and the no-argument form sets the buttons and the status label from selectedApp and
 * currentState.
 */
package com.nortetix.servlet.admin;

import com.nortetix.exception.UserCanceledException;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.servlet.installer.LaunchBrowser;
import com.nortetix.swing.ActionListenerThrowable;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Package-private frame; the only entry point into it here is main.
 */
class AdminFrame extends JFrame {
    private static final Logger log = Logger.getLogger(AdminFrame.class.getName());
    /**
     * Remote stub used by every background task, both for queries and for lifecycle commands.
     */
    private final RemoteDaemon daemon;
    /**
     * Drives the status label text; stays null until updateUI() first sees an enabled Start or
     * Stop button, and the label is then cleared.
     */
    private States currentState;

    /**
     * Mirrors the list selection through the selection listener, and updateUI(AppInfo) swaps it
     * for a fresher AppInfo with the same name; null when nothing is selected.
     */
    private AppInfo selectedApp;

    ///// State enum

    private enum States {
        /**
         * Each constant carries the sentence updateUI() puts in the status label.
         */
        stopping("Application is stopping..."),
        stopped("Application is stopped."),
        starting("Application is starting..."),
        started("Application is running.")
        
        ;
        
        /**
         * Read by updateUI() for statusLabel.
         */
        String message;

        States(String message) {
            this.message = message;
        }
    }

    ///// UI elements

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JButton restartTomcatButton;
    private JButton refreshButton;
    private JScrollPane scrollPane1;
    private JList appsList;
    private JButton startButton;
    private JButton stopButton;
    private JButton gotoAppButton;
    private JButton removeButton;
    private JLabel statusLabel;

    ///// Construction and initialization

    AdminFrame(RemoteDaemon daemon) throws RemoteException, ApplicationException, UserCanceledException, InterruptedException {
        // The daemon must be set before initComponents, because initComponents ends by fetching
        // the application list through it.
        this.daemon = daemon;
        initComponents();
    }

    /**
     * Must run before the rest of initComponents, because appsList is created only here and the
     * later code configures and wraps it.
     */
    private void createUIComponents() {
        // Anonymous subclass so the list can supply its own tooltip text.
        appsList = new JList() {
            @Override
            public String getToolTipText(MouseEvent event) {
                // The tooltip follows the selected entry rather than the entry under the pointer;
                // with no selection it returns null, which shows no tooltip.
                AppInfo selection = (AppInfo) appsList.getSelectedValue();

                if(selection != null) {
                    return selection.warningMessage;
                }

                return null;
            }
        };
    }

    /**
     * Button handler that turns any failure of the refresh into a reported warning instead of
     * letting it propagate.
     */
    private void refreshButtonActionPerformed() {
        try {
            refreshApplications();
        } catch(Exception e) {
            ExceptionUtils.reportAndLogException(Level.WARNING, this, "Could not refresh application list", e);
        }
    }

    /**
     * Fetches the full application map off the event thread and rebuilds the list from it;
     * failures inside the worker are reported by done(), while SwingWaiter's cancel and interrupt
     * exceptions reach the caller.
     */
    private void refreshApplications() throws UserCanceledException, InterruptedException {
        SwingWorker<Map<String, AppInfo>, Void> updateAllApps = new SwingWorker<Map<String, AppInfo>, Void>() {
            @Override
            protected Map<String, AppInfo> doInBackground() throws Exception {
                // The true argument is passed through as is to the daemon's getApplications.
                return daemon.getApplications(true);
            }

            @Override
            protected void done() {
                try {
                    // get() returns at once here, because done() runs only after doInBackground
                    // has finished; a failure inside the worker surfaces as ExecutionException.
                    Map<String, AppInfo> result = get();
                    updateUI(result);
                } catch(InterruptedException ex) {
                    // shouldn't happen
                    Thread.currentThread().interrupt();
                    log.log(Level.WARNING, "Task was interrupted");
                } catch(ExecutionException ex) {
                    // The cause is unwrapped so the dialog and the log show the daemon's own
                    // exception, not the ExecutionException wrapper.
                    ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this, "Could not communicate with Acme Tomcat daemon to get list of running applications: " + ex.getCause().getMessage(), ex.getCause());
                }
            }
        };

        // The worker runs under SwingWaiter with a waiting message for the user.
        new SwingWaiter<Map<String,AppInfo>>(updateAllApps, this, "Updating list of applications...", null).executeNoResult();
    }

    private void initComponents() throws RemoteException, ApplicationException, UserCanceledException, InterruptedException {
        // initialize components
        createUIComponents();

        // appsList is left out of this group because createUIComponents has already built it.
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        restartTomcatButton = new JButton();
        refreshButton = new JButton();
        scrollPane1 = new JScrollPane();
        startButton = new JButton();
        stopButton = new JButton();
        gotoAppButton = new JButton();
        removeButton = new JButton();
        statusLabel = new JLabel();

        //======== this ========
        setTitle("Acme Admin");
        // The frame holds one BorderLayout child, dialogPane, which adds the 12-pixel margin
        // around contentPanel.
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Two columns of weight 1.0 share the width equally, and only row 2, the list,
                // gets a row weight of 1.0, so it takes any extra height when the frame is
                // resized.
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout) contentPanel.getLayout()).columnWidths = new int[] {0, 0, 0};
                ((GridBagLayout) contentPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
                ((GridBagLayout) contentPanel.getLayout()).columnWeights = new double[] {1.0, 1.0, 1.0E-4};
                ((GridBagLayout) contentPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0E-4};

                //---- restartTomcatButton ----
                restartTomcatButton.setText("Restart Tomcat application server");
                // Full-width rows such as this one span both columns (gridwidth 2) and leave a
                // 5-pixel gap below.
                contentPanel.add(restartTomcatButton, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 5, 0), 0, 0));

                //---- refreshButton ----
                refreshButton.setText("Refresh application list");
                refreshButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        refreshButtonActionPerformed();
                    }
                });
                contentPanel.add(refreshButton, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 5, 0), 0, 0));

                //---- appsList ----
                appsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // The list goes inside the scroll pane so that long application lists scroll
                // instead of growing the frame.
                scrollPane1.setViewportView(appsList);
                contentPanel.add(scrollPane1, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 0), 0, 0));

                //---- startButton ----
                startButton.setText("Start");
                // Start is anchored EAST in column 0 and Stop WEST in column 1, so the pair meets
                // at the centre line; the 5-pixel right inset separates them.
                contentPanel.add(startButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 5, 5), 0, 0));

                //---- stopButton ----
                stopButton.setText("Stop");
                contentPanel.add(stopButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 5, 0), 0, 0));

                //---- gotoAppButton ----
                gotoAppButton.setText("Go to application");
                // Same paired layout as Start and Stop, one row lower.
                contentPanel.add(gotoAppButton, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 5, 5), 0, 0));

                //---- removeButton ----
                removeButton.setText("Remove");
                contentPanel.add(removeButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 5, 0), 0, 0));

                //---- statusLabel ----
                contentPanel.add(statusLabel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Sizes the frame to the preferred sizes of the layout above before it is positioned.
        pack();

        // With no owner this centres the frame on the screen.
        setLocationRelativeTo(getOwner());
        // Closing this window ends the whole JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Keeps selectedApp in step with the list, then re-derives the buttons and the label from
        // it.
        appsList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a mouse drag are skipped, so selectedApp and the UI
                // update once, after the selection settles.
                if(e.getValueIsAdjusting()) {
                    return;
                }

                // May be null, for example when setModel clears the selection during a list
                // rebuild.
                selectedApp = (AppInfo)appsList.getSelectedValue();
                updateUI();
            }
        });

        // Builds each row's text and colour from the AppInfo itself, since the model holds AppInfo
        // objects rather than strings.
        appsList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The model is built only by updateUI(Map) from AppInfo values, so every cell
                // value is an AppInfo.
                AppInfo app = (AppInfo)value;
                String display = app.name;

                // Example: name "shop" with version "1.2" gives "shop version 1.2" before the
                // status suffix is added.
                if(app.deploymentInfo != null) {
                    display += " version " + app.deploymentInfo.getVersion();
                }

                Component result;
                // Running rows add the session count, for instance "shop version 1.2 (3
                // sessions)", drawn bold and green.
                if(app.status == AppInfo.Status.running) {
                    display += " (" + app.sessionCount + " sessions)";
                    // The superclass is called first because it sets the colours for the selection
                    // state; the foreground and font set afterwards override that.
                    result = super.getListCellRendererComponent(list, display, index, isSelected, cellHasFocus);

                    // Bright green on the selection background, darker green on the normal
                    // background.
                    if(isSelected) {
                        result.setForeground(Color.GREEN);
                    } else {
                        result.setForeground(new Color(0, 128, 0));
                    }


                    // set the font to bold
                    Font boldFont = result.getFont().deriveFont(Font.BOLD);
                    result.setFont(boldFont);

                } else if(app.status == AppInfo.Status.error) {
                    // Error rows show the daemon's warning text in red, the same text the tooltip
                    // shows.
                    display += " (" + app.warningMessage + ")";
                    result = super.getListCellRendererComponent(list, display, index, isSelected, cellHasFocus);
                    result.setForeground(Color.RED);
                } else {
                    // Any status that is neither running nor error is shown as stopped, in dark
                    // grey.
                    display += " (stopped)";
                    result = super.getListCellRendererComponent(list, display, index, isSelected, cellHasFocus);
                    result.setForeground(Color.DARK_GRAY);
                }

                return result;
            }
        });

        // ActionListenerThrowable lets this handler declare Exception, so the handler itself needs
        // no try block.
        startButton.addActionListener(new ActionListenerThrowable() {
            @Override
            public void actionPerformedThrowable(ActionEvent e) throws Exception {
                // updateUI() keeps this "starting" value until done() below replaces it.
                currentState = States.starting;
                // Shows "Application is starting..." at once, before the worker is launched.
                updateUI();

                // Runs the start request in the background and returns the application's new
                // AppInfo.
                SwingWorker<AppInfo, Void> worker = new SwingWorker<AppInfo, Void>() {
                    @Override
                    protected AppInfo doInBackground() throws Exception {
                        // selectedApp is read here on the worker thread, when the task begins.
                        log.info("Asking daemon to start " + selectedApp.name);
                        return daemon.startApplication(selectedApp.name);
                    }

                    @Override
                    protected void done() {
                        // This state is also overwritten by the updateUI(result) call below on
                        // success. On failure it is shown by the updateUI() after the report.
                        currentState = States.stopped;
                        try {
                            // On success the returned AppInfo replaces the list entry with the
                            // same name and refreshes the buttons.
                            AppInfo result = get();
                            updateUI(result);
                        } catch(InterruptedException ex) {
                            // shouldn't happen
                            Thread.currentThread().interrupt();
                            log.log(Level.WARNING, "Task was interrupted");
                        } catch(ExecutionException ex) {
                            ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this, "Could not communicate with Acme Tomcat daemon to get list of running applications: " + ex.getCause().getMessage(), ex.getCause());
                            updateUI();
                        }
                    }
                };


                // The extra false argument to SwingWaiter is passed only by the Start and Stop
                // handlers.
                new SwingWaiter<AppInfo>(worker, AdminFrame.this, "Starting application " + selectedApp.name + "...", null, false).executeNoResult();

            }
        });

        stopButton.addActionListener(new ActionListenerThrowable() {
            @Override
            public void actionPerformedThrowable(ActionEvent e) throws Exception {
                // Mirrors the Start handler: "stopping" stays on the label through updateUI()
                // until done() runs.
                currentState = States.stopping;
                updateUI();

                // Runs the stop request in the background and returns the application's new
                // AppInfo.
                SwingWorker<AppInfo, Void> worker = new SwingWorker<AppInfo, Void>() {
                    @Override
                    protected AppInfo doInBackground() throws Exception {
                        log.info("Asking daemon to stop " + selectedApp.name);
                        return daemon.stopApplication(selectedApp.name);
                    }

                    @Override
                    protected void done() {
                        // Replaces "stopping" before the update, as in the Start handler. Example:
                        // after a successful stop the result's status is stopped, so updateUI()
                        // enables Start, resets the state to stopped and shows "Application is
                        // stopped."
                        currentState = States.started;
                        try {
                            AppInfo result = get();
                            updateUI(result);
                        } catch(InterruptedException ex) {
                            // shouldn't happen
                            Thread.currentThread().interrupt();
                            log.log(Level.WARNING, "Task was interrupted");
                        } catch(ExecutionException ex) {
                            // Unlike the other handlers, the dialog shows only the cause's
                            // message, with no prefix.
                            ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this, ex.getCause().getMessage(), ex.getCause());
                            updateUI();
                        }
                    }
                };

                // Same SwingWaiter call as for Start, with a stopping message.
                new SwingWaiter<AppInfo>(worker, AdminFrame.this, "Stopping application " + selectedApp.name + "...", null, false).executeNoResult();
            }
        });

        gotoAppButton.addActionListener(new ActionListenerThrowable() {
            @Override
            public void actionPerformedThrowable(ActionEvent e) throws Exception {
                // Opens the application's URL; the button is enabled only when the selected
                // application's status is not stopped.
                new LaunchBrowser().launch(selectedApp.url);
            }
        });

        removeButton.addActionListener(new ActionListenerThrowable() {
            @Override
            public void actionPerformedThrowable(ActionEvent e) throws Exception {
                // Removal is confirmed first; choosing No or closing the dialog does nothing.
                String message = "This will uninstall the selected application. You will need to run the installer to get it back. Do you wish to proceed?";
                if(JOptionPane.showConfirmDialog(AdminFrame.this, message, "Confirm uninstall", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // Undeploys and then refetches the whole map in the same background task, so
                    // the rebuilt list no longer contains the removed application.
                    SwingWorker<Map<String, AppInfo>, Void> undeployApp = new SwingWorker<Map<String, AppInfo>, Void>() {
                        @Override
                        protected Map<String, AppInfo> doInBackground() throws Exception {
                            // If the undeploy throws, the refetch is skipped and done() reports
                            // the cause.
                            daemon.undeployApplication(selectedApp.name);
                            return daemon.getApplications(true);
                        }

                        @Override
                        protected void done() {
                            try {
                                Map<String, AppInfo> result = get();
                                updateUI(result);
                            } catch(InterruptedException ex) {
                                // shouldn't happen
                                Thread.currentThread().interrupt();
                                log.log(Level.WARNING, "Task was interrupted");
                            } catch(ExecutionException ex) {
                                ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this, "Could not communicate with Acme Tomcat daemon to get list of running applications: " + ex.getCause().getMessage(), ex.getCause());
                            }
                        }
                    };

                    // Unlike Start and Stop, this handler sets no currentState; the label follows
                    // from the rebuilt list's selection.
                    new SwingWaiter<Map<String, AppInfo>>(undeployApp, AdminFrame.this, "Removing application " + selectedApp.name + "...", null).executeNoResult();
                }
            }
        });

        restartTomcatButton.addActionListener(new ActionListenerThrowable() {
            @Override
            public void actionPerformedThrowable(ActionEvent e) throws Exception {
                // Asks for confirmation because restarting the server disconnects users of every
                // application.
                String message = "This will restart Tomcat and disconnect users from all active applications. Do you wish to proceed?";
                if(JOptionPane.showConfirmDialog(AdminFrame.this, message, "Confirm Tomcat restart", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // Stops the server, starts it again and refetches the list, all in order on
                    // one background thread, so the list reflects the state after the restart.
                    SwingWorker<Map<String, AppInfo>, Void> restartTomcat = new SwingWorker<Map<String, AppInfo>, Void>() {
                        @Override
                        protected Map<String, AppInfo> doInBackground() throws Exception {
                            // An exception here skips both the start and the list fetch.
                            daemon.stopTomcat();
                            daemon.startTomcat();
                            return daemon.getApplications(true);
                        }

                        @Override
                        protected void done() {
                            try {
                                // The list is rebuilt before the success dialog opens, so the
                                // dialog appears over the updated list.
                                Map<String, AppInfo> result = get();
                                updateUI(result);

                                // Reached only when all three daemon calls succeeded.
                                JOptionPane.showMessageDialog(AdminFrame.this, "Tomcat was successfully restarted.");

                            } catch(InterruptedException ex) {
                                // shouldn't happen
                                Thread.currentThread().interrupt();
                                log.log(Level.WARNING, "Task was interrupted");
                            } catch(ExecutionException ex) {
                                // The RemoteException and ApplicationException causes both get the
                                // "could not be started back up" message; any other cause gets the
                                // generic communication message.
                                if(ex.getCause() instanceof RemoteException) {
                                    ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this, "Tomcat was stopped, but could not be started back up: " + ex.getCause().getMessage(), ex.getCause());
                                } else if(ex.getCause() instanceof ApplicationException) {
                                    ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this, "Tomcat was stopped, but could not be started back up: " + ex.getCause().getMessage(), ex.getCause());
                                } else {
                                    ExceptionUtils.reportAndLogException(Level.WARNING, AdminFrame.this, "Could not communicate with Acme Tomcat daemon to get list of running applications: " + ex.getCause().getMessage(), ex.getCause());
                                }
                            }
                        }
                    };

                    // The SwingWaiter shows a waiting message for the duration of the restart.
                    new SwingWaiter<Map<String, AppInfo>>(restartTomcat, AdminFrame.this, "Restarting Tomcat...", null).executeNoResult();
                }
            }
        });

        // Loads the first list during construction; its cancel and interrupt exceptions propagate
        // to main through the constructor.
        refreshApplications();
    }

    ///// UI updates

    private void updateUI(@NotNull AppInfo application) {
        // The cast holds because updateUI(Map) is the only place that sets the model.
        ListModelWrapper<AppInfo> listModel = (ListModelWrapper<AppInfo>)appsList.getModel();

        // look for the requested application
        ListIterator<AppInfo> it = listModel.listIterator();
        // Linear search by name; only the first match is replaced, and if no entry has that name
        // the list stays as it is.
        while(it.hasNext()) {
            // Names are compared rather than objects, because the daemon returns a new AppInfo
            // instance for each call.
            if(it.next().name.equals(application.name)) {
                it.set(application);
                break;
            }
        }

        // update the "selectedApp" field, if needed
        if(selectedApp.name.equals(application.name)) {
            // Keeps selectedApp pointing at the fresh object, so the buttons below read the new
            // status.
            selectedApp = application;
        }

        // Repaints so the renderer redraws the replaced entry with its new status, version and
        // session count.
        appsList.repaint();

        // Recomputes the buttons and label from the possibly updated selectedApp.
        updateUI();
    }

    private void updateUI(@Nullable Map<String, AppInfo> applications) {
        // A null map leaves the list untouched, and only the button and label refresh runs.
        if(applications != null) {
            // Collects the map's values in the map's iteration order, apart from the two skipped
            // names.
            List<AppInfo> apps = new ArrayList<AppInfo>(applications.size());
            for(AppInfo info : applications.values()) {
                // skip Tomcat's administrative apps
                if("manager".equals(info.name) || "host-manager".equals(info.name)) {
                    // The server's own "manager" and "host-manager" applications are left out of
                    // the list.
                    continue;
                }

                apps.add(info);
            }

            // save the current selection, if one is available
            AppInfo previousSelection = (AppInfo)appsList.getSelectedValue();
            // The old selection is mapped by name to its new AppInfo, which is the same object
            // placed in apps, so setSelectedValue can find it; if the name is missing from the new
            // map the result is null.
            if(previousSelection != null) {
                // If the selected application was removed, previousSelection becomes null here.
                previousSelection = applications.get(previousSelection.name);
            }

            // setModel clears the selection, so the selection listener fires and sets selectedApp
            // to null before the selection is restored.
            appsList.setModel(new ListModelWrapper<AppInfo>(apps));
            // Restoring the selection fires the listener again, which resets selectedApp; a null
            // value leaves nothing selected, and true scrolls the restored row into view.
            appsList.setSelectedValue(previousSelection, true);

            appsList.repaint();
        }

        // Always runs, so the buttons match whatever selection survived the rebuild.
        updateUI();
    }

    /**
     * Derives every button's enabled flag from selectedApp's status, then the label from
     * currentState.
     */
    private void updateUI() {
        // enable/disable the buttons as necessary
        startButton.setEnabled(selectedApp != null && selectedApp.status == AppInfo.Status.stopped);
        // currentState is recomputed here from the button states, except while the Start or Stop
        // button's task runs: its "starting" or "stopping" stays until its done() sets a state.
        if(startButton.isEnabled() && currentState != States.starting) {
            // Example: selecting a stopped application enables Start, so the state becomes stopped
            // and the label reads "Application is stopped."
            currentState = States.stopped;
        }

        // Both running and error statuses enable Stop and Go to; only stopped disables them.
        stopButton.setEnabled(selectedApp != null && selectedApp.status != AppInfo.Status.stopped);
        // When neither Start nor Stop is enabled, as with no selection, currentState keeps its
        // previous value.
        if(stopButton.isEnabled() && currentState != States.stopping) {
            currentState = States.started;
        }
        
        // Go to uses the same rule as Stop.
        gotoAppButton.setEnabled(selectedApp != null && selectedApp.status != AppInfo.Status.stopped);
        // Remove needs only a selection, whatever the application's status.
        removeButton.setEnabled(selectedApp != null);

        // update the label
        statusLabel.setText(currentState == null ? null : currentState.message);
    }

    ///// Main and related code

    public static void main(String[] args) {
        // Logs process start before any connection attempt.
        log.info("Started AdminFrame");
        boolean appDidStart = false;

        try {
            // The registry is looked up only on the loopback address, at the port constant from
            // RemoteDaemon.
            Registry registry = LocateRegistry.getRegistry("127.0.0.1", RemoteDaemon.RMI_PORT);

            // The daemon is bound under its interface's fully qualified class name.
            RemoteDaemon daemon = (RemoteDaemon)registry.lookup(RemoteDaemon.class.getName());

            // The constructor runs the first list refresh, so connection and load failures surface
            // in the catches below.
            AdminFrame frame = new AdminFrame(daemon);
            frame.pack();
            frame.setVisible(true);

            // Reached only when lookup, construction and display all succeeded.
            appDidStart = true;

        } catch(RemoteException e) {
            // Connection failures are reported against the shared root frame, because no
            // AdminFrame exists yet.
            ExceptionUtils.reportAndLogException(Level.SEVERE, JOptionPane.getRootFrame(), "Could not connect to Acme Tomcat Daemon: " + e.toString(), e);
        } catch(NotBoundException e) {
            ExceptionUtils.reportAndLogException(Level.SEVERE, JOptionPane.getRootFrame(), "Could not connect to Acme Tomcat Daemon: " + e.toString(), e);
        } catch (ApplicationException e) {
            ExceptionUtils.reportAndLogException(Level.SEVERE, JOptionPane.getRootFrame(), "Could not connect to Acme Tomcat Daemon: " + e.toString(), e);
        } catch(InterruptedException e) {
            // Interruption and cancellation are logged without a dialog, then end in the exit
            // below.
            log.log(Level.WARNING, "Process was interrupted while waiting for initial application list to load");
        } catch(UserCanceledException e) {
            log.log(Level.WARNING, "User canceled while waiting for initial application list to load");
        }

        // Any caught failure leaves appDidStart false.
        if(!appDidStart) {
            // Exits with status 1; on success the frame keeps the process alive until it is
            // closed.
            System.exit(1);
        }
    }
}
