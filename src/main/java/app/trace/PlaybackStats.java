/*
 * Accumulates statistics for one playback session from player callbacks and writes them into a
 * report map. onPrepared starts the connect clock, and the first onPlayStateChanged after it fixes
 * connectTime. Progress, seek and completion calls advance two position baselines that feed the
 * play and stall totals, and each buffering start/end pair becomes a timed segment filed as a seek
 * entry or a buffer entry. fillReport copies only the fields that hold usable values. On the first
 * report whose vdecType is 2 it also attaches the device's H.264 and HEVC decoder capabilities
 * through queryCodecCaps; the guard flag is static, so this happens once for the whole process.
 */
package app.trace;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Range;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import com.danikula.videocache.lib3.a_2;
import com.danikula.videocache.lib3.CpuInfo;
import dispatch.quality.ReportListener;
import util.StatsFormatter;

public class PlaybackStats implements ReportListener {

    /**
     * Starts at 1 and is switched to 2 by onError for the rest of the session; reported under
     * "type".
     */
    private int streamType = 1;
    private String videoId;
    private String url;
    private int mediaTime = -1; // 媒体时间
    private int playTime = -1;  // 播放时间
    private int connectTime = -1; // 连接时间
    private int stayTime;   // 播放器的总驻留时间
    /**
     * Playback position in whole seconds when the open buffering segment began, reset to -1 once
     * the segment closes.
     */
    private int bufferMediaTime;
    /**
     * Each pair is (media second when buffering began, wall-clock milliseconds the buffering
     * lasted, from elapsedRealtime).
     */
    private ArrayList<Pair<Integer, Integer>> bufferTimes = new ArrayList<>();
    /**
     * Same shape as bufferTimes, but keyed by seekMediaTime; closeBufferSegment picks this list
     * whenever seekMediaTime is positive.
     */
    private ArrayList<Pair<Integer, Integer>> seekTimes = new ArrayList<>();
    /**
     * Each pair is (position in whole seconds, error message), appended in the order errors
     * arrive.
     */
    private ArrayList<Pair<Integer, String>> playerErrors = new ArrayList<>();
    /**
     * -1 until onPrepared; each later callback overwrites it, and only the last value is reported.
     */
    private int playerStatus = -1;
    private long totalPlayTime = 0;     // 播放时间总计
    private long lastPlayTime = 0;
    private long stallTime = 0;     // 卡顿时间（播放时间）
    /**
     * Baseline for stall time; addStallTime adds the distance past it and then moves it forward.
     */
    private long lastPosition = 0;
    /**
     * -1 means onPrepared has not run; connectTime and stayTime are both measured from this
     * elapsedRealtime value.
     */
    private long connectStart = -1; // 播放器开始计数时间
    /**
     * -1 means no buffering segment is open, which makes closeBufferSegment a no-op.
     */
    private long bufferStart = -1;
    /**
     * Position in whole seconds from the last progress call; a positive value files the next
     * closed buffering segment as a seek entry.
     */
    private int seekMediaTime = -1;
    /**
     * Baseline for play time; addPlayTime adds only the distance beyond it.
     */
    private long seekStart = 0;
    /**
     * Decoder type taken from the first qualifying onPlayStateChanged; a value of 2 is what
     * enables the codec capability query in fillReport.
     */
    private int vdecType = 0;
    /**
     * While true, addPlayTime and addStallTime add nothing, so both totals freeze.
     */
    private boolean seeking = false;

    @Override
    public void onPrepared() {
        // Each call restarts the clock, but connectTime is only ever computed once, so a later
        // onPrepared moves only the stayTime origin.
        connectStart = SystemClock.elapsedRealtime();
        playerStatus = 0;
    }

