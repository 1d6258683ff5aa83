package com.nortetix.bugreport;

import com.nortetix.deployment.DeploymentInfo;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Servlet that receives and emails bug reports */
public class BugReportServlet extends HttpServlet {
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        BugReportSender sender = new BugReportSender(DeploymentInfo.getApplicationInstance(),
                request.getParameter("name"),
                request.getParameter("email"),
                request.getParameter("error"),
                request.getParameter("description")
        );

        List<String> toAddress = new LinkedList<String>();
        toAddress.add(getBugReportAddress());
        // The submitter's own address is added as a recipient only for the two listed domains or
        // their subdomains. Anyone else's report goes to the bug report address alone.
        if (isInDomain(request.getParameter("email"), "alpha-corp.example") || isInDomain(request.getParameter("email"), "beta-corp.example")) {
            toAddress.add(request.getParameter("email"));
        }
        sender.setToAddress(toAddress);

        sender.send();

        StringBuilder html = new StringBuilder();
        html.append("<html><head><title>Your bug report has been sent</title></head><body>Your bug report "
                + "has been emailed to " + getBugReportAddress() + ". We will respond to your report as soon as we are able.</body></html>");

        response.setContentType("text/html");

        response.getWriter().write(html.toString());
    }

    /** Whether the address belongs to the given mail domain or one of its subdomains. */
    private static boolean isInDomain(String email, String domain) {
        // lastIndexOf means the host is whatever follows the final '@'. An address with no '@', or
        // none at all, is never in any domain.
        int at = email == null ? -1 : email.lastIndexOf('@');
        if (at < 0) {
            return false;
        }
        String host = email.substring(at + 1);
        // The leading dot requires a whole-label match. For domain d.example, "d.example" and
        // "x.d.example" match, but "xd.example" does not.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /** Return the address bugs should be emailed to. */
    protected String getBugReportAddress() {
        // Subclasses may override this to send reports elsewhere. The confirmation page shows the
        // same value.
        return "plugins@beta-corp.example";
    }

    /** Handles GET requests the same way as POST requests. */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
}
