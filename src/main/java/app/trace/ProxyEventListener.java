/*
 * Callbacks that feed per-request statistics, covering requests, downloads, bitrate choices,
 * buffer info, scheduling and errors; ProxyRequestStats implements every method and turns the
 * calls into report fields.
 */
package app.trace;

import java.net.InetAddress;
import java.util.List;

public interface ProxyEventListener {

    void onDone();

    boolean onDownload(int flags, int end, long downloadTime);

    void onError(int code, String proxyKey);

    void onForbidden();

    /** A slice's download found no network and did not connect. */
    void onNoNetwork();

    void onException(Throwable e);

    void onBitrateChange(String ip, String bitRate);

    void onBitrateFileError(String msg);

    void markComplete();

    void onRequest(String url, String host, List<InetAddress> addresses, int index, String cdn, int responseCode, long time);

    void onBufferInfo(int size, int flag);

    void clearErrors();

    void setSchedule(int type, int useTime);
}
