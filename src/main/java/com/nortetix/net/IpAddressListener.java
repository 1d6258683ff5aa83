/*
 * Callback that receives the previous and the current address.
 */
package com.nortetix.net;

import java.net.InetAddress;

public interface IpAddressListener {
    void ipAddressChanged(InetAddress previousAddress, InetAddress currentAddress);
}
