/*
 * Persists and restores the slice layout of a cache file. saveSlices wraps the file bean, slices
 * and size in a CacheInfo, encodes it with CacheInfo.Serializer and overwrites the slice file.
 * loadSlices reads the whole file, fills the given CacheInfo through parseSlices and then deletes
 * the file. parseSlices accepts JSON and, if that fails, a plain-text form of a size, a colon and
 * comma-separated number pairs.
 */
package cache;

import android.text.TextUtils;

import com.renvozo.chaos.dispatcher.bean.FileBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import util.ChaosLog;

class SliceUtil {

    static void loadSlices(File sliceFile, CacheInfo prevCacheInfo) {
        if (!sliceFile.exists()) {
            return;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(sliceFile);
            // available() is taken as the whole file length, and the file is read with a single
            // read call.
            byte[] bytes = new byte[fileInputStream.available()];
            if (fileInputStream.read(bytes) != -1) {
                parseSlices(new String(bytes), prevCacheInfo);
            }
        } catch (FileNotFoundException e) {
            if(ChaosLog.isEnabled()){
                ChaosLog.error("loadSlices FileNotFoundException ",e);
            }
        } catch (IOException e) {
            if(ChaosLog.isEnabled()){
                ChaosLog.error("loadSlices IOException ",e);
            }
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The slice file is deleted even when reading or parsing failed, so a saved record is
            // consumed once.
            FileUtils.deleteFile(sliceFile);
        }
    }

    static void saveSlices(ArrayList<ProxySlice> slices, String slicesFile, int fileSize, FileBean fileBean) {
        FileOutputStream fileOutputStream = null;
        CacheInfo cacheInfo = new CacheInfo();
        cacheInfo.setFileBean(fileBean);
        cacheInfo.setSlices(slices);
        cacheInfo.setFileSize(fileSize);
        String content = CacheInfo.Serializer.encode(cacheInfo);
        // A null or empty encoding writes an empty file, which overwrites any earlier record.
        if(TextUtils.isEmpty(content)){
            content = "";
        }
        try {
            File file = new File(slicesFile);
            if(ChaosLog.isEnabled()) {
                ChaosLog.debug("saveSlices=>" + content);
            }
            fileOutputStream = new FileOutputStream(file);
            // Bytes are written in the platform default charset, the same one loadSlices uses when
            // building the String.
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            if(ChaosLog.isEnabled()) {
                ChaosLog.warn("saveSlices FileNotFoundException "+e.getMessage());
            }
        } catch (IOException e) {
            if(ChaosLog.isEnabled()) {
                ChaosLog.warn("saveSlices IOException " + e.getMessage());
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static void parseSlices(String slices, CacheInfo prevCacheInfo) {
        ChaosLog.debug("stringToSlices : "+slices);

        try {
            JSONObject object = new JSONObject(slices);
            CacheInfo.Serializer.decode(prevCacheInfo,object );

        } catch (JSONException e) {
            if(ChaosLog.isEnabled()) {
                ChaosLog.error("SliceUtil.stringToSlices JSONException", e);
            }
            // Exceptions thrown while reading the plain-text form are caught and logged here.
            try {
            // Plain-text form: the digits before the first colon, then a comma list of number
            // pairs.
            int index = slices.indexOf(":");
            if(index == -1)
                return;
            int fileSize = Integer.valueOf(slices.substring(0, index));
            String sliceInfo = slices.substring(index + 1);
            // The stored size is the prefix minus the length of the text after the colon, e.g.
            // "1000:0,5" gives 1000 - 3 = 997.
            prevCacheInfo.setFileSize(fileSize - sliceInfo.length());

            String[] array = sliceInfo.split(",");
            ArrayList<ProxySlice> slicesTmp = new ArrayList<>();

            // The second number of each pair becomes the slice's current offset, and its end
            // offset stays unset. An odd count throws here and is caught below, leaving the size
            // set but the slices unset.
            for (int i = 0; i < array.length; ) {
                int start = Integer.valueOf(array[i++]);
                int end = Integer.valueOf(array[i++]);
                ProxySlice slice = new ProxySlice(start, end);
                slicesTmp.add(slice);
            }
            prevCacheInfo.setSlices(slicesTmp);
            } catch (Exception ex) {
                if(ChaosLog.isEnabled()) {
                    ChaosLog.error("SliceUtil.stringToSlices Exception", ex);
                }
            }
        }catch (Exception e){
            if(ChaosLog.isEnabled()) {
                ChaosLog.error("SliceUtil.stringToSlices Exception", e);
            }
        }
    }
}
