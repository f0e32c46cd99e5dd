/*
 * Persists key/value bindings with timestamps as a JSON array of strings under one preferences
 * key, and prunes entries that are 14 days old or more. saveBinding appends after dropping expired
 * entries; collectBindings reads, prunes and reports the newest key; syncBindings either clears
 * storage or collapses it to that newest binding. Every entry point returns early, or returns
 * null, when the config or its context is missing, because getPreferences then yields null.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.metadata.BeautifyConfig;
import app.metadata.BeautifyManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 本地绑定信息存储
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class BindStore {

	/**
	 * 固定的 Key
	 */
	private static final String PREF_KEY = "bind";

	/**
	 * 将当前的绑定信息缓存到本地，key 为字符串格式。
	 * @param key 绑定的 KEY
	 * @param value 绑定的值
	 * @param time 绑定的时间戳
	 */
	public static void saveBinding(final String key, final String value, final long time) {
		// Without preferences nothing is saved and the call returns silently.
		final SharedPreferences sp = getPreferences();
		if (sp == null)
			return;

		// loadBindings returns null for absent, empty or unparsable data, so storage starts fresh
		// in all three cases.
		JSONArray previousBindings = loadBindings();
		JSONArray current;
		if (previousBindings == null) {
			current = new JSONArray();
		} else {
			ArrayList<BindEntry> entries = BindEntry.parseAll(previousBindings);
			current = new JSONArray();
			long now = System.currentTimeMillis();
			for (BindEntry entry : entries) {
				// Expired entries are dropped here, so each save also prunes storage.
				if (!entry.isExpired(now)) {
					current.put(entry.serialize());
				}
			}
		}
		// The new entry is appended even if its key already exists; duplicates stay until they
		// expire, and collectBindings keeps the one later in the array, since it puts entries into
		// the map in array order.
		current.put(new BindEntry(key, value, time).serialize());
		sp.edit().putString(PREF_KEY, current.toString()).apply();
	}

	/**
	 * 将当前缓存起来的绑定信息格式化之后返回。
	 * @return 返回当前保存的绑定信息。
	 */
	public static BindResult collectBindings() {
		SharedPreferences sp;
		// parseAll returns null only when nothing is stored, and then this method returns null; an
		// array with no valid entries yields an empty result instead.
		ArrayList<BindEntry> entries = BindEntry.parseAll(loadBindings());
		if (entries == null)
			return null;

		long now = System.currentTimeMillis();
		JSONArray current = new JSONArray();
		Map<String, String> bindings = new HashMap<>();
		String latestEntry = null;
		long latestTime = 0;
		boolean expired = false;
		for (BindEntry entry : entries) {
			if (!entry.isExpired(now)) {
				current.put(entry.serialize());
				bindings.put(entry.key, entry.value);
				// With <= an entry with an equal timestamp that comes later wins, and since
				// latestTime starts at 0, an entry with timestamp 0 still sets latestEntry.
				if (latestTime <= entry.timestamp) {
					latestEntry = entry.key;
					latestTime = entry.timestamp;
				}
			} else {
				// Marks that a rewrite is needed; when nothing has expired, storage is left
				// untouched.
				expired = true;
			}
		}

		// 存在过期数据时，仅将未过期的绑定重新写入缓存中
		if (expired && (sp = getPreferences()) != null)
			sp.edit().putString(PREF_KEY, current.toString()).apply();
		// latestEntry is null when no entry survives, which BindResult.isEmpty treats as empty.
		return new BindResult(bindings, latestEntry, latestTime);
	}

	/**
	 * 获取存储绑定信息的 SharedPreferences
	 */
	private static SharedPreferences getPreferences() {
		BeautifyConfig config = BeautifyManager.getInstance().getConfig();
		if (config == null)
			return null;

		Context context = config.getContext();
		return context == null ? null : context.getSharedPreferences("CloudBeautify", Context.MODE_PRIVATE);
	}

	/**
	 * 获取本地缓存的绑定信息
	 */
	public static JSONArray loadBindings() {
		String values;
		SharedPreferences sp = getPreferences();
		if (sp == null)
			return null;

		if ((values = sp.getString(PREF_KEY, "")).equals(""))
			return null;

		try {
			return new JSONArray(values);
		} catch (JSONException e) {
			// Corrupt data is removed so later reads do not fail on it again.
			sp.edit().remove(PREF_KEY).apply();
			return null;
		}
	}

	// 如果当前同步开关关闭，则清理掉本地 sp 中的绑定信息。
	public static void syncBindings(boolean switchOn) {
		SharedPreferences sp;
		if ((sp = getPreferences()) == null)
			return;

		if (!switchOn) {
			sp.edit().remove(PREF_KEY).apply();
		} else {
			// 开关开启时，清空之前的绑定信息，将最新的绑定信息写入 SP 文件中
			BindResult result = collectBindings();
			// Removal follows collectBindings, which has already read the entries; only the newest
			// binding is then written back, so all older keys are dropped.
			sp.edit().remove(PREF_KEY).apply();
			if (result != null && !result.isEmpty()) {
				saveBinding(result.latestKey, result.bindings.get(result.latestKey), result.latestTime);
			}
		}
	}

	public static class BindResult {

		public String latestKey;
		public long latestTime;

		public Map<String, String> bindings;

		BindResult(Map<String, String> bindings, String latestKey, long latestTime) {
			this.bindings = bindings;
			this.latestKey = latestKey;
			this.latestTime = latestTime;
		}

		/**
		 * 根据存储的绑定信息，将其序列化之后返回。
		 */
		public String toJson() {
			// Builds key:"value" pairs joined by commas, e.g. bindings {k=v} give {k:"v"}; the
			// pair order follows HashMap iteration.
			StringBuilder builder = new StringBuilder();
			if (bindings == null || bindings.size() == 0) {
				return "{}";
			}
			builder.append("{");
			Iterator<Map.Entry<String, String>> iterator = bindings.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				builder.append(entry.getKey());
				builder.append(':');
				builder.append('"');
				builder.append(entry.getValue());
				builder.append('"');
				if (iterator.hasNext()) {
					builder.append(',');
				}
			}
			builder.append("}");
			return builder.toString();
		}

		public boolean isEmpty() {
			return (bindings == null || bindings.size() == 0 || TextUtils.isEmpty(latestKey));
		}
	}

	static class BindEntry {

		String key, value;
		long timestamp;

		static ArrayList<BindEntry> parseAll(JSONArray array) {
            if (array == null)
                return null;

			ArrayList<BindEntry> entries = new ArrayList<>();
			// Elements that get() rejects or that parseOne cannot parse are skipped, so one bad
			// entry does not drop the rest.
			for (int i = 0; i < array.length(); i++) {
				try {
					BindEntry entry;
					if ((entry = parseOne((String)array.get(i))) != null)
						entries.add(entry);
				} catch (JSONException ignore) {
				}
			}
			return entries;
		}

		static BindEntry parseOne(String string) {
			long timestamp;
			if (TextUtils.isEmpty(string))
				return null;

			// Example: "k_CB_v_CB_5" gives key k, value v, timestamp 5; fewer than three parts or
			// a non-numeric third part return null, and a key or value containing _CB_ shifts the
			// parts, so that entry is misread or dropped.
			String[] parts = string.split("_CB_");
			try {
				timestamp = Long.parseLong(parts[2]);
			} catch (IndexOutOfBoundsException | NumberFormatException e) {
				return null;
			}
			return new BindEntry(parts[0], parts[1], timestamp);
		}

        /**
         * 序列化成字符串
         * @return {key}_CB_{value}_CB_{time}
         */
		String serialize() {
			return key + "_CB_" + value + "_CB_" + timestamp;
		}

		BindEntry(String key, String value, long timestamp) {
			this.key = key;
			this.value = value;
			this.timestamp = timestamp;
		}

		/**
		 * The limit is 14*24*60*60*1000 = 1,209,600,000 ms, which fits in an int; because of >=,
		 * an entry exactly 14 days old already counts as expired.
		 */
		boolean isExpired(long now) {
		    // 当前时间戳与这条数据的时间戳相隔是否达到 14 天。
			return now - timestamp >= 14 * 24 * 60 * 60 * 1000;
		}
	}
}
