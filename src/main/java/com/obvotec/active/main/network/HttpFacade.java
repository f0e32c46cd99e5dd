/*
 * Delegates to one HttpClient created with the same context, so all calls through one facade share
 * that client's per-request state.
 */
package com.obvotec.active.main.network;

import android.content.Context;

import java.io.File;

public class HttpFacade {
	private HttpClient client;
	private Context context;
	
	public HttpFacade(Context context) {
		this.context = context;
		client = new HttpClient(context);
	}
	
	public String post(String url, String requestStr) {
		return client.post(url, requestStr);
	}
	
	public boolean download(String url, File destfile) {
		// Passes an empty string as data.
		return client.download(url, "", destfile);
	}
	
}
