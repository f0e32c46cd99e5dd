/*
 * Creates plain UrlConnectionSource instances, treats a missing context as offline and otherwise
 * asks NetworkUtils.
 */
package app.callback3;

import android.content.Context;

import utils.NetworkUtils;

public class UrlConnectionSourceFactory implements SourceFactory {

	private Context	context;

	public UrlConnectionSourceFactory(final Context context) {
		this.context = context;
	}

	@Override
	public boolean isOffline() {
		if (context == null) {
			return true;
		}
		return NetworkUtils.isOffline(context);
	}

	@Override
	public UrlConnectionSource createSource() {

		return new UrlConnectionSource();
	}

}
