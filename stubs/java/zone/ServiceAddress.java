/*
 * Stand-in for an upload host of the app's own copy of the Qiniu upload SDK (not to be had): the
 * host's URL and the IPs the SDK may try for it. The served Qiniu SDK resolves hosts itself, so
 * the IPs are kept only.
 */
package zone;

import java.net.URI;

public final class ServiceAddress {

    final String host;
    final String[] ips;

    public ServiceAddress(String url, String[] ips) {
        URI uri = URI.create(url);
        this.host = uri.getHost() != null ? (uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost()) : url;
        this.ips = ips;
    }
}
