/*
 * Reads the device MediaStore to build album data: folder buckets of images and videos, the items
 * in a bucket, details for a single item, and the music list with album cover paths. Bucket
 * listing queries images and/or videos and collapses the rows into one BucketInfo per BUCKET_ID.
 * sortAndMergeBuckets then reorders the buckets, and a synthetic all-items bucket with id -2 or -3
 * is put in front; isSpecialBucketId recognizes these ids. Item listing passes such a special id
 * to queryImages and queryVideos, which then drop the bucket filter, and the merged items are
 * sorted newest first. Every query closes its cursor and turns failures into null, an empty list
 * or a partial list, and the only static field is the constant video selection.
 */
package com.renvozo.album2.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.provider.MusicInfo;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 多媒体工具类
 *
 */

public class MediaUtil {
    /**
     * Maps a raw bucket name to a display name. Null or empty input gives "". "Screenshots" and
     * "截屏" must match exactly, while three further names match ignoring case; each match is
     * replaced by a localized string resource, and any other name is returned unchanged.
     * sortAndMergeBuckets applies the same matches, but it renames the BucketInfo objects in
     * place.
     */
    public static String localizeBucketName(String bucketName) {
        if (TextUtils.isEmpty(bucketName)) {
            return "";
        }
        if (bucketName.equals("Screenshots") || bucketName.equals("截屏")) {
            bucketName = BaseApplication.getApplication().getString(R.string.meitu_album_screenshots);
        } else if (bucketName.equalsIgnoreCase("WeiXin")) {
            bucketName = BaseApplication.getApplication().getString(R.string.meitu_camera__weixin);
        } else if (bucketName.equalsIgnoreCase("taobao")) {
            bucketName = BaseApplication.getApplication().getString(R.string.meitu_album_taobao);
        } else if (bucketName.equalsIgnoreCase("Weibo")) {
            bucketName = BaseApplication.getApplication().getString(R.string.share_sina_weibo);
        }
        return bucketName;
    }

    /**
     * Lists video buckets: queryVideoBuckets groups rows per folder, sortAndMergeBuckets reorders
     * them, and a synthetic all-videos bucket with id -3 goes first. The all bucket is built only
     * for a non-empty list, because createAllVideoBucket reads index 0. A null or empty query
     * result is returned as it is, so callers must handle null.
     */
    public static List<BucketInfo> getVideoBuckets(Context context) {
        List<BucketInfo> bucketInfoList = queryVideoBuckets(context);
        if (ListUtils.isNotEmpty(bucketInfoList)) {
            sortAndMergeBuckets(bucketInfoList);
            bucketInfoList.add(0, createAllVideoBucket(context, bucketInfoList));
        }
        return bucketInfoList;
    }

    /**
     * Looks up the image bucket whose files sit directly in the configured save directory and
     * returns its thumb path. Returns null when that directory has no matching images or the
     * lookup fails.
     */
    public static String getCameraThumbPath(Context context) {
        BucketInfo bucketInfo = MediaUtil.findBucketByPath(context, AppConfig.getInstance().getSaveDirectory(context), false);
        return bucketInfo != null ? bucketInfo.getThumbPath() : null;
    }

    /**
     * Builds the image bucket list, optionally followed by the video buckets. Each media type
     * keeps its own entries, because image rows and video rows are grouped separately. Unlike
     * getVideoBuckets, this returns an empty list rather than null when nothing is found.
     */
    public static List<BucketInfo> getImageBuckets(Context context, boolean includeVideo, boolean includeGifs) {
        List<BucketInfo> result = new ArrayList<>();
        List<BucketInfo> bucketList = queryImageBuckets(context, includeGifs);
        if (ListUtils.isNotEmpty(bucketList)) {
            result.addAll(bucketList);
        }
        List<BucketInfo> videoBuckets = includeVideo ? queryVideoBuckets(context) : null;
        if (ListUtils.isNotEmpty(videoBuckets)) {
            result.addAll(videoBuckets);
        }
        if (ListUtils.isNotEmpty(result)) {
            sortAndMergeBuckets(result);
            // The all-pictures bucket is built from the already merged list before it is inserted
            // at index 0, so it never counts itself.
            result.add(0, createAllPicBucket(context, false, result));
        }
        return result;
    }

