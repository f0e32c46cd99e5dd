/*
 * Static entry points that reduce their arguments to an event name and an optional map, log them
 * as "name [k=v, ...]", and then report the name. Every overload funnels into the (name, map,
 * type) form.
 */
package com.renvozo.analyticswrapper;

import android.text.TextUtils;

import com.renvozo.library.analytics.EventType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import analytics.AnalyticsUtil;
import com.renvozo.pug.core.PugLog;

public class EventReporter {

	private static void logEvent(String eventName, HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder(eventName);
		// A null or empty map logs the bare name; otherwise the closing bracket is added after the
		// last entry.
		if (params != null && !params.isEmpty()) {
			sb.append(" [");
			for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> item = it.next();
				sb.append(item.getKey());
				sb.append('=');
				sb.append(item.getValue());
				if (it.hasNext()) {
					sb.append(", ");
				} else {
					sb.append(']');
				}
			}
		}
		PugLog.recordLevel2("AnalyticsWrapper", sb.toString());
	}

	public static void onEvent(String eventName) {
		onEvent(eventName, null, null, null);
	}

	public static void onEvent(String eventName, EventType eventType) {
		onEvent(eventName, null, eventType);
	}

	public static void onEvent(String eventName, String key, String value) {
		onEvent(eventName, key, value, null);
	}

	public static void onEvent(String eventName, String key, String value, EventType eventType) {
		if (eventName == null) {
			return;
		}
		HashMap<String, String> params = null;
		// A pair with a null key or value is dropped, leaving params null.
		if (key != null && value != null) {
			params = new HashMap<>(2);
			params.put(key, value);
		}
		onEvent(eventName, params, eventType);
	}

	public static void onEvent(String eventName, HashMap<String, String> params) {
		onEvent(eventName, params, null);
	}

	public static void onEvent(String eventName, HashMap<String, String> params, EventType eventType) {
		if (TextUtils.isEmpty(eventName)) {
			return;
		}
		logEvent(eventName, params);
		// Only the event name is passed on here; params reach the log alone.
		AnalyticsUtil.reportHomeSave(eventName);
	}
}
