/*
 * Builds a plain-text email from the deployment details and the reporter's fields, then sends it
 * through JavaMail. The constructor fixes the report contents, and setToAddress must be called
 * before send because send walks that list. Any MessagingException, from building an address or
 * from the transport, reaches the caller as an IOException.
 */
package com.nortetix.bugreport;

import com.nortetix.deployment.DeploymentInfo;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

/** Mails a bug report over SMTP; host, port and sender come from JavaMail's system properties (mail.smtp.host, mail.smtp.port, mail.from). */
public class BugReportSender {
    private static final Logger log = Logger.getLogger(BugReportSender.class.getName());
    private final DeploymentInfo deploymentInfo;
    private final String name;
    private final String email;
    private final String error;
    private final String description;
    private List<String> toAddress;

    public BugReportSender(DeploymentInfo deploymentInfo, String name, String email, String error, String description) {
        this.deploymentInfo = deploymentInfo;
        this.name = name;
        this.email = email;
        this.error = error;
        this.description = description;
    }

    public void setToAddress(List<String> toAddress) {
        this.toAddress = toAddress;
    }

    public void send() throws IOException {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
            // With no argument, the sender address is read from the session properties.
            message.setFrom();
            // Each entry is parsed as an InternetAddress, so one malformed address stops the whole
            // send; a null list throws NullPointerException here.
            for (String each : toAddress) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(each));
            }
            message.setSubject("Bug report: " + deploymentInfo.getName() + " " + deploymentInfo.getVersion());
            // The UTF-8 charset keeps non-ASCII names and descriptions intact; a null field is
            // written as the text "null".
            message.setText("Product: " + deploymentInfo.getSummary() + "\nName: " + name + "\nEmail: " + email
                    + "\nError: " + error + "\nDescription: " + description + "\n", "utf-8");
            Transport.send(message);
            log.info("Sent bug report to " + toAddress);
        } catch (MessagingException e) {
            // The message of the JavaMail exception is kept in the text, and the exception itself
            // is kept as the cause.
            throw new IOException("Could not send the bug report: " + e.getMessage(), e);
        }
    }
}