    @Override
    public void onPlayStateChanged(int vdecType) {
        // Only the first state change after onPrepared counts; later calls, and their vdecType,
        // are ignored. Example: prepared at 10000 ms elapsed and first change at 10350 ms gives
        // connectTime 350.
        if (connectStart != -1 && connectTime == -1) {
            connectTime = (int) (SystemClock.elapsedRealtime() - connectStart);
            playerStatus = 3;
            this.vdecType = vdecType;
        }
    }

    @Override
    public void onProgress(long position, long duration, boolean isPlaying) {
        // Whole seconds, so a position below 1000 ms yields 0 and a buffering segment closed
        // afterwards goes to the buffer list instead of the seek list.
        seekMediaTime = (int) (position / 1000);
        // The totals are updated against the old baselines before the baselines move. Example:
        // seekStart and lastPosition at 2000, duration 5000, not seeking: both totals grow by
        // 3000, then both baselines become position.
        addStallTime(duration);
        addPlayTime(duration);
        seekStart = position;
        lastPosition = position;
        // The isPlaying flag is stored into seeking, so while it is true the next play and stall
        // updates add nothing.
        seeking = isPlaying;
    }

    @Override
    public void onSeekComplete(long duration) {
        // Cleared before the two add calls so they can count up to the seek target.
        seeking = false;
        addStallTime(duration);
        addPlayTime(duration);
        // Both baselines move to the seek position, so the next progress call adds only the time
        // played after it.
        seekStart = duration;
        lastPosition = duration;
    }

    @Override
    public void onBufferingStart(long duration) {
        // A second start without an end overwrites the open segment's start time and position.
        bufferStart = SystemClock.elapsedRealtime();
        bufferMediaTime = (int) (duration / 1000);
        playerStatus = 1;
    }

    @Override
    public void onBufferingEnd() {
        // finish=false makes closeBufferSegment set playerStatus to 3 after filing the segment.
        closeBufferSegment(false);
    }

    @Override
    public void onCompletion(long mTime, long duration) {
        // Order matters: totals are brought up to the final position, any still-open buffering
        // segment is closed with finish=true, and only then are the final times stored in whole
        // seconds.
        seeking = false;
        addStallTime(duration);
        addPlayTime(duration);
        closeBufferSegment(true);
        mediaTime = (int) (mTime / 1000);
        playTime = (int) (duration / 1000);
        // Zero when onPrepared never ran, because connectStart stays -1 and fails the positive
        // test.
        stayTime = connectStart > 0 ? (int) (SystemClock.elapsedRealtime() - connectStart) : 0;
    }

    @Override
    public void onReport(String videoId, String url) {
        // Only stored here; fillReport reads both values, omitting vid when empty.
        this.videoId = videoId;
        this.url = url;
    }

    @Override
    public void onError(long duration, String msg) {
        // Errors do not stop collection; each is appended and the type stays 2 for the session.
        streamType = 2;
        playerErrors.add(new Pair<Integer, String>((int) (duration / 1000), msg));
        playerStatus = 4;
    }

    private void addPlayTime(long duration) {
        // Example: seekStart 1000, duration 5000, not seeking adds 4000; a duration at or below
        // seekStart, or seeking true, adds nothing.
        if (!seeking && duration > seekStart) {
            totalPlayTime = totalPlayTime + (duration - seekStart);
        }
    }

    private void closeBufferSegment(boolean finish) {
        // Without an open segment nothing is recorded, so an end without a start, or a completion
        // after the end, adds no entry.
        if (bufferStart == -1) {
            return;
        }
        // Wall-clock milliseconds from elapsedRealtime, cast to int.
        int duration = (int) (SystemClock.elapsedRealtime() - bufferStart);
        bufferStart = -1;
        // A positive seekMediaTime means a progress call set a position of at least one second
        // since the last segment closed, so the stall is filed as a seek entry.
        if (seekMediaTime > 0) {
            seekTimes.add(new Pair<>(seekMediaTime, duration));
        } else {
            bufferTimes.add(new Pair<>(bufferMediaTime, duration));
        }
        // On completion the status depends on which list got the segment; on a normal end it is
        // always 3.
        if (finish) {
            if (seekMediaTime > 0) {
                playerStatus = 2;
            } else {
                playerStatus = 1;
            }
        } else {
            playerStatus = 3;
        }
        // Both markers reset so the next segment is filed as a buffer entry unless another
        // progress call sets seekMediaTime again.
        seekMediaTime = -1;
        bufferMediaTime = -1;
    }

