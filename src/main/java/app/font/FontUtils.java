/*
 * Static helpers for finding, naming, downloading and unpacking font files. normalizeFontName maps
 * display names to file base names, and both indexOfFont and TypefaceLoader rely on it. Downloaded
 * fonts live under fontDir. queueFontDownloads turns a material's JSON font list into download
 * tasks keyed by the md5 of each URL. unzipFontPackage extracts the first entry of a downloaded
 * archive next to it and reports the outcome as an UnzipResult.
 */
package app.font;

import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.loader.CursorMapper;
import app.file.FileUtils;
import app.meltenor.db.MelteNorDbHelper;
import download2.DownloadTaskManager;
import frame.GlideRequestsFactory;
import logging.Logger2;

public class FontUtils {
    /**
     * Absolute directory under the app's external files path. It ends with a slash so file names
     * can be appended directly, as TypefaceLoader does.
     */
    public static final String fontDir = FileUtils.getExternalFilesPath(BaseApplication.getApplication()) + "/material/fonts/";
    public static boolean fontsEnabled = true;

    /**
     * Returns 0 both for a match at the first position and when the list is null or empty, the
     * name is empty, or nothing matches. The query is normalized and lower-cased, then compared
     * case-insensitively to each font name and ttf name: "Segoe Script" becomes "segoescript" and
     * matches an entry whose ttf name is "SegoeScript".
     */
    public static int indexOfFont(List<FontEntity> fonts, String ttfName) {

        int index = 0;
        if (fonts != null && !fonts.isEmpty() && !TextUtils.isEmpty(ttfName)) {
            String name = normalizeFontName(ttfName).toLowerCase();
            for (int i = 0, size = fonts.size(); i < size; i++) {
                FontEntity font = fonts.get(i);
                String fontName = font.getFontName();
                String fontTtfName = font.getTtfName();

                if ((!TextUtils.isEmpty(fontName) && fontName.toLowerCase().equals(name.toLowerCase()))
                        || (!TextUtils.isEmpty(fontTtfName) && fontTtfName.toLowerCase().equals(name.toLowerCase()))) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * 获取字体别名
     */
    public static String getFontAlias(String font) {
        // Matches by substring, so any name containing 华康少女 maps to DFShaoNvW5. All other names
        // give null.
        String ret = null;
        if (font.contains("华康少女")) {
            ret = "DFShaoNvW5";
        }
        return ret;
    }

    /**
     * Only exact, case-sensitive matches are mapped, to the base names used for asset and font
     * file names. Unknown names come back unchanged.
     */
    public static String normalizeFontName(String name) {
        switch (name) {
            case "Freestyle Script": {
                return "FreestyleScriptPlain";
            }
            case "文悦新青年": {
                return "WenYue-XinQingNianTi-W8";
            }
            case "Segoe Script": {
                return "SegoeScript";
            }
            case "BigruixianLightGB4.0": {
                return "CloudruixiantiGB2.0";
            }
            case "AaChunzhenpinyintiNon-CommercialUse": {
                return "AaChunzhenpinyinti(Non-CommercialUse)";
            }
            case "Senty Golden Bell": {
                return "SentyGoldenBell";
            }
            case "ZXF-First-Love-Story-Trial": {
                return "字心坊初恋物语";
            }
            case "ZXF-HongChao-BangShu": {
                return "字心坊鸿潮榜书";
            }
            case "华康少女文字W5": {
                return "DFShaoNvW5";
            }
            case "HYHeiLiZhiTiJ Regular": {
                return "HYHeiLiZhiTiJ";
            }
            case "HYMiaoHunTiJ Regular": {
                return "HYMiaoHunTiJ";
            }
            case "HYPPTiJ Regular": {
                return "HYPPTiJ";
            }
            case "HYShangWeiShouShuJ Regular": {
                return "HYShangWeiShouShuJ";
            }
            default: {
                return name;
            }
        }
    }

    /**
     * A null font counts as unavailable. A local font always counts as available, an online one
     * only when its download status is 2.
     */
    public static boolean isLocallyAvailable(FontEntity font) {
        if (font == null) {
            return false;
        }

        return !font.isOnline() || font.getDownloadStatus() == 2;
    }

    @MainThread
    public static void preloadFile(String url) {
        // Calls made off the main thread return without doing anything instead of failing.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }

        // downloadOnly fetches the file into Glide's cache. The target ignores the result, so the
        // cached file is the only effect.
        GlideRequestsFactory.with(BaseApplication.getApplication()).downloadOnly().load(url).into(new SimpleTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File resource, Transition<? super File> transition) {

            }
        });
    }

    public static void queueFontDownloads(MaterialEntity material) {
        // Expects a JSON array of objects, each holding font_url and id. A missing key throws
        // JSONException, which ends parsing, yet fonts collected before it are still queued below.
        final String fonts = material.getFonts();
        if (TextUtils.isEmpty(fonts)) {
            return;
        }

        List<DownloadEntity> fontsList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(fonts);
            for (int i = 0, size = array.length(); i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                String downloadUrl = object.getString("font_url");
                long fontId = object.getLong("id");
                if (TextUtils.isEmpty(downloadUrl)) {
                    //过滤掉没有url的字体
                    continue;
                }

                // This md5 of the URL is the same key mergeFontBeans stores as md5 and that
                // DOWNLOAD_STATUS rows are looked up by.
                final long materialId = CursorMapper.md5Long(downloadUrl);
                FontEntity entity = new FontEntity();
                entity.id2 = materialId;
                entity.setFontId(fontId);
                entity.setUrl(downloadUrl);

                {
                    String sql = "SELECT DOWNLOAD_STATUS FROM DOWNLOAD_STATUS WHERE MATERIAL_ID=" + materialId;
                    Cursor c = null;
                    try {
                        c = MelteNorDbHelper.getInstance().query(sql);
                        // A font is queued when its status row holds 0 or 3, or when no row
                        // exists. Any other status skips it, and a query error logs and skips only
                        // this font.
                        if (c != null && c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex("DOWNLOAD_STATUS"));
                            //状态为3或0的添加到下载队列里
                            if (status == 3 || status == 0) {
                                fontsList.add(entity);
                            }
                        } else {
                            //尚未入库的也添加到下载次队列里
                            fontsList.add(entity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //批量添加下载任务
        if (!fontsList.isEmpty()) {
            // All collected tasks are handed over in one addAll call.
            DownloadTaskManager.getInstance().addAll(fontsList);
        }
    }

    /**
     * 解压字体包
     *
     * @return 解压结果，成功时包含解压出的字体文件路径
     */
    public static synchronized UnzipResult unzipFontPackage(String fileUri) {
        // Synchronized on the class, so extractions run one at a time. Result codes are 0 on
        // success, -1 for FileNotFoundException and -2 for any other failure. The path is null
        // unless the code is 0.
        Logger2.info("FontDownloadManager", "开始解压字体zip包");
        File file = new File(fileUri);
        ZipFile zipFile = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        String unzipFontPath = null;
        int unzipStatus = 0;
        try {
            zipFile = new ZipFile(fileUri);
            // An archive without entries makes nextElement throw, which lands in the generic catch
            // with code -2.
            ZipEntry zipEntry = zipFile.entries().nextElement(); //只解压第一个文件
            String fontName = zipEntry.getName();
            unzipFontPath = file.getParent() + "/" + fontName;
            File tmpFontFile = new File(unzipFontPath);
            // Rejects entries that resolve outside the archive's folder. For an archive in
            // /x/fonts, an entry named ../a.ttf resolves to /x/a.ttf, lacks the /x/fonts/ prefix
            // and ends with code -2.
            String basePath = new File(file.getParent() + "/").getCanonicalPath();
            if (!tmpFontFile.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IOException("Invalid zip entry: " + fontName);
            }
            inputStream = zipFile.getInputStream(zipEntry);
            if (!tmpFontFile.exists()) {
                // Creates the folders named in the entry path, e.g. the entry sub/a.ttf needs sub.
                tmpFontFile.getParentFile().mkdirs();
            }
            outputStream = new FileOutputStream(unzipFontPath);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) outputStream.write(buffer, 0, len);
            unzipStatus = 0;
            //原始的zip文件没必要再保留下来。
            File bakFile = new File(fileUri);
            if (bakFile.exists()) {
                // The archive is deleted again in finally, so it is removed whether extraction
                // succeeds or fails.
                bakFile.delete();
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subtype of IOException, so this catch must stay before
            // the IOException one to produce -1.
            Logger2.error("FontDownloadManager", "FileNotFountException: " + e.toString());
            e.printStackTrace();
            unzipStatus = -1;
            unzipFontPath = null;
        } catch (IOException e) {
            Logger2.error("FontDownloadManager", "IOException: " + e.toString());
            e.printStackTrace();
            unzipStatus = -2;
            unzipFontPath = null;
        } catch (Exception e) {
            e.printStackTrace();
            unzipStatus = -2;
            unzipFontPath = null;
        } finally {
            // Each stream is closed in its own try, so one close failure does not skip the others.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (file.exists()) {
                file.delete();
            }
        }
        return new UnzipResult(unzipStatus, unzipFontPath);
    }

    /**
     * Holds code 0 with the extracted path on success, and a negative code with a null path
     * otherwise.
     */
    public static class UnzipResult {
        public int code;
        public String path;

        public UnzipResult(int code, String path) {
            this.code = code;
            this.path = path;
        }
    }
}