    @NonNull
    private static BucketInfo createAllPicBucket(Context context, boolean includeBooks, List<BucketInfo> bucketList) {
        String allPic = context.getString(R.string.meitu_album_all_pic);
        BucketInfo allBucketInfo = new BucketInfo();
        // -2 is one of the ids isSpecialBucketId accepts, so asking getImagesInBucket for this
        // bucket lists images from every folder.
        allBucketInfo.setBucketId(-2L);
        allBucketInfo.setBucketPath("");
        allBucketInfo.setBucketName(allPic);
        int sumCounter = 0;
        // bucketList must be non-empty, because index 0 seeds the pick; both callers check this
        // before calling.
        BucketInfo mostNewestBucket = bucketList.get(0);
        // Starting at -1 lets any bucket with a non-negative date replace the seed. If every date
        // is -1 or lower, the bucket at index 0 supplies the thumbnail.
        long lastModified = -1;
        for (BucketInfo bucket : bucketList) {
            sumCounter += bucket.getCount();
            if (bucket.getLastModified() > lastModified) {
                lastModified = bucket.getLastModified();
                mostNewestBucket = bucket;
            }
        }
        allBucketInfo.setLastModified(lastModified);
        allBucketInfo.setCount(sumCounter);
        allBucketInfo.setThumbName(mostNewestBucket.getThumbName());
        allBucketInfo.setUri(mostNewestBucket.getUri());
        return allBucketInfo;
    }

    /**
     * Same aggregation as createAllPicBucket, applied to video buckets. It uses id -3, which
     * isSpecialBucketId also accepts, and it needs a non-empty list.
     */
    private static BucketInfo createAllVideoBucket(Context context, List<BucketInfo> bucketInfoList) {
        String allVideo = context.getString(R.string.meitu_album_all_video);
        BucketInfo allBucketInfo = new BucketInfo();
        allBucketInfo.setBucketId(-3L);
        allBucketInfo.setBucketPath("");
        allBucketInfo.setBucketName(allVideo);
        int sumCounter = 0;
        BucketInfo mostNewestBucket = bucketInfoList.get(0);
        long lastModified = -1;
        for (BucketInfo bucket : bucketInfoList) {
            sumCounter += bucket.getCount();
            if (bucket.getLastModified() > lastModified) {
                lastModified = bucket.getLastModified();
                mostNewestBucket = bucket;
            }
        }
        allBucketInfo.setLastModified(lastModified);
        allBucketInfo.setCount(sumCounter);
        allBucketInfo.setThumbName(mostNewestBucket.getThumbName());
        allBucketInfo.setUri(mostNewestBucket.getUri());
        return allBucketInfo;
    }

