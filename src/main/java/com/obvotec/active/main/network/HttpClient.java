/*
 * Sends HTTP requests over HttpURLConnection, either a GET whose body is saved to a file or a POST
 * whose response comes back as text. Each public call first stores the method and URL with
 * configure. A private helper then opens the connection through openConnection, which uses the
 * system proxy properties when not on Wi-Fi, and records in the gzipped field whether the response
 * is gzip-encoded. readString later reads that flag. The connection and flag are per-request
 * fields, so one instance handles one request at a time.
 */
package com.obvotec.active.main.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;

public class HttpClient {
	private Context context;
	private String method;
	private String url;
	private HttpURLConnection connection;
	private boolean gzipped;

	public HttpClient(Context context) {
		this.context = context;
	}

	/**
	 * Opens a connection from the stored url and method, sets gzipped from the Content-Encoding
	 * header, and returns the body stream; returns null if the connection cannot be built or an
	 * IOException occurs.
	 */
	private InputStream openResponseStream() {
		connection = openConnection();
		if (connection == null) {
			return null;
		}

		try {
			if (null != connection) {
				String contentEncoding = connection.getContentEncoding();
				if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding)) {
					gzipped = true;
				} else {
					gzipped = false;
				}
				return connection.getInputStream();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * A null body takes the same path as openResponseStream; otherwise the string's bytes, in the
	 * platform default charset, are written and the stream closed before the response is read. Any
	 * exception gives null.
	 */
	private InputStream writeBodyAndGetStream(final String requestStr) {
		connection = openConnection();
		if (connection == null) {
			return null;
		}

		try {
			if (requestStr == null) {
				String contentEncoding = connection.getContentEncoding();
				if (contentEncoding != null && (contentEncoding.equalsIgnoreCase(("gzip")))) {
					gzipped = true;
				} else {
					gzipped = false;
				}
				return connection.getInputStream();
			}
			BufferedOutputStream os = new BufferedOutputStream(connection.getOutputStream());
			os.write(requestStr.getBytes());
			os.flush();
			os.close();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && (contentEncoding.equalsIgnoreCase(("gzip")))) {
				gzipped = true;
			} else {
				gzipped = false;
			}
			return connection.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true only when the active network reports TYPE_WIFI; with no active network it
	 * returns false.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager;
		NetworkInfo info;
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return false;
		} else {
			if (ConnectivityManager.TYPE_WIFI == info.getType())
				return true;
			return false;
		}
	}

	/**
	 * Copies the stream to path in 1024-byte chunks. A null stream returns false without touching
	 * the file; a failure after the file was opened closes it and deletes the partial file.
	 */
	private boolean saveToFile(InputStream is, File path) {
		if (is == null)
			return false;

		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(path));
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
				os.flush();
			}

			os.flush();
			os.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (os != null) {
				try {
					os.close();
				} catch (IOException ignored) {
				}
				path.delete();
			}
		}
		return false;
	}

	/**
	 * Buffers the whole stream in memory; any exception, including one from a null stream, gives
	 * null.
	 */
	private byte[] readBytes(InputStream is) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = is.read(buffer)) != -1)
				os.write(buffer, 0, count);

			byte[] bytes = os.toByteArray();
			os.close();
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String readString(InputStream is) {
		if (is == null)
			return null;

		try {
			byte[] bytes = readBytes(is);
			if (bytes == null)
				return null;

			// The flag must come from the same connection the stream was opened on, so
			// decompression matches this response's encoding.
			if (gzipped) {
				bytes = GzipUtils.decompress(bytes);
			}

			if (bytes == null)
				return null;

			// Decoded with the platform default charset.
			return new String(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the url and method fields, so configure must run first; a malformed URL or failed
	 * setup returns null.
	 */
	private HttpURLConnection openConnection() {

		try {
			URL urlconn = new URL(url);
			boolean netfailed = false;
			HttpURLConnection conn = null;
			try {
				String proxyHost = null;
				int port = -1;
				// Off Wi-Fi the proxy comes from the http.proxyHost and http.proxyPort system
				// properties; an empty or unparsable port leaves -1.
				if (!isWifiConnected(context)) {
					proxyHost = System.getProperties().getProperty("http.proxyHost");
					String portStr = System.getProperties().getProperty("http.proxyPort");
					if (!TextUtils.isEmpty(portStr)) // 端口号
					{
						try {
							port = Integer.parseInt(portStr);
						} catch (Exception ex) {
							port = -1;
						}
					}
				} else {
					proxyHost = null;
					port = 80;
				}
				// A proxy is used only when a host is set and the port is positive, e.g. host set
				// with port "8080" gives a proxy on 8080, but port -1 connects directly.
				if (proxyHost != null && port > 0) {
					conn = (HttpURLConnection) urlconn.openConnection();
					InetSocketAddress address = InetSocketAddress.createUnresolved(proxyHost, port);
					Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
					conn = (HttpURLConnection) urlconn.openConnection(proxy);
				} else {
					conn = (HttpURLConnection) urlconn.openConnection();
				}

			} catch (Exception e) {
				e.printStackTrace();
				
				netfailed = true;
			}

			// Any failure while choosing a proxy falls back to a plain direct connection.
			if (netfailed) {
				conn = (HttpURLConnection) urlconn.openConnection();
			}

			conn.setRequestMethod(method);
			// 读数据
			conn.setDoInput(true);
			// 如果是POST，则是发送数据给WEB服务器
			if ("POST".equals(method))
				conn.setDoOutput(true);

			// 30 seconds for both connecting and reading.
			final int downloadTimeout = 30000;
			conn.setConnectTimeout(downloadTimeout);
			conn.setReadTimeout(downloadTimeout);

			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

			// gzip压缩
			conn.setRequestProperty("Accept-Encoding", "gzip");
			return conn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites the previous request's settings; openConnection reads these fields.
	 */
	public void configure(String method, String url) {
		this.method = method;
		this.url = url;
	}

	/**
	 * An empty or null url returns false without any request. The finally block closes the stream
	 * and disconnects, clearing connection for the next call.
	 */
	public boolean download(final String url, String data, File destfile) {
		if (TextUtils.isEmpty(url))
			return false;

		InputStream input = null;
		try {
			configure("GET", url);
			input = openResponseStream();
			return saveToFile(input, destfile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				if (input != null)
					input.close();

				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure while closing makes the method return false even if the file was
				// saved.
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns the decoded response text, or null if the connection, write or read fails; the
	 * finally block always releases the connection.
	 */
	public String post(final String url, String requestStr) {
		InputStream input = null;
		try {
			configure("POST", url);
			input = writeBodyAndGetStream(requestStr);
			if (input != null) {
				return readString(input);
			}
		} finally {

			try {
				if (input != null)
					input.close();

				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
