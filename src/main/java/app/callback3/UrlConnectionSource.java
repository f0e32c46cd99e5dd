/*
 * Implements HttpSource over a HttpURLConnection created in open. Every other method works on that
 * connection and does nothing or returns null while it is absent. The status code is cached after
 * its first non-zero read, and disconnect marks the source cancelled.
 */
package app.callback3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;

public class UrlConnectionSource extends HttpSource {

	private HttpURLConnection	connection;
	private int					responseCode;
	private boolean				disconnected;

	@Override
	public void disconnect() {
		// Only an opened connection is marked disconnected, so isCancelled stays false when open
		// failed.
		if (connection != null) {
			connection.disconnect();
			disconnected = true;
		}
	}

	@Override
	public String getContentType() {
		if (connection != null) {
			return connection.getContentType();
		}
		return null;
	}

	@Override
	public String getHeaderField(String name) {
		if (connection != null) {
			return connection.getHeaderField(name);
		}
		return null;
	}

	@Override
	public InputStream getInputStream() {
		// Checked I/O errors from the connection are rethrown unchecked, so callers see them
		// despite the signature.
		try {
			if (connection != null) {
				return connection.getInputStream();
			}
			return null;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	@Override
	public int getResponseCode() {
		// Zero means not yet read; reading it sends the request if that has not happened yet.
		if (responseCode != 0) {
			return responseCode;
		}
		try {
			if (connection != null) {
				responseCode = connection.getResponseCode();
			}
			return responseCode;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	@Override
	public String getUrl() {
		return connection == null ? "" : connection.getURL().toString();
	}

	@Override
	public boolean isCancelled() {
		return disconnected;
	}

	@Override
	public void open(String url, boolean bTimeLimit) {
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
		if (connection != null) {
			connection.setConnectTimeout(timeoutMillis);
		}
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		if (connection != null) {
			connection.setReadTimeout(timeoutMillis);
		}
	}

	@Override
	public void setRequestHeader(String name, String value) {
		if (connection != null) {
			connection.setRequestProperty(name, value);
		}
	}

	@Override
	public List<InetAddress> getIpAddresses() {
		return null;
	}

	@Override
	public Object getTag() {
		return null;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
