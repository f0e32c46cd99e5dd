/*
 * Stand-in plumbing, not the app's own code: points the app's server hosts (every host name that
 * ends in ".example", e.g. https://service.example/api/tips/tips.json) at the local AppServer named
 * by the system property "app.server" (e.g. http://127.0.0.1:8080). The host names in the code
 * stay; the request goes to <app.server>/<host><path>. Without the property nothing changes.
 * install() redirects every java.net.URL connection of the process; interceptor() does the same
 * for an OkHttp client that adds it.
 */
package appserver;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

public final class ServerRedirect {
    public static final String PROPERTY = "app.server";
    private static boolean installed;

    private ServerRedirect() {
    }

    /** The URL that a request for url goes to: url itself unless its host ends in ".example". */
    public static String rewrite(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        int end = start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start + 3, end);
        int colon = host.indexOf(':');
        String name = colon < 0 ? host : host.substring(0, colon);
        if (!name.endsWith(".example")) {
            return url;
        }
        String rest = url.substring(end);
        return (server.endsWith("/") ? server : server + "/") + name + (rest.startsWith("/") ? rest : "/" + rest);
    }

    /** OkHttp interceptor that sends a request for a ".example" host to the local server. */
    public static Interceptor interceptor() {
        return chain -> {
            Request request = chain.request();
            String from = request.url().toString();
            String to = rewrite(from);
            if (!to.equals(from)) {
                request = request.newBuilder().url(HttpUrl.get(to)).build();
            }
            return chain.proceed(request);
        };
    }

    /**
     * Redirects the java.net.URL connections (HttpURLConnection) of this process. The JVM takes one
     * handler factory only: a second call, from here or from another class loader, does nothing.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            // URLs made before the factory keep the JDK's own handlers, which the redirect hands on to.
            final URL http = new URL("http://localhost/");
            final URL https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> {
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    return null;
                }
                final URL base = "http".equals(protocol) ? http : https;
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        String to = rewrite(u.toExternalForm());
                        URL target = new URL(to.startsWith("https:") ? https : http, to);
                        return target.openConnection();
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                        String to = rewrite(u.toExternalForm());
                        return new URL(to.startsWith("https:") ? https : http, to).openConnection(proxy);
                    }

                    @Override
                    protected int getDefaultPort() {
                        return base.getDefaultPort();
                    }
                };
            });
        } catch (Error | IOException alreadySet) {
            // another class loader of this JVM installed it first; it reads the same property
        }
    }
}