    private void addStallTime(long duration) {
        // Unlike addPlayTime this moves its own baseline, so repeated calls with one value count
        // once. Example: lastPosition 3000, call with 4000 adds 1000, a second call with 4000 adds
        // 0.
        if (!seeking && duration > lastPosition) {
            stallTime += duration - lastPosition;
            lastPosition = duration;
        }
    }

    /**
     * Numeric fields are added only when positive and lists only when non-empty; url, playerStatus
     * and vdecType are always written, url even when null.
     */
    public void fillReport(HashMap<String, Object> property) {
        property.put("type", streamType);
        if (!TextUtils.isEmpty(videoId)) {
            property.put("vid", videoId);
        }
        property.put("url", url);
        if (mediaTime > 0) {
            // 媒体时间
            property.put("media_time", mediaTime);
        }
        if (playTime > 0) {
            // 播放时间
            property.put("play_time", playTime);
        }
        if (connectTime > 0) {
            // 连接时间
            property.put("connect_time", connectTime);
        }
        if (stayTime > 0) {
            // 播放器的总驻留时间
            property.put("stay_time", stayTime);
        }
        if (bufferTimes.size() > 0) {
            // 缓冲时间
            property.put("buffer_time", StatsFormatter.formatPairs(bufferTimes));
        }
        // The total is divided by 1000 with integer division, so 4500 is reported as 4 and
        // anything under 1000 is omitted.
        long lTime = Math.max(lastPlayTime, totalPlayTime);
        if (lTime > 0) {
            // 播放时间总计
            property.put("total_play_time", lTime / 1000);
        }
        if (seekTimes.size() > 0) {
            // 拖动时间
            property.put("seek_time", StatsFormatter.formatPairs(seekTimes));
        }
        if (playerErrors.size() > 0) {
            property.put("player_error_info", StatsFormatter.formatPairs(playerErrors));
        }
        property.put("player_status", playerStatus);
        property.put("vdec_type", vdecType);
        property.put("fastdns_enable", a_2.a);

        // Added unless the name is null or the literal string "null".
        String cpu = CpuInfo.getCpuName();
        if (cpu != null && !"null".equals(cpu)) {
            property.put("cpu_type", cpu);
        }
        // The static flag is set even when queryCodecCaps writes nothing because it found no
        // decoder or caught an error, so no later report retries.
        if (!lCodecCapsReported && vdecType == 2) {
            queryCodecCaps("video/avc", property, "caps_h264");
            queryCodecCaps("video/hevc", property, "caps_hevc");
            lCodecCapsReported = true;
        }
    }

    // 统计系统支持的编解码能力
    // 目前上报h264和hevc，分别在key为"caps_h264"和"caps_hevc"
    private static boolean lCodecCapsReported = false;

