/*
 * Creates OkHttpSource instances that carry the Dns given at construction, and asks NetworkUtils
 * whether the stored context is offline.
 */
package app.callback3;

import android.content.Context;

import utils.NetworkUtils;
import okhttp3.Dns;

public class OkHttpSourceFactory implements SourceFactory {

	private Context	context;
	private Dns dns;

	public OkHttpSourceFactory(final Context context, Dns dns) {
		this.context = context;
		this.dns = dns;
	}

	@Override
	public HttpSource createSource() {

		return new OkHttpSource(dns);
	}

	@Override
	public boolean isOffline() {
		return NetworkUtils.isOffline(context);
	}

}
