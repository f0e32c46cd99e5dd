/*
 * Runs one HTTP request per instance through a single OkHttp client that all instances share, and
 * rebuilds that client when the static timeouts change. open loads the URL into a request builder,
 * and setRequestHeader and replaceHostWithIp adjust it. The request runs lazily on the first
 * getResponseCode or getInputStream, and later calls reuse the stored response. The class also
 * serves as the client's DNS resolver and logs call events when ChaosLog is enabled. disconnect
 * cancels the call, closes the response and marks the source cancelled.
 */
package app.callback3;

import android.text.TextUtils;
import android.util.Log;

import com.danikula.videocache.ProxyCacheException;
import com.renvozo.library.dns.FastDns;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import util.ChaosLog;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpSource extends HttpSource implements Dns {

	/**
	 * The timeouts are static, so a setter called on any instance affects the next client that any
	 * instance builds; the last* copies record the values the current client was built with.
	 */
	private static volatile long						connectTimeout		= 3000;
	private static volatile long						readTimeout			= 5000;
	private static volatile long						lastConnectTimeout	= connectTimeout;
	private static volatile long						lastReadTimeout		= readTimeout;

	/**
	 * One listener is shared by every client built here.
	 */
	private static LoggingEventListener	eventListener		= new LoggingEventListener();

	private static volatile OkHttpClient				client				= null;

	private volatile Call								call;
	private volatile Request							request;
	private volatile Request.Builder					requestBuilder;
	/**
	 * Once set, response stays until disconnect, and while it is present executeRequest only
	 * refreshes responseCode and does not send again.
	 */
	private volatile Response							response;
	private volatile String								url;

	/**
	 * Names already applied to the builder: the first value given for a name wins and later ones
	 * are ignored.
	 */
	private final ConcurrentHashMap<String, String>		requestHeaders		= new ConcurrentHashMap<String, String>();

	private volatile boolean							cancelled;

	/**
	 * Zero means no status has been read yet; getResponseCode uses this to decide whether to
	 * execute the request.
	 */
	private int responseCode;

	private final Dns dns;

	OkHttpSource(Dns dns) {
		this.dns = dns;
		requestBuilder = new Request.Builder();
	}

	/**
	 * Each override calls super first and then logs only when ChaosLog is enabled; logging errors
	 * are caught so they cannot disturb the call.
	 */
	private static class LoggingEventListener extends EventListener {
		@Override
		public void callFailed(final Call call, final IOException ioe) {
			super.callFailed(call, ioe);
			if (ChaosLog.isEnabled()) {
				try {
					Log.w("ChaosDispatch", "callFailed " + ioe.getMessage());
					ioe.printStackTrace();
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void callStart(final Call call) {
			super.callStart(call);
			if (ChaosLog.isEnabled()) {
				try {
					Log.d("ChaosDispatch", "callStart " + call.request().url());
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
			super.connectEnd(call, inetSocketAddress, proxy, protocol);
			if (ChaosLog.isEnabled()) {
				try {
					Log.i("ChaosDispatch", "connectEnd " + call.request().url());
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
			super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
			if (ChaosLog.isEnabled()) {
				try {
					Log.w("ChaosDispatch", "connectFailed " + call.request().url());
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
			super.connectStart(call, inetSocketAddress, proxy);
			if (ChaosLog.isEnabled()) {
				try {
					ChaosLog.log("connectStart " + call.request().url());
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void connectionReleased(Call call, Connection connection) {
			super.connectionReleased(call, connection);
			if (ChaosLog.isEnabled()) {
				try {
					Log.d("ChaosDispatch", "connectionReleased " + call.request().url());
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
			super.dnsEnd(call, domainName, inetAddressList);
			if (ChaosLog.isEnabled()) {
				try {
					Log.d("ChaosDispatch", "dnsEnd domainName:" + domainName + " url:" + call.request().url());
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void dnsStart(Call call, String domainName) {
			super.dnsStart(call, domainName);
			if (ChaosLog.isEnabled()) {
				try {
					Log.d("ChaosDispatch", "dnsStart domainName:" + domainName + " url:" + call.request().url());
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void secureConnectEnd(Call call, Handshake handshake) {
			super.secureConnectEnd(call, handshake);
			if (ChaosLog.isEnabled()) {
				try {
					Log.d("ChaosDispatch", "secureConnectEnd " + call.request().url() + " " + handshake.tlsVersion());
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void secureConnectStart(Call call) {
			super.secureConnectStart(call);
			if (ChaosLog.isEnabled()) {
				try {
					Log.d("ChaosDispatch", "secureConnectStart " + call.request().url());
				} catch (Throwable exception) {}
			}
		}

		@Override
		public void callEnd(Call call) {
			super.callEnd(call);
			if (ChaosLog.isEnabled()) {
				try {
					Log.d("ChaosDispatch", "callEnd " + call.request().url());
				} catch (Throwable exception) {}
			}
		}
	}

	/**
	 * Reuses the static client unless it is missing or a timeout changed since it was built.
	 * Example: after setReadTimeout(8000), readTimeout 8000 differs from lastReadTimeout 5000, so
	 * both last* values are updated and a client with 8000 ms read and write timeouts replaces the
	 * old one. The null check is repeated inside the lock so two threads that both saw null do not
	 * both build.
	 */
	private OkHttpClient buildClient() {
		boolean newClient = false;
		if (lastConnectTimeout != connectTimeout || lastReadTimeout != readTimeout) {
			lastConnectTimeout = connectTimeout;
			lastReadTimeout = readTimeout;
			newClient = true;
		}

		if (client == null || newClient) {
			synchronized (OkHttpClient.class) {
				if (client == null || newClient) {
					// Redirects are not followed, so a 3xx comes back as the response code; only
					// HTTP/1.1 is offered, and the first instance to build the client becomes the
					// resolver for all of them.
					client = new OkHttpClient.Builder()
						.followRedirects(false)
						.dns(this)
						.eventListener(eventListener)
						.followSslRedirects(false)
						.protocols(Collections.singletonList(Protocol.HTTP_1_1))
						.readTimeout(readTimeout, TimeUnit.MILLISECONDS)
						.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
						.writeTimeout(readTimeout, TimeUnit.MILLISECONDS)
						.retryOnConnectionFailure(true)
						.addInterceptor(appserver.ServerRedirect.interceptor())
						.build();

					if (ChaosLog.isEnabled()) {
						try {
							Log.d("ChaosDispatch", "Create OKHttp Instance with IOTimeout:" + readTimeout + ",ConnTimeOut:" + connectTimeout);
						} catch (Throwable exception) {}
					}
				}
			}
		}
		return client;
	}

	/**
	 * The builder is copied into request here, so a URL or header set after the first execution
	 * does not reach the sent request. An IOException escapes unchecked through sneakyThrow and
	 * leaves response null.
	 */
	private void executeRequest() {
		synchronized (this) {
			if (response != null) {
				responseCode = response.code();
				return;
			}
			request = requestBuilder.build();
			call = buildClient().newCall(request);
			try {
				response = call.execute();
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
			if (response != null) {
				responseCode = response.code();
			}
		}
	}

	@Override
	public List<InetAddress> lookup(String s) throws UnknownHostException {
		List<InetAddress> list;
		if (!com.danikula.videocache.lib3.a_2.a) {
			list = Dns.SYSTEM.lookup(s);
		} else {
			list = FastDns.getInstance().lookupDirect(s);
		}
		return list;
	}

	@Override
	public void disconnect() {
		// Errors from cancel or close are ignored. The finally block always clears the request
		// state, sets cancelled and zeroes responseCode, so a later getResponseCode would send a
		// fresh request built from the builder.
		synchronized (this) {
			try {
				if (call != null) {
					call.cancel();
				}
				if (response != null) {
					response.close();
				}
			} catch (Throwable t) {
			} finally {
				response = null;
				request = null;
				call = null;
				cancelled = true;
				responseCode = 0;
			}
		}
	}

	@Override
	public String getContentType() {
		return getHeaderField("Content-Type");
	}

	@Override
	public String getHeaderField(String name) {
		// Response headers win. request is non-null without a response only when an execution was
		// attempted and threw. Otherwise the result is null.
		synchronized (this) {
			if (response != null) {
				return response.header(name);
			}
			if (request != null) {
				return request.header(name);
			}
			return null;
		}
	}

	@Override
	public List<InetAddress> getIpAddresses() {
		// Always resolves the host through the system resolver, whatever a_2.a is; a URI parse
		// error or lookup failure returns null.
		if (!TextUtils.isEmpty(url)) {
			try {
				URI uri = new URI(url);
				String host = uri.getHost();
				if (host != null) {
					return Dns.SYSTEM.lookup(host);
				}
			} catch (Throwable t) {}
		}
		return null;
	}

	@Override
	public InputStream getInputStream() {
		// Executes first if needed and returns null when there is no response or no body; the
		// stream belongs to the response, so disconnect closes it.
		synchronized (this) {
			executeRequest();
			if (response != null) {
				ResponseBody body = response.body();
				if (body != null) {
					InputStream inputStream = body.byteStream();
					if (inputStream != null) {
						return inputStream;
					}
				}
			}
			return null;
		}
	}

	@Override
	public int getResponseCode() {
		// A cached non-zero code is returned without touching the network.
		if (responseCode != 0) {
			return responseCode;
		}
		executeRequest();
		return responseCode;
	}

	@Override
	public Object getTag() {
		synchronized (this) {
			if (response != null) {
				return response.request().tag();
			}
			return null;
		}
	}

	@Override
	public String getUrl() {
		return url == null ? "" : url;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void open(String newUrl, boolean bTimeLimit) {
		url = null;
		if (!(TextUtils.isEmpty(newUrl) || !newUrl.startsWith("http://") && !newUrl.startsWith("https://"))) {
			this.url = newUrl;
			if (bTimeLimit) {
				requestBuilder.get().url(newUrl);
			} else {
				requestBuilder.url(newUrl);
			}
		} else {
			throw sneakyThrow(new ProxyCacheException("url[" + newUrl + "] not contains http or https "));
		}
	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
		// A non-positive value falls back to 3000 ms; the change is global and takes effect at the
		// next buildClient.
		if (timeoutMillis <= 0) {
			OkHttpSource.connectTimeout = 3000;
		} else {
			OkHttpSource.connectTimeout = timeoutMillis;
		}
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		// A non-positive value falls back to 5000 ms, and the value is also used as the write
		// timeout.
		if (timeoutMillis <= 0) {
			OkHttpSource.readTimeout = 5000;
		} else {
			OkHttpSource.readTimeout = timeoutMillis;
		}
	}

	@Override
	public void setRequestHeader(String name, String value) {
		// Null names or values are ignored; removeHeader before addHeader keeps a single value per
		// name in the builder.
		if (name != null && value != null) {
			synchronized (this) {
				if (requestHeaders.containsKey(name)) {
					return;
				}
				requestHeaders.put(name, value);
				requestBuilder.removeHeader(name);
				requestBuilder.addHeader(name, value);
			}
		}
	}

	public void replaceHostWithIp() {
		// Acts only when a_2.a is set and a URL has been opened, and it must run before execution
		// because executeRequest snapshots the builder. When FastDns.pairWithFlag returns a true
		// flag and a different URL, the builder targets that URL and keeps the original host in
		// the Host header. url is updated so getUrl reports the rewritten form. Failures are
		// printed and swallowed.
		if (!com.danikula.videocache.lib3.a_2.a || TextUtils.isEmpty(url) || requestBuilder == null) {
			return;
		}
		try {
			URI uri = new URI(url);
			String host = uri.getHost();
			if (host != null && host.length() > 0) {
				Pair<String, Boolean> urlPair = FastDns.getInstance().pairWithFlag(url);
				String newUrl = urlPair.getFirst();
				if (urlPair.getSecond() && !url.equals(newUrl)) {
					requestBuilder.url(newUrl);
					if (ChaosLog.isEnabled()) {
						ChaosLog.log("replaceHostToIP new url:" + newUrl + ", host:" + host);
					}
					requestBuilder.header("Host", host);
					url = newUrl;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
