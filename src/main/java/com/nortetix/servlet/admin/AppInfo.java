/*
 * Plain serializable record with public fields and no behavior. The code that builds it fills the
 * fields; any object field may be null, and sessionCount defaults to 0.
 */
package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;

import java.io.Serializable;
import java.net.URL;

/** One web application as the daemon reports it. */
public class AppInfo implements Serializable {
    public enum Status { running, stopped, error }

    public String name;
    public String applicationPath;
    public Status status;
    public int sessionCount;
    public DeploymentInfo deploymentInfo;
    public URL url;
    public Integer accessiblePort;
    public String warningMessage;
    public TomcatForwardingException forwardingException;
}
