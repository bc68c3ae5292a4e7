/*
 * Stand-in network for tests and the start command: sends the outside hosts the app names
 * (the shop, its images, sign-in, maps, the payment gateway) to the local ShopServer, inside this
 * JVM, so that no run leaves the machine and the app's code keeps its own addresses.
 */
package shopstub;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

public final class HostRouting {

    static final String PORT_PROPERTY = "shopstub.port";
    static final List<String> ROUTED_HOSTS = Arrays.asList("shop.example", "www.linkedin.com", "api.linkedin.com",
            "maps.googleapis.com", "maps.google.com", "secure.ccavenue.com", "test.ccavenue.com");

    private HostRouting() {
    }

    /** Installs the routing once per JVM; later calls (also from other class loaders) find it in place. */
    static synchronized void install() {
        if (System.getProperty("shopstub.routing") != null) {
            return;
        }
        final URL plain;
        try {
            plain = new URL("http://127.0.0.1/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) && !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        String host = u.getHost();
                        if (ROUTED_HOSTS.contains(host)) {
                            return new URL(plain, "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/" + host + u.getFile()).openConnection();
                        }
                        if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
                            return new URL(plain, u.toString()).openConnection();
                        }
                        throw new IOException("no route to " + host + " in the stand-in network");
                    }
                });
        System.setProperty("shopstub.routing", "installed");
    }
}
