/*
 * Loads the online font list from the json/font.json address and reconciles it with the previously
 * stored list. When a new FontBean arrives, mergeFontBeans renumbers and hashes the fresh entries,
 * keeps visible local fonts, and copies download state onto online fonts that still exist. It also
 * purges database rows and downloaded files of online fonts that vanished. sortFonts orders the
 * merged list in place, and two lazily created LiveData objects expose messages and status codes.
 */
package app.font;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontBean;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.meltenor.data.BaseDataRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.loader.CursorMapper;
import app.data.loader.ResourceLoader;
import app.meltenor.db.MelteNorDbHelper;
import app.network.ApiUrls;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtxx.global.config.AppConfig;

public class FontListRepository extends BaseDataRepository<FontBean, List<FontEntity>> {
    private MutableLiveData<String> messageLiveData;

    private MutableLiveData<Integer> statusLiveData;

    /**
     * Created on first call and reused afterwards, so observers and setters must go through this
     * getter rather than read the field, which stays null until then.
     */
    public MutableLiveData<String> getMessageLiveData() {
        if (messageLiveData == null) {
            messageLiveData = new MutableLiveData<>();
        }
        return messageLiveData;
    }

    public MutableLiveData<Integer> getStatusLiveData() {
        if (statusLiveData == null) {
            statusLiveData = new MutableLiveData<>();
        }
        return statusLiveData;
    }

    @Override
    protected ResourceLoader buildRequest() {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.buildApiUrl("json/font.json"));
        return new ResourceLoader.LoaderBuilder().setRequest(request).build();
    }

    @Override
    @NonNull
    protected List<FontEntity> extractData(@NonNull FontBean fontBean) {
        return fontBean.getData();
    }

    @Override
    protected void mergeFontBeans(FontBean original, FontBean newFontBean) {

        // Fresh entries are changed in place and this list grows with retained local fonts, so
        // newFontBean holds the merged result when this returns.
        List<FontEntity> newData = newFontBean.getData();
        //1. set 正确的order
        for (int i = 0, size = newData.size(); i < size; i++) {
            final FontEntity fontEntity = newData.get(i);
            // Order follows server position, e.g. the third entry gets order 2, and compareFonts
            // sorts on it. The md5 of the URL is the same key matched against
            // DOWNLOAD_STATUS.MATERIAL_ID when rows are deleted below.
            fontEntity.setOrder(i);
            fontEntity.setMd5(CursorMapper.md5Long(fontEntity.getUrl()));//写入md5
        }

        //找出需要删除的
        List<FontEntity> removed = new ArrayList<>();
        List<FontEntity> oldData = original.getData();

        //2. 把未隐藏的本地字体添加到列表，在线字体沿用本地的下载信息
        for (FontEntity old : oldData) {
            // Local fonts that are not hidden are appended after the fresh entries and keep their
            // old order value. Hidden local fonts are dropped from the list with no database or
            // file cleanup.
            if (!old.isOnline() && !old.getHide()) {
                newData.add(old);
                continue;
            }
            if (old.isOnline()) {
                // indexOf relies on FontEntity.equals. A match with a different URL keeps the
                // fresh entry but copies no download state onto it.
                int index = newData.indexOf(old);
                if (index >= 0) {
                    final FontEntity entity = newData.get(index);
                    //url相同说明是同一个字体
                    if (entity.getUrl().equals(old.getUrl())) {
                        entity.setFontPath(old.getFontPath());
                        entity.setDownloadedTime(old.getDownloadedTime());
                        entity.setDownloadProgress(old.getDownloadProgress());
                        entity.setDownloadStatus(old.getDownloadStatus());
                        entity.setTtfName(old.getTtfName());
                        entity.setDeleted(old.isDeleted());
                    }
                    continue;
                }
                // Online fonts the server no longer lists are collected for deletion.
                removed.add(old);
            }
        }

        if (removed.size() > 0) {
            // Builds the IN lists. E.g. fonts 7 and 9 with md5 values 11 and 22 give "7,9" and
            // "'11','22'". Cutting the trailing comma with substring needs at least one entry,
            // which the size check ensures.
            String fontIds = "", materialIds = "";
            for (FontEntity fontEntity : removed) {
                fontIds += fontEntity.getFontId() + ",";
                materialIds += "'"+fontEntity.getMd5()+"'"+",";
            }
            fontIds = fontIds.substring(0, fontIds.length() - 1);
            materialIds = materialIds.substring(0, materialIds.length() - 1);

            String sql1 = "DELETE FROM FONT_ENTITY WHERE FONT_ID IN(" + fontIds + ")";
            String sql2 = "DELETE FROM DOWNLOAD_STATUS WHERE MATERIAL_ID IN(" + materialIds + ")";

            //数据库删除成功时，再删除本地文件
            if (MelteNorDbHelper.getInstance().executeStatements(sql1, sql2)) {
                for (FontEntity removedEntity : removed) {
                    if (removedEntity.getDownloadStatus() == 2) {
                        File fontFile = new File(removedEntity.getFontPath());
                        if (fontFile.exists()) {
                            fontFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a negative value when font1 sorts first. With type 3, an offline font beats an
     * online one whatever their order: offline order 5 against online order 1 gives -1. Otherwise
     * the order difference decides: orders 1 and 5 give -4.
     */
    private static int compareFonts(int type, FontEntity font1, FontEntity font2) {
        //type为3时非在线字体置于上方，其余按照 order 从小到大排列
        if (type == 3) {
            if ((font1.isOnline() ^ font2.isOnline())) {
                return font1.isOnline() ? 1 : -1;
            }
        }
        return font1.getOrder() - font2.getOrder();
    }

    @Override
    protected void sortFonts(FontBean fontBean) {
        // The app language value is read once before sorting and passed as the type to
        // compareFonts.
        final int type = AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true);
        Collections.sort(fontBean.getData(), (f1, f2) -> compareFonts(type, f1, f2));
    }
}
