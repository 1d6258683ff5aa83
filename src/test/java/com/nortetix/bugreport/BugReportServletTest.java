/*
 * Posts a bug-report form to the deployed FMRPC web app and checks the mail that reaches an
 * in-process GreenMail SMTP server. The shared WebApps server is started once for the class and
 * stopped after all tests. Before each post, report points the mail system properties at
 * GreenMail's dynamic port, then returns the page text. The submitter gets a copy only when the
 * address is in one of two domains or their subdomains.
 */
package com.nortetix.bugreport;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nortetix.fmrpc.WebApps;
import com.nortetix.io.IOUtils;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class BugReportServletTest {
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());
    @TempDir
    static File dir;
    static WebApps apps;

    @BeforeAll
    static void start() throws Exception {
        apps = new WebApps(dir);
        apps.deploy("FMRPC", "/FMRPC");
    }

    @AfterAll
    static void stop() throws Exception {
        apps.server.stop();
    }

    static String report(String email) throws Exception {
        // Set on every call because the SMTP port is chosen at run time, and the properties must
        // be in place before the servlet sends.
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        System.setProperty("mail.from", "fmrpc@localhost");
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + apps.http.getLocalPort() + "/FMRPC/bugReport").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("name=Ann&email=" + email + "&error=NullPointerException&description=It+broke").getBytes(StandardCharsets.UTF_8));
        return IOUtils.inputStreamAsString(post.getInputStream());
    }

    @Test
    void reportIsMailed() throws Exception {
        assertTrue(report("ann@alpha-corp.example").contains("Your bug report has been emailed to support@vendor.example."));
        MimeMessage[] mails = smtp.getReceivedMessages();
        // GreenMail keeps one message per delivered recipient, so two means support plus the
        // submitter's copy.
        assertEquals(2, mails.length);
        assertEquals("Bug report: FMRPC 1.0", mails[0].getSubject());
        assertEquals("support@vendor.example, ann@alpha-corp.example", mails[0].getHeader("To", ","));
        // The body lines are joined with CRLF in the order product, name, email, error,
        // description.
        assertEquals("Product: FMRPC version 1.0 (build 1)\r\nName: Ann\r\nEmail: ann@alpha-corp.example\r\nError: NullPointerException\r\nDescription: It broke",
                GreenMailUtil.getBody(mails[0]));
    }

    @Test
    void copyToSubmitterOnlyForTheTwoDomains() throws Exception {
        report("ann@x.beta-corp.example");
        assertEquals("support@vendor.example, ann@x.beta-corp.example", smtp.getReceivedMessages()[0].getHeader("To", ","));
        // Clears the received mail so that the next count covers only the second report.
        smtp.reset();
        // A domain that only ends with the same letters, with no dot boundary before them, gets no
        // copy, so only the support address receives mail.
        report("ann@notbeta-corp.example");
        assertEquals(1, smtp.getReceivedMessages().length);
        assertEquals("support@vendor.example", smtp.getReceivedMessages()[0].getHeader("To", ","));
    }
}
