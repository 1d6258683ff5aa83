/*
 * Supplies the support address that the inherited bug-report servlet sends reports to.
 */
package com.nortetix.fmrpc;

import com.nortetix.bugreport.BugReportServlet;

public class BugReportServletSK extends BugReportServlet {

    @Override
    protected String getBugReportAddress() {
        return "support@vendor.example";
    }
}
