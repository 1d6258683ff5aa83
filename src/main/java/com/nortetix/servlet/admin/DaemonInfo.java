/*
 * Serializable value object carrying a daemon's address, install directory, servlet port, status
 * text, startup failure and version, all as public unvalidated fields.
 */
package com.nortetix.servlet.admin;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetAddress;

/**
 * Pass-through daemon information exposed through RemoteDaemon.getInfo()
 */
public class DaemonInfo implements Serializable {
    private static final long serialVersionUID = 3L;
    public InetAddress daemonAddress;
    public File dir360Works;
    public int tomcatPort;
    public String currentStatus;
    public Throwable startupError;
    public BigDecimal version;
}
