// Stand-in for the licence library's License (com.nortetix.license.client): only the demo licence exists
package com.nortetix.license.client;

public final class License {
    static final License DEMO = new License();

    private License() {
    }

    public byte getVariant() {
        return 0;
    }

    public Number getOrderID() {
        return null;
    }
}
