/*
 * Records each HTTP session as the container creates it and forgets it when destroyed, closing any
 * JDBC connection stored on the session under "fm12connection". The static destroy method ends all
 * tracked sessions at once, which runs the same cleanup for each.
 */
package com.nortetix.fmrpc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Tracks HTTP sessions and closes the FileMaker 12 JDBC connection attached to a session when it ends.
 */
public class SessionListener implements HttpSessionListener {

    private static final Logger  log      = Logger.getLogger(SessionListener.class.getName());
    /**
     * Static and synchronized because the container may call the listener from many threads.
     */
    private static Set<HttpSession> sessions = Collections.synchronizedSet(new HashSet<HttpSession>());

    @Override
    public void sessionCreated(final HttpSessionEvent se) {
        sessions.add(se.getSession());
        log.fine("New session created");
    }

    @Override
    public void sessionDestroyed(final HttpSessionEvent se) {
        sessions.remove(se.getSession());
        final Connection conn = (Connection)se.getSession().getAttribute("fm12connection");
        if (conn != null) {
            try {
                // A failure to close is only logged, so session teardown continues.
                conn.close();
            } catch (final SQLException e) {
                log.log(Level.WARNING, "Could not close FM 12 JDBC connection associated with session " + se.getSession().getId(), e);
            }
        }
    }

    public static void destroy() {
        // Iterates over a copy because invalidate fires sessionDestroyed, which removes from this
        // set while the loop runs.
        for(HttpSession session : new ArrayList<>(sessions)) {
            session.invalidate();
        }
        sessions.clear();
    }

}
