package net.landevex;

import android.text.TextUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.renvozo.grace.http.HttpRequest2;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import downloadutil.BreakpointRecord;
import resume.ResumeFiles;
import resume.ResumeLog;

/** This interceptor is to modify the range header for breakpoint resume request*/
public class BreakpointResumeInterceptor implements Interceptor {

    private static final String TAG = "c";

    /**
     * Maps each pending task to the file path that receives its download. Insertion order is kept,
     * so with duplicate URLs findTask returns the task added first.
     */
    private LinkedHashMap<HttpRequest2, String> tasks = new LinkedHashMap<>();

    /**
     * Matches on the full URL string. A request whose URL text differs from task.getUrl() in any
     * way is not found.
     */
    private synchronized HttpRequest2 findTask(Request request){
        for (Map.Entry<HttpRequest2, String> entry : tasks.entrySet()){
            HttpRequest2 task = entry.getKey();
            if (request.url().toString().equals(task.getUrl())){
                return task;
            }
        }
        return null;
    }

    /**
     * Get the file path recorded for the task
     * @param task the task to look up
     * @return the recorded file path, or null if the task is not in the map
     */
    private synchronized String getRangeRecord(HttpRequest2 task){
        return tasks.get(task);
    }

    private synchronized void removeTask(HttpRequest2 task){
        tasks.remove(task);
    }

    /**
     * In this method we modify the range header
     * @param helper request task
     * @param filePath file that receives the download
     * @return range header value
     * Notice that we return empty range header if the file or record has error
     */
    private String modifyRangeHeader(HttpRequest2 helper, String filePath){

        // An empty return tells intercept to send the request without a Range header.
        if (helper == null || TextUtils.isEmpty(helper.getUrl())
                || TextUtils.isEmpty(filePath)){
            ResumeLog.logger.info(TAG, ResumeLog.prefix() +
                    "tryModifyRequestRangeHeader no helper request is not breakpoint resume");
            return "";
        }

        BreakpointRecord records = new BreakpointRecord(helper.getRequestFileResumeFromBreakPointContext());
        JSONObject jsonObject = records.query(helper.getUrl());
        // A record missing either field gives no start offset, so the partial file is deleted.
        if (jsonObject == null || !jsonObject.has("filesize")
                || !jsonObject.has("write")){
            ResumeFiles.delete(filePath);
            ResumeLog.logger.info(TAG, ResumeLog.prefix() +
                    "tryModifyRequestRangeHeader no record request is not breakpoint resume");
            return "";
        }

        long filesize = jsonObject.optLong("filesize", 0);
        long write = jsonObject.optLong("write", 0);
        ResumeLog.logger.info(TAG, ResumeLog.prefix() +
                "tryModifyRequestRangeHeader query in record [FileSize/Write][" + filesize + "/" + write + "]");

        // Resume only when 0 < write < filesize and the file on disk holds exactly write bytes.
        // With filesize 1000 and write 400, a 400-byte file resumes. A 399-byte file, or write
        // 1000, drops both record and file.
        if (((filesize <= write) || filesize <= 0 || ResumeFiles.fileLength(filePath) != write)){
            records.delete(helper.getUrl());
            ResumeFiles.delete(filePath);
            ResumeLog.logger.warn(TAG, ResumeLog.prefix() +
                    "tryModifyRequestRangeHeader find the record error or file error, delete it : " + helper.getUrl());
            return "";
        }

        // Open-ended range from the first missing byte: write 400 gives "bytes=400-".
        String rangeHeader = "bytes=" + String.valueOf(write) + "-";
        ResumeLog.logger.info(TAG, ResumeLog.prefix() +
                "tryModifyRequestRangeHeader url : " + helper.getUrl() + " the header is : " + rangeHeader);
        return rangeHeader;
    }

    /**
     * Adding the same task again replaces its file path.
     */
    public synchronized void addTask(HttpRequest2 task, String filePath){
        tasks.put(task, filePath);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Response intercept(Chain chain) throws IOException {
        // Every path that finds a task removes it. A later request for the same URL passes
        // straight through unless addTask is called again.
        Request request = chain.request();
        HttpRequest2 task = findTask(request);
        if (task == null){
            ResumeLog.logger.info(TAG, ResumeLog.prefix() + "Chain no task in map: " + request.url());
            return chain.proceed(request);
        }

        //The request does not have breakpoint resume header
        if (TextUtils.isEmpty(request.header("RFBP"))){
            ResumeLog.logger.info(TAG, ResumeLog.prefix() + "Chain arrive a NO-RFBP request : " + request.url());
            //Remove task if the request is not breakpoint-resume related
            removeTask(task);
            return chain.proceed(request);
        }

        //Do not modify the range header if it is already set
        if (!TextUtils.isEmpty(request.header("Range"))){
            ResumeLog.logger.info(TAG, ResumeLog.prefix() +
                    "Chain arrive a RFBP request but Range has value :"
                    + request.url() + "  Range:" + request.header("Range"));
            removeTask(task);
            return chain.proceed(request);
        }

        // The map value is the file path, not a header. It becomes a range only through
        // modifyRangeHeader.
        String rangeHeader = getRangeRecord(task);
        rangeHeader = modifyRangeHeader(task, rangeHeader);

        if (TextUtils.isEmpty(rangeHeader)){
            ResumeLog.logger.info(TAG, ResumeLog.prefix() +
                    "Chain arrive a RFBP request but Range modify nothing :" + request.url());
        } else{
            Request.Builder builder = request.newBuilder();
            // RFBP is stripped only when a Range is added. On the fallback path below the request
            // keeps it.
            builder.removeHeader("RFBP");
            builder.addHeader("Range", rangeHeader);
            //Each request just can modify once
            removeTask(task);
            ResumeLog.logger.info(TAG, ResumeLog.prefix() + "Chain a RFBP request success : " + request.url());
            return chain.proceed(builder.build());
        }

        //Each request just can modify once
        removeTask(task);
        return chain.proceed(request);
    }
}
