// Stand-in for the JDK's removed sun.net.spi.nameservice.dns.DNSNameService: a DNS-only lookup through JNDI's DNS provider.
package sun.net.spi.nameservice.dns;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Unlike the JDK class, this stub implements no NameService interface and has no reverse lookup
 * (getHostByAddr); it offers only the forward lookup below.
 */
public class DNSNameService {

    public InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        List<InetAddress> result = new ArrayList<InetAddress>();
        try {
            InitialDirContext context = new InitialDirContext(env);
            try {
                NamingEnumeration<? extends Attribute> attributes = context.getAttributes(host, new String[]{"A", "AAAA"}).getAll();
                while (attributes.hasMore()) {
                    NamingEnumeration<?> values = attributes.next().getAll();
                    while (values.hasMore()) {
                        result.add(InetAddress.getByName(values.next().toString()));
                    }
                }
            } finally {
                context.close();
            }
        } catch (NamingException e) {
            throw new UnknownHostException(host + ": " + e.getMessage());
        }
        if (result.isEmpty()) throw new UnknownHostException(host);
        return result.toArray(new InetAddress[0]);
    }
}
