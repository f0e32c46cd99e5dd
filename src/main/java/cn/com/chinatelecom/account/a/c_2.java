/*
 * Collects log lines given as JSON strings, merges them with pending entries fetched through b_2,
 * and posts the batch to a fixed collect URL. a(Context, List) reads the log level (0 all, -1
 * errors only, -2 off) and hands the merge-and-upload work to a_2.a as a Runnable. The merge in c
 * runs under the class lock, keeps at most 10 entries and resets the pending store once read. A
 * response with code 0 resets the store again; any other outcome writes the batch back through
 * b(Context, Queue, int).
 */
package cn.com.chinatelecom.account.a;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.Helper;

import java.net.URLEncoder;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class c_2 extends cn.com.chinatelecom.account.api.b.a_2 {

    private static final String b = "c";

    /**
     * Resets the pending entries by handing an empty string to b_2.a; the upload task calls this
     * after an answer with code 0.
     */
    static void a(Context context) {
        c(context);
    }

    /**
     * Passes the level to the c.c_2 helper under key_c_l_l_v, the same key b(Context) uses when
     * fetching it; failures are printed and ignored.
     */
    private static void a(Context context, int level) {
        try {
            cn.com.chinatelecom.account.api.c.c_2.a(context,
                    "key_c_l_l_v", level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 日志级别：0 全部，-1 仅错误，-2 关闭
    public static void a(Context context, String level) {
        // Any string other than ALL, ERROR or OFF keeps 0, so an unknown name selects full
        // logging; a null level throws NullPointerException from the switch.
        int value = 0;
        switch (level) {
            case "ALL":
                value = 0;
                break;
            case "ERROR":
                value = -1;
                break;
            case "OFF":
                value = -2;
                break;
        }
        a(context, value);
    }

    /**
     * Entry point for new log lines; at level -2 nothing is merged or uploaded and the lines are
     * dropped.
     */
    public static void a(Context context, List<String> logs) {
        int level = b(context);
        if (level == -2) return;
        b(context, logs, level);
    }

    private static int b(Context context) {
        int level = 0;
        // Any Throwable leaves the fallback 0, so a failing read means full logging.
        try {
            level = cn.com.chinatelecom.account.api.c.c_2.b(context,
                    "key_c_l_l_v", 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return level;
    }

    /**
     * Sends the prepared payload with the fixed collect URL through a_2.a and returns the answer,
     * which the upload task parses as JSON with a code field.
     */
    private static String b(Context context, String payload) {
        return a_2.a(context,
                "https://collect.ux.21cn.com/collect/custom/accountMsg", payload);
    }

    /**
     * Builds and sends the upload: each entry that parses as a JSON object joins one array, and
     * unparsable ones are skipped. With no valid entry it returns an empty string without sending,
     * which the caller treats like a failed upload.
     */
    private static String b(Context context, Queue<String> logs) {
        JSONArray jsonArray = new JSONArray();
        // json starts as the empty array text, so if Helper.guulam or the encoding throws, that
        // text is what gets sent.
        String json = jsonArray.toString();
        if (!logs.isEmpty()) {
            for (String log : logs) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(log);
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String content;
        if (jsonArray.length() > 0) {
            content = jsonArray.toString();
        } else {
            return "";
        }

        if (!TextUtils.isEmpty(content)) {
            try {
                // The array text goes through Helper.guulam and is then URL-encoded as UTF-8
                // before sending.
                json = URLEncoder.encode(Helper.guulam(context, content), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        json = b(context, json);
        return json;
    }

    /**
     * Runs merge, upload and bookkeeping inside a Runnable given to api.b.a_2.a; every Throwable
     * in it is caught and printed, so failures never reach the caller.
     */
    private static void b(final Context context,
                          final List<String> logs, final int logLevel) {
        cn.com.chinatelecom.account.api.b.a_2.a(new Runnable() {
            @Override
            public void run() {
                try {
                    // 1, 合并未发送的日志
                    Queue<String> mergeLogs = c_2.c(context, logs, logLevel);

                    // Nothing stored and nothing new passed the level filter, so no request is
                    // made.
                    if (mergeLogs.isEmpty()) {
                        return;
                    }

                    // 2, 上传并获取响应
                    String echStr = c_2.b(context, mergeLogs);

                    // 3, 判断
                    int code = -1;
                    // code stays -1 and respJson null for an empty or unparsable answer; both lead
                    // to the write-back branch.
                    JSONObject respJson = null;
                    try {
                        if (!TextUtils.isEmpty(echStr)) {
                            respJson = new JSONObject(echStr);
                            code = respJson.getInt("code");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (respJson != null && code == 0) {

                        // 4, 发送后一定要删除掉原文件
                        c_2.a(context);
                        // After a code 0 answer the batch is no longer needed, so it is not
                        // written back.
                        mergeLogs.clear();

                    } else {

                        // 5, 保存未发送掉数据
                        c_2.b(context, mergeLogs, logLevel);

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes a batch back for a later attempt: at level -1 entries whose rt is 0 are left out, the
     * rest are joined into one JSON array, passed through Helper.eneulret and handed to b_2.a. An
     * empty array or a failing Helper.eneulret writes nothing.
     */
    private static void b(Context context, Queue<String> queue, int logLevel) {
        JSONArray jsonArray = new JSONArray();
        if (queue != null && !queue.isEmpty()) {
            JSONObject jsonObject;
            int index = 0;
            for (String s : queue) {
                try {
                    jsonObject = new JSONObject(s);

                    if (logLevel == -1 &&
                            jsonObject.getInt("rt") == 0) {
                        // 对于error等级，读已存储日志的成功数据也要移除
                        continue;
                    }

                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Counts kept and unparsable entries, not those skipped for rt 0, and stops after
                // 11; queues coming from c hold at most 10.
                if (++index > 10) {
                    break;
                }
            }
        }

        String eneulret = "";
        if (jsonArray.length() > 0) {
            try {
                eneulret = Helper.eneulret(jsonArray.toString());
            } catch (Exception e) {
                e.printStackTrace();
                eneulret = "";
            }
        }

        if (!TextUtils.isEmpty(eneulret)) {
            b_2.a(context, eneulret);
        }
    }

    /**
     * Merges stored and new entries; synchronized on the class so two upload tasks cannot both
     * read the store before either resets it.
     */
    private synchronized static Queue<String> c(Context context,
                                                List<String> logs, int logLevel) {

        Queue<String> queue = new ConcurrentLinkedQueue<>();

        String eneulret = b_2.a(context);


        if (!TextUtils.isEmpty(eneulret)) {
            byte[] dneulret = Helper.dneulret(cn.com.chinatelecom.account.api.a.c_2
                    .a(eneulret));
            String content = new String(dneulret);
            try {
                // A failure while reading the array skips the reset below, leaving the stored text
                // in place.
                JSONArray jsonArray = new JSONArray(content);

                int length = jsonArray.length();

                // i <= 10 takes at most the first 11 stored entries, e.g. 15 stored gives indices
                // 0 to 10; the trim at the end cuts further to 10.
                for (int i = 0; i < length && i <= 10; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        queue.add(jsonObject.toString());
                    }
                }

                // The store is reset as soon as its entries are queued; they survive only if the
                // upload task writes them back.
                b_2.a(context, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // New lines join by level: at -1 only those whose rt is not 0, at 0 all of them, at any
        // other level none; stored entries were added first, so they sit at the head.
        if (logLevel == -1) {
            JSONObject jsonObject;
            for (String log : logs) {
                try {
                    jsonObject = new JSONObject(log);
                    if (jsonObject.getInt("rt") != 0) {
                        queue.add(log);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (logLevel == 0) {
            queue.addAll(logs);
        }

        // Polling from the head drops the oldest entries first, e.g. 8 stored plus 5 new gives 13,
        // and removing 3 leaves 5 stored and all 5 new.
        while (queue.size() > 10) {
            queue.poll();
        }
        return queue;
    }

    /**
     * Same reset as a(Context): an empty string goes to b_2.a.
     */
    private static void c(Context context) {
        b_2.a(context, "");
    }

}
