/*
 * Defines the contract shared by the HTTP sources: a caller opens a URL, sets headers and
 * timeouts, reads the status code, headers and body stream, and finally disconnects.
 */
package app.callback3;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

public abstract class HttpSource {

	public abstract void				open(String url, boolean bTimeLimit);

	public abstract void				setRequestHeader(String name, String value);

	public abstract void				setReadTimeout(int timeoutMillis);

	public abstract void				setConnectTimeout(int timeoutMillis);

	public abstract int					getResponseCode();

	public abstract InputStream			getInputStream();

	public abstract String				getHeaderField(String name);

	public abstract String				getContentType();

	public abstract void				disconnect();

	public abstract String				getUrl();

	public abstract List<InetAddress>	getIpAddresses();

	public abstract boolean				isCancelled();

	public abstract Object				getTag();

	/**
	 * Forwards each map entry to setRequestHeader and skips entries whose key is null; null values
	 * are passed on for the subclass to handle.
	 */
	public void setRequestHeaders(Map<String, String> requestHeaders) {
		for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
			if (entry.getKey() == null)
				continue;
			setRequestHeader(entry.getKey(), entry.getValue());
		}
	}
}