    /**
     * Queries all images and groups them into one BucketInfo per BUCKET_ID. The LinkedHashMap
     * keeps first-seen order, which follows the sort by bucket display name. Returns null for a
     * null context or resolver, a null cursor or any exception; an empty store gives an empty
     * list.
     */
    private static List<BucketInfo> queryImageBuckets(Context context, boolean includeGifs) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        // The projection holds only what the grouping needs: _ID for the URI, DATA for the
        // thumbnail and folder path, DATE_MODIFIED for the date, and the bucket columns.
        final String[] IMAGE_BUCKET_COLUMNS = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        String[] queryParams;
        String queryParamsString;
        // Both selections require SIZE above 0 and exclude the WBMP MIME type. Without
        // includeGifs, a third argument also excludes image/gif. The argument arrays are filled
        // into the placeholders by position, so their order must match the string.
        if (includeGifs) {
            queryParams = new String[]{"0", "image/vnd.wap.wbmp"};
            queryParamsString = MediaStore.Images.Media.SIZE + ">? AND " + MediaStore.Images.Media.MIME_TYPE + "!=?";
        } else {
            queryParams = new String[]{"0", "image/gif", "image/vnd.wap.wbmp"};
            queryParamsString = MediaStore.Images.Media.SIZE + ">? AND " + MediaStore.Images.Media.MIME_TYPE
                    + "!=? and " + MediaStore.Images.Media.MIME_TYPE + "!=?";
        }
        Cursor cursor = null;
        try {
            // The secondary DATE_MODIFIED DESC sort makes each bucket's first row its newest one.
            // Rows of the same bucket share a display name, so they stay together under the
            // primary sort.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_BUCKET_COLUMNS, queryParamsString,
                    queryParams, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + ", " + MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                // One bucket per BUCKET_ID: its first (newest) row gives the thumbnail and date,
                // and each further row only adds to its count.
                LinkedHashMap<Long, BucketInfo> result = new LinkedHashMap<>();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    // bucketName is read from DISPLAY_NAME and path from BUCKET_DISPLAY_NAME. They
                    // are passed to the BucketInfo constructor as its first and fourth arguments.
                    String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    // For later rows, DATA and DATE_MODIFIED are not read; each row adds exactly
                    // one, so a bucket with 12 matching images ends with count 12.
                    BucketInfo known = result.get(bucketId);
                    if (known != null) {
                        known.setCount(known.getCount() + 1);
                        continue;
                    }
                    int count = 1;
                    String thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // The folder path is derived from the file path rather than read from a
                    // column; getParentPath gives null for an empty DATA value.
                    String bucketPath = getParentPath(thumbPath);
                    long lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    BucketInfo bucketInfo = new BucketInfo(bucketName, thumbPath, bucketId, path, bucketPath, count);
                    bucketInfo.setUri(uri);
                    bucketInfo.setLastModified(lastModified);
                    result.put(bucketId, bucketInfo);
                }
                // Copying the map values gives a mutable list, which getVideoBuckets and
                // sortAndMergeBuckets need because they clear it, add to it and insert at index 0.
                return new ArrayList<>(result.values());
            }
        } catch (Exception e) {
            // A failure is printed and falls through to return null, the same result as a missing
            // cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reads one media row for the given URI. MimeTypeMap maps the extension in the URI string to a
     * type. A video type selects the projection with DURATION and the ImageInfo constructor that
     * takes a context; anything else, including a URI without an extension, takes the image
     * branch. Any exception leaves the result null.
     */
    public static ImageInfo getImageInfo(Context context, Uri imgUri) {
        ImageInfo imageInfo = null;
        String urlString = imgUri.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Cursor cursor = null;
        try {
            // contains("video") accepts any MIME type with that word, for example video/mp4 from a
            // ".mp4" extension.
            if (mimeType != null && mimeType.contains("video")) {
                PugLog.recordLevel4("MediaUtil" , "is video ,uri =" + imgUri);
                final String[] IMAGE_INFO_COLUMNS =
                        new String[]{
                                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Video.VideoColumns.DURATION,
                                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
                        };
                // The URI itself selects the row, so there is no selection, argument array or sort
                // order.
                cursor = context.getContentResolver().query(imgUri, IMAGE_INFO_COLUMNS, null, null, null);
                if (cursor != null) {
                    Uri uri;
                    String path;
                    long id;
                    String bucketName;
                    String fileName;
                    long bucketId;
                    int videoWidth;
                    int videoHeight;
                    long dateMillis;
                    long duration;

                    // The result of moveToFirst is not checked. With no rows, the getters throw
                    // and the catch returns null.
                    cursor.moveToFirst();
                    bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    // The returned ImageInfo keeps the caller's URI rather than one rebuilt from
                    // _ID.
                    uri = imgUri;
                    duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    dateMillis = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    videoWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    videoHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                    // The video constructor takes duration, then the date, then width and height;
                    // queryVideos passes its values in the same order.
                    imageInfo = new ImageInfo(context, bucketId, bucketName, id, fileName, path, uri, duration, dateMillis, videoWidth, videoHeight);
                }
            } else {
                Log.e("MediaUtil" , "is not video ,uri = " + imgUri);

                final String[] IMAGE_INFO_COLUMNS =
                        new String[]{
                                MediaStore.Images.Media.DATE_MODIFIED,
                                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT
                        };
                // Same single-row read without DURATION; the image constructor takes no context.
                cursor = context.getContentResolver().query(imgUri, IMAGE_INFO_COLUMNS, null, null, null);
                if (cursor != null) {
                    Uri uri;
                    String path;
                    long id;
                    String bucketName;
                    String fileName;
                    long bucketId;
                    int photoWidth;
                    int photoHeight;
                    long dateMillis;

                    cursor.moveToFirst();
                    bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    uri = imgUri;
                    dateMillis = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    photoWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    photoHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                    imageInfo = new ImageInfo(bucketId, bucketName, id, fileName, path, uri, dateMillis, photoWidth, photoHeight);
                }
            }
        } catch (Exception e) {
            // ignored; the caller gets null
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imageInfo;
    }

    /**
     * Lists the image items of one bucket, or of all buckets when bucketId is a special id,
     * ordered by descending _ID. Returns null for a null context or resolver, a null cursor or an
     * exception.
     */
    private static List<ImageInfo> queryImages(Context context, long bucketId, boolean includeGifs) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        // A special id drops the BUCKET_ID condition, so the -2 id of the all-pictures bucket
        // lists every image.
        boolean isAllBucket = isSpecialBucketId(bucketId);
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] IMAGE_INFO_COLUMNS = new String[]{MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        String[] queryParams;
        String queryParamsString;
        // Four selections cover the two flags. Each keeps SIZE above 0 and excludes WBMP; a real
        // bucket adds a BUCKET_ID match, and includeGifs false adds a GIF exclusion. Example:
        // bucketId 42 without GIFs gives the arguments "42", the WBMP type, "image/gif" and "0",
        // in placeholder order.
        if (includeGifs) {
            if (isAllBucket) {
                queryParams = new String[]{"image/vnd.wap.wbmp", "0"};
                queryParamsString = MediaStore.Images.Media.MIME_TYPE + "!=? and " + MediaStore.Images.Media.SIZE
                        + ">?";
            } else {
                queryParams = new String[]{String.valueOf(bucketId), "image/vnd.wap.wbmp", "0"};
                queryParamsString = MediaStore.Images.Media.BUCKET_ID + "=? and " + MediaStore.Images.Media.MIME_TYPE
                        + "!=? and " + MediaStore.Images.Media.SIZE + ">?";
            }
        } else {
            if (isAllBucket) {
                queryParams = new String[]{"image/vnd.wap.wbmp", "image/gif", "0"};
                queryParamsString = MediaStore.Images.Media.MIME_TYPE + "!=? and " + MediaStore.Images.Media.MIME_TYPE
                        + "!=? and " + MediaStore.Images.Media.SIZE + ">?";
            } else {
                queryParams = new String[]{String.valueOf(bucketId), "image/vnd.wap.wbmp", "image/gif", "0"};
                queryParamsString = MediaStore.Images.Media.BUCKET_ID + "=? and " + MediaStore.Images.Media.MIME_TYPE
                        + "!=? and " + MediaStore.Images.Media.MIME_TYPE + "!=? and " + MediaStore.Images.Media.SIZE
                        + ">?";
            }
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_INFO_COLUMNS, queryParamsString,
                    queryParams, MediaStore.Images.Media._ID + " DESC");
            if (cursor != null) {
                List<ImageInfo> result = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    // retBucketId holds the row's _ID and becomes both the item id and the last
                    // segment of its content URI.
                    long retBucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    Uri uri = ContentUris.withAppendedId(mediaUri, retBucketId);
                    long dateMillis = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                    // Each item stores the requested bucketId rather than the row's BUCKET_ID, so
                    // items listed under a special id carry that special id.
                    ImageInfo imageInfo = new ImageInfo(bucketId, bucketName, retBucketId, fileName, path, uri, dateMillis, width, height);
                    result.add(imageInfo);
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Merges the image items and, optionally, the video items of a bucket, then sorts them newest
     * first. A null result from queryImages is skipped. queryVideos always returns a list, so its
     * result is added directly.
     */
    public static List<ImageInfo> getImagesInBucket(Context context, long bucketId, boolean includeVideo, boolean includeGifs) {
        List<ImageInfo> result = new ArrayList<>();
        List<ImageInfo> list = queryImages(context, bucketId, includeGifs);
        if (ListUtils.isNotEmpty(list)) {
            result.addAll(list);
        }
        if (includeVideo) {
            result.addAll(queryVideos(context, bucketId));
        }
        // Collections.sort is stable, so items with equal dates keep their order: images before
        // videos, each group by descending _ID.
        Collections.sort(result, (lhs, rhs) -> {
            return compareByModifiedDate(lhs, rhs);
        });
        return result;
    }

    /**
     * 根据ALBUM_ID查询专辑封面
     */
    public static String getAlbumArtPath(Context context, long albumId) {
        if (context == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART},
                    MediaStore.Audio.Albums._ID + "=" + albumId, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM_ART));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Lists music tracks whose IS_MUSIC is non-zero; with mustWithSuffix true, only the five
     * listed audio MIME types are kept. Each MusicInfo is built from the cursor's current row, so
     * the query must use MusicInfo.PROJECTION. Returns null for a null context or resolver, a null
     * cursor or an exception.
     */
    public static List<MusicInfo> getMusicList(Context context, boolean mustWithSuffix) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MusicInfo.PROJECTION,
                    mustWithSuffix ? MediaStore.Audio.Media.IS_MUSIC + " != 0"
                            + " AND " + MediaStore.Audio.Media.MIME_TYPE + " IN ('audio/aac','audio/mpeg','audio/mpeg3','audio/x-mpeg-3','audio/wav')" :
                            MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
            if (cursor != null) {
                // Caches cover paths per album id, so getAlbumArtPath runs once per distinct
                // album: ten tracks from two albums cost two extra queries.
                LongSparseArray<String> artWorkMap = new LongSparseArray<>(20);
                List<MusicInfo> result = new ArrayList<>();
                while (cursor.moveToNext()) {
                    MusicInfo musicInfo = new MusicInfo(cursor);
                    // A null from get means the album has not been looked up yet.
                    String coverUrl = artWorkMap.get(musicInfo.getAlbumId());
                    if (coverUrl == null) {
                        coverUrl = MediaUtil.getAlbumArtPath(context, musicInfo.getAlbumId());
                        if (coverUrl == null) {
                            // A missing cover is stored as "" rather than null so the miss is
                            // cached too; a stored null would trigger the query again for every
                            // track of that album.
                            coverUrl = "";
                        }
                        artWorkMap.append(musicInfo.getAlbumId(), coverUrl);
                    }
                    // Every track gets a cover value, "" when its album has no art.
                    musicInfo.setAlbumCoverUri(coverUrl);
                    result.add(musicInfo);
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the folder part of a file path. Returns null for null or empty input, for a path
     * without a parent (File.getParent gives null for "a.jpg"), or on an exception.
     */
    private static String getParentPath(String imgUrl) {
        try {
            if (TextUtils.isEmpty(imgUrl)) {
                return null;
            }
            File file = new File(imgUrl);
            return file.getParent();
        } catch (Exception e) {
            return null;
        }
    }

    /** The videos an album lists: these MIME types with a positive duration. */
    private static final String VIDEO_QUERY = MediaStore.Video.Media.MIME_TYPE + " IN " + "('video/mp4','video/3gp','video/3gpp','video/ext-mp4') and duration>0";

    /** The bucket's videos (every video for the special ids), with the MIME types and duration queryVideoBuckets counts. */
    private static List<ImageInfo> queryVideos(Context context, long bucketId) {
        // The list is created before the query, so every failure path returns an empty or partial
        // list rather than null. A null context throws inside the try and is caught the same way.
        List<ImageInfo> result = new ArrayList<>();
        boolean isAllBucket = isSpecialBucketId(bucketId);
        // A real bucket adds its id as a placeholder argument. A special id keeps the bare
        // VIDEO_QUERY with an empty argument array, since that selection has no placeholders.
        String selection = VIDEO_QUERY + (isAllBucket ? "" : " and " + MediaStore.Video.Media.BUCKET_ID + "=?");
        String[] args = isAllBucket ? new String[0] : new String[]{String.valueOf(bucketId)};
        // try-with-resources closes the cursor even when a row throws midway; rows read before the
        // failure stay in the result.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT}, selection, args, MediaStore.Video.Media._ID + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Columns are read by position, so indexes 0 to 7 must follow the projection
                // order: _ID, bucket display name, display name, DATA, DURATION, DATE_MODIFIED,
                // WIDTH, HEIGHT.
                long id = cursor.getLong(0);
                // As in queryImages, each item carries the requested bucketId.
                result.add(new ImageInfo(context, bucketId, cursor.getString(1), id, cursor.getString(2), cursor.getString(3),
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), cursor.getLong(4),
                        cursor.getLong(5), cursor.getInt(6), cursor.getInt(7)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Video counterpart of queryImageBuckets: VIDEO_QUERY limits rows to the listed video types
     * with positive duration, and rows are grouped per BUCKET_ID in first-seen order. Returns null
     * for a null context or resolver, a null cursor or an exception.
     */
    private static List<BucketInfo> queryVideoBuckets(Context context) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        final String[] VIDEO_BUCKET_COLUMNS = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DURATION
        };
        final String VIDEO_BUCKET_QUERY = VIDEO_QUERY;
        Cursor cursor = null;
        try {
            // Rows are sorted by title, so the row that seeds each bucket's thumbnail and
            // lastModified is the first by title, not by date.
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_BUCKET_COLUMNS, VIDEO_BUCKET_QUERY,
                    new String[0], "title");
            if (cursor != null) {
                // One bucket per BUCKET_ID, from its first row; each further row only adds to its
                // count.
                LinkedHashMap<Long, BucketInfo> result = new LinkedHashMap<>();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    // As in queryImageBuckets, bucketName is read from DISPLAY_NAME and path from
                    // BUCKET_DISPLAY_NAME.
                    String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    BucketInfo known = result.get(bucketId);
                    if (known != null) {
                        known.setCount(known.getCount() + 1);
                        continue;
                    }
                    int count = 1;
                    String thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    String bucketPath = getParentPath(thumbPath);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    long lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    BucketInfo bucketInfo = new BucketInfo(bucketName, thumbPath, bucketId, path, bucketPath, count);
                    bucketInfo.setLastModified(lastModified);
                    bucketInfo.setUri(uri);
                    result.put(bucketId, bucketInfo);
                }
                // A mutable copy, since getVideoBuckets inserts the all-videos bucket into this
                // very list.
                return new ArrayList<>(result.values());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Delegates to queryBucketByPath.
     */
    public static BucketInfo findBucketByPath(Context context, String bucketPath, boolean shouldExcludeHiddenDirs) {
        return queryBucketByPath(context, bucketPath);
    }

    /**
     * Finds the image bucket whose files sit directly in bucketPath, reading only the first result
     * row. Returns null for a null path, context or resolver, when no row matches, or on an
     * exception.
     */
    private static BucketInfo queryBucketByPath(Context context, String bucketPath) {
        if (bucketPath == null) {
            return null;
        }

        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        // The last projection entry is a count expression instead of a column constant, so its
        // value is read by position below.
        final String[] IMAGE_BUCKET_COLUMNS = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                "count(" + MediaStore.Images.Media._ID + ")"};

        // The two LIKE patterns select files exactly one level deep. For "/p/Pics",
        // "/p/Pics/a.jpg" matches "/%" but not "/%/%". "/p/Pics/x/b.jpg" matches both and is
        // excluded. Unlike queryNonEmptyBucketByPath, there is no SIZE condition here.
        final String IMAGE_QUERY_STRING = MediaStore.Images.Media.DATA + " LIKE ? AND " + MediaStore.Images.Media.DATA + " NOT LIKE ?";
        String[] queryParams = new String[]{bucketPath + "/%", bucketPath + "/%/%"};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_BUCKET_COLUMNS, IMAGE_QUERY_STRING,
                    queryParams, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            if (cursor != null) {
                BucketInfo bucketInfo = null;
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String thumbName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String localBucketPath = getParentPath(thumbPath);
                    String fullName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    // Position 5 is the sixth projection entry, the count expression.
                    int count = cursor.getInt(5);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    // No lastModified is set here, unlike in the lookup by id and the non-empty
                    // path lookup.
                    bucketInfo = new BucketInfo(thumbName, thumbPath, bucketId, fullName, localBucketPath, count);
                    bucketInfo.setUri(uri);
                    // Only the first row is used; the loop works as a guarded single read that
                    // leaves bucketInfo null when the cursor is empty.
                    break;
                }
                return bucketInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Orders newer items first: a larger modified date returns -1. Example: dates 200 and 100 give
     * -1, so 200 comes first. Comparing rather than subtracting keeps a large long difference from
     * being cut down when turned into an int.
     */
    private static int compareByModifiedDate(ImageInfo lhs, ImageInfo rhs) {
        long leftModifiedDate = lhs.getModifiedDate();
        long rightModifiedDate = rhs.getModifiedDate();
        if (leftModifiedDate > rightModifiedDate) {
            return -1;
        } else if (leftModifiedDate < rightModifiedDate) {
            return 1;
        }
        return 0;
    }

    public static BucketInfo findBucketById(Context context, long bucketId, boolean shouldExcludeHiddenDirs) {
        // Delegates to queryBucketById.
        return queryBucketById(context, bucketId);
    }

    public static BucketInfo findNonEmptyBucketByPath(Context context, String path, boolean shouldExcludeHiddenDirs) {
        // Delegates to queryNonEmptyBucketByPath.
        return queryNonEmptyBucketByPath(context, path);
    }

    /**
     * Looks up an image bucket by BUCKET_ID among files with SIZE above 0, reading only the first
     * row. Returns null for a null context or resolver, when there is no row, or on an exception.
     */
    private static BucketInfo queryBucketById(Context context, long id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        final String[] IMAGE_INFO_COLUMNS =
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        "count(" + MediaStore.Images.Media._ID + ")"};
        final String IMAGE_QUERY_STRING = MediaStore.Images.Media.SIZE + ">? AND " + MediaStore.Images.Media.BUCKET_ID + " = ?";
        String[] queryParam = new String[]{"0", String.valueOf(id)};
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_INFO_COLUMNS, IMAGE_QUERY_STRING,
                    queryParam, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            if (cursor != null) {
                BucketInfo bucketInfo = null;
                while (cursor.moveToNext()) {
                    long retId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String thumbName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String bucketPath = getParentPath(thumbPath);
                    String fullName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    // In this six-entry projection, the count expression is at position 5.
                    int count = cursor.getInt(5);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, retId);
                    long lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    // BUCKET_ID is not in this projection, so the BucketInfo takes the requested
                    // id.
                    bucketInfo = new BucketInfo(thumbName, thumbPath, id, fullName, bucketPath, count);
                    bucketInfo.setLastModified(lastModified);
                    bucketInfo.setUri(uri);
                    break;
                }
                return bucketInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same one-level folder matching as queryBucketByPath, but it only counts files with SIZE
     * above 0 and also sets lastModified.
     */
    private static BucketInfo queryNonEmptyBucketByPath(Context context, String bucketPath) {
        if (bucketPath == null) {
            return null;
        }
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        final String[] IMAGE_BUCKET_COLUMNS =
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED,
                        MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        "count(" + MediaStore.Images.Media._ID + ")"};
        final String IMAGE_QUERY_STRING =
                MediaStore.Images.Media.SIZE + ">?" + " AND " + MediaStore.Images.Media.DATA
                        + " LIKE ? AND " + MediaStore.Images.Media.DATA + " NOT LIKE ?";
        // Arguments follow placeholder order: "0" for SIZE, then the direct-child pattern, then
        // the nested-path pattern that is excluded.
        String[] queryParams = new String[]{"0", bucketPath + "/%", bucketPath + "/%/%"};
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_BUCKET_COLUMNS, IMAGE_QUERY_STRING,
                    queryParams, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            if (cursor != null) {
                BucketInfo bucketInfo = null;
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String thumbName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String localBucketPath = getParentPath(thumbPath);
                    String fullName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    // With DATE_MODIFIED added, this projection has seven entries and the count
                    // sits at position 6. Adding or removing a column means updating this index.
                    int count = cursor.getInt(6);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    long lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    bucketInfo = new BucketInfo(thumbName, thumbPath, bucketId, fullName, localBucketPath, count);
                    bucketInfo.setLastModified(lastModified);
                    bucketInfo.setUri(uri);
                    break;
                }
                return bucketInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reorders buckets into a fixed priority. The order is: "Camera" or "相册", "100MEDIA",
     * "Screenshots" or "截屏", two further names, "DCIM", two more names, then all other buckets in
     * their original order. A LinkedHashSet keeps insertion order and ignores entries equal to
     * ones already added, so each bucket keeps the place of its first matching pass. Lists of zero
     * or one entry return at once, so a single bucket keeps its raw name.
     */
    private static void sortAndMergeBuckets(List<BucketInfo> originList) {
        if (originList == null || originList.size() <= 1) {
            return;
        }

        LinkedHashSet<BucketInfo> set = new LinkedHashSet<>();
        for (int i = 0; i < originList.size(); i++) {
            String name = originList.get(i).getBucketName();
            // This match is exact and case-sensitive; the "100MEDIA" and "DCIM" passes ignore
            // case.
            if (!TextUtils.isEmpty(name) && ((name.equals("Camera") || name.equals("相册")))) {
                set.add(originList.get(i));
            }
        }

        for (int i = 0; i < originList.size(); i++) {
            String name = originList.get(i).getBucketName();
            if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("100MEDIA")) {
                set.add(originList.get(i));
            }
        }

        for (int i = 0; i < originList.size(); i++) {
            BucketInfo bucketInfo = originList.get(i);
            String name = bucketInfo.getBucketName();
            if (!TextUtils.isEmpty(name) && ((name.equals("Screenshots") || name.equals("截屏")))) {
                // The rename changes the BucketInfo object itself, so the list handed back to the
                // caller shows the localized name.
                bucketInfo.setBucketName(BaseApplication.getApplication().getString(R.string.meitu_album_screenshots));
                set.add(bucketInfo);
            }
        }

        for (int i = 0; i < originList.size(); i++) {
            BucketInfo bucketInfo = originList.get(i);
            String name = bucketInfo.getBucketName();
            if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("WeiXin")) {
                bucketInfo.setBucketName(BaseApplication.getApplication().getString(R.string.meitu_camera__weixin));
                set.add(bucketInfo);
            }
        }

        for (int i = 0; i < originList.size(); i++) {
            String name = originList.get(i).getBucketName();
            if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("DCIM")) {
                set.add(originList.get(i));
            }
        }

        for (int i = 0; i < originList.size(); i++) {
            BucketInfo bucketInfo = originList.get(i);
            String name = bucketInfo.getBucketName();
            if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("taobao")) {
                bucketInfo.setBucketName(BaseApplication.getApplication().getString(R.string.meitu_album_taobao));
                set.add(bucketInfo);
            }
        }

        for (int i = 0; i < originList.size(); i++) {
            BucketInfo bucketInfo = originList.get(i);
            String name = bucketInfo.getBucketName();
            if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("Weibo")) {
                bucketInfo.setBucketName(BaseApplication.getApplication().getString(R.string.share_sina_weibo));
                set.add(bucketInfo);
            }
        }

        // The last pass appends each bucket not placed by a priority pass, in original order.
        for (int i = 0; i < originList.size(); i++) {
            if (!set.contains(originList.get(i))) {
                set.add(originList.get(i));
            }
        }

        // The list is rewritten in place, so callers keep their reference and see the new order;
        // the list must therefore be mutable.
        originList.clear();
        originList.addAll(set);
    }

    public static boolean isSpecialBucketId(long bucketId) {
        // True for -1, -2 and -3. -2 and -3 are the ids createAllPicBucket and
        // createAllVideoBucket assign. A true result makes queryImages and queryVideos drop the
        // bucket filter.
        return bucketId == -1 || bucketId == -2 || bucketId == -3;

    }

}