    /**
     * Finds the first decoder for mime, builds a nested map of its name, profile levels, bitrate
     * limit, supported heights and 720p/1080p width and frame-rate limits, and stores it formatted
     * under key in reportMap. Any Throwable is caught and printed; because the final put is the
     * last step, a failure leaves key absent rather than half filled.
     */
    public static void queryCodecCaps(String mime, HashMap<String, Object> reportMap, String key) {
        try {
            // REGULAR_CODECS lists the codecs suitable for normal playback rather than every codec
            // the device has.
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
            MediaCodecInfo targetCodecInfo = null;

            // The inner break only leaves the type loop; the check after it ends the outer loop,
            // so the first decoder listing mime, matched case-insensitively, wins.
            for (int i = 0; i < mediaCodecInfos.length; i++) {
                MediaCodecInfo info = mediaCodecInfos[i];
                if (info.isEncoder() == true) {
                    continue;
                }

                String[] supportTypes = info.getSupportedTypes();
                for (int j = 0; j < supportTypes.length; j++) {
                    String type = supportTypes[j];
                    if (type.equalsIgnoreCase(mime) == true) {
                        targetCodecInfo = info;
                        break;
                    }
                }

                if (targetCodecInfo != null) {
                    break;
                }
            }

            // With no matching decoder the key is never written.
            if (targetCodecInfo == null) {
                return;
            }

            HashMap<String, Object> report = new HashMap<>();
            report.put("codec", targetCodecInfo.getName());

            MediaCodecInfo.CodecCapabilities codecCapabilities = targetCodecInfo.getCapabilitiesForType(mime);
            HashMap<String, ArrayList<String>> resultMap = new HashMap<>();

            // Levels are grouped by profile name, keeping list order and duplicates, so two
            // entries with the same profile become one key with two level names.
            for (int j = 0; j < codecCapabilities.profileLevels.length; j++) {
                MediaCodecInfo.CodecProfileLevel pl = codecCapabilities.profileLevels[j];

                String forKey = getProfileName(mime, pl.profile);
                ArrayList<String> levels = resultMap.get(forKey);
                if (levels == null) {
                    levels = new ArrayList<>();
                    resultMap.put(forKey, levels);
                }

                levels.add(getLevelName(mime, pl.level));
            }

            report.put("profile_levels", StatsFormatter.formatMap(resultMap));

            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();

            // Only the upper bound is reported, as a string.
            Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
            if (bitrateRange != null) {
                report.put("max_bitrate", bitrateRange.getUpper().toString());
            }
            // Integers formatted with "#0.0" gain one decimal, so a width of 1920 becomes
            // "1920.0".
            DecimalFormat lDecimalFormat = new DecimalFormat("#0.0");
            Range<Integer> lHeightRange = videoCapabilities.getSupportedHeights();

            // "[0,0]" stands in when the decoder reports no height range; otherwise Range's own
            // text form is used.
            if (lHeightRange == null) {
                report.put("heights", "[0,0]");
            } else {
                report.put("heights", lHeightRange.toString());
            }

            // 查询720p的最高分辨率(比如720,1280)和最高帧率(比如720,1280上的最高帧率)
            if (lHeightRange != null && lHeightRange.contains(720)) {
                // The widest width the decoder allows at height 720, independent of the frame-rate
                // check below.
                Range<Integer> lRange720 = videoCapabilities.getSupportedWidthsFor(720);
                report.put("max_width_720p", lDecimalFormat.format(lRange720.getUpper()));

                // 720p帧率用最大的一个计算
                int lMaxSupWidth = Math.min(1280, lRange720.getUpper());
                // The width is capped at 1280. Example: widest 1920 checks 1280x720; widest 1000
                // checks 1000x720; widest below 720, or an unsupported size, reports "0.0".
                if (lMaxSupWidth >= 720 && videoCapabilities.isSizeSupported(lMaxSupWidth, 720) == true) {
                    Range<Double> lFrameRange = videoCapabilities.getSupportedFrameRatesFor(lMaxSupWidth, 720);
                    report.put("max_fps_720p", lDecimalFormat.format(lFrameRange.getUpper()));
                } else {
                    report.put("max_fps_720p", "0.0");
                }
            } else {
                // When 720 is not a supported height, max_width_720p is omitted and the frame rate
                // is reported as "0.0".
                report.put("max_fps_720p", "0.0");
            }

            // 查询1080p的最高分辨率(比如1080,1920)和最高帧率(比如1080,1920上的最高帧率)
            if (lHeightRange != null && lHeightRange.contains(1080)) {
                // Same steps as the 720p block, with height 1080 and widths capped at 1920.
                Range<Integer> lRange1080 = videoCapabilities.getSupportedWidthsFor(1080);
                report.put("max_width_1080p", lDecimalFormat.format(lRange1080.getUpper()));

                // 1080p帧率用最大的一个计算
                int lMaxSupWidth = Math.min(1920, lRange1080.getUpper());
                // A width below 1080, or a size the decoder rejects, reports "0.0" instead of
                // querying frame rates.
                if (lMaxSupWidth >= 1080 && videoCapabilities.isSizeSupported(lMaxSupWidth, 1080) == true) {
                    Range<Double> lFrameRange = videoCapabilities.getSupportedFrameRatesFor(lMaxSupWidth, 1080);
                    report.put("max_fps_1080p", lDecimalFormat.format(lFrameRange.getUpper()));
                } else {
                    report.put("max_fps_1080p", "0.0");
                }
            } else {
                report.put("max_fps_1080p", "0.0");
            }

            // The whole nested map becomes one formatted value under the caller's key.
            reportMap.put(key, StatsFormatter.formatMap(report));

        } catch (Throwable e) {
            // Failures are only printed, so the caller's report continues without this key.
            e.printStackTrace();
        }
    }

    /**
     * The mime must equal MediaFormat's AVC or HEVC constant exactly; the "video/avc" and
     * "video/hevc" literals passed by fillReport match them. Profiles not listed yield "Unknown"
     * followed by the raw integer.
     */
    public static String getProfileName(String mimeType, int profile) {
        switch (mimeType) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                switch (profile) {
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                        return "Baseline";
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                        return "Main";
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
                        return "Extends";
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                        return "High";
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
                        return "High444";
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                        return "High10";
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
                        return "High422";
                }
                // An AVC profile not listed breaks out to the "Unknown" return instead of falling
                // into the HEVC cases.
                break;

            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                switch (profile) {
                    case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain:
                        return "Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10:
                        return "Main10";
                    case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10:
                        return "Main10HDR10";
                }
        }
        return "Unknown" + profile;
    }

    /**
     * Same lookup as getProfileName for levels; HEVC names carry a "-Main" or "-High" tier suffix,
     * and anything unlisted yields "Unknown" plus the raw integer.
     */
    public static String getLevelName(String mimeType, int level) {
        switch (mimeType) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                switch (level) {
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                        return "L1";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                        return "L1b";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                        return "L1.1";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                        return "L1.2";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                        return "L1.3";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                        return "L2";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                        return "L2.1";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                        return "L2.2";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                        return "L3";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                        return "L3.1";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                        return "L3.2";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                        return "L4";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                        return "L4.1";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                        return "L4.2";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                        return "L5";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                        return "L5.1";

                    case MediaCodecInfo.CodecProfileLevel.AVCLevel52:
                        return "L5.2";
                }
                // An AVC level not listed breaks out to the "Unknown" return.
                break;

            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                switch (level) {
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1:
                        return "L1-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel1:
                        return "L1-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2:
                        return "L2-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2:
                        return "L2-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21:
                        return "L2.1-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21:
                        return "L2.1-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3:
                        return "L3-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3:
                        return "L3-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31:
                        return "L3.1-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31:
                        return "L3.1-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4:
                        return "L4-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4:
                        return "L4-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41:
                        return "L4.1-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41:
                        return "L4.1-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5:
                        return "L5-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5:
                        return "L5-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51:
                        return "L5.1-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51:
                        return "L5.1-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52:
                        return "L5.2-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52:
                        return "L5.2-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6:
                        return "L6-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6:
                        return "L6-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel61:
                        return "L6.1-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel61:
                        return "L6.1-High";
                    case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62:
                        return "L6.2-Main";
                    case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel62:
                        return "L6.2-High";
                }
        }

        return "Unknown" + level;
    }
}
