/*
 * Keeps the font menu's list and its single selected index in step with a shared
 * FontListRepository view model and with download events. The view model's three LiveData streams
 * are observed on the activity. The font list stream fills the list and, on the first success,
 * sets the loaded flag and picks the default font; index and name changes are ignored until then.
 * Selection changes go through updateSelection, which redraws the old and new rows and notifies
 * registered listeners. EventBus download events refresh entries, and the activity's ON_DESTROY
 * unregisters the presenter and clears its listeners.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.meltenor.data.Resource;

import java.util.ArrayList;
import java.util.List;

import kn.FontMenuView;
import kn.StickerAnalyticsListener;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.font.FontListRepository;
import app.font.FontUtils;
import download2.DownloadTaskManager;
import utils.NetworkUtils;

public class FontPresenter implements LifecycleObserver {
    private FontMenuView view;

    private ArrayList<StickerAnalyticsListener> listeners = new ArrayList<>();
    private List<FontEntity> fonts = new ArrayList<>();

    /**
     * -1 means nothing is selected; updateSelection is the only writer.
     */
    private int selectedIndex = -1;

    private String defaultFontName = "SystemFont";

    /**
     * Set after the first successful font list; until then, selection index and font name events
     * are dropped.
     */
    private boolean loaded = false;

    private FontListRepository viewModel;

    FontPresenter(FontMenuView view, FragmentActivity activity, boolean isListener, String defaultFontName) {
        this.view = view;

        // The activity is added as a listener only when requested and only when it implements the
        // listener interface.
        if (isListener && activity instanceof StickerAnalyticsListener) {
            listeners.add(((StickerAnalyticsListener) activity));
        }

        activity.getLifecycle().addObserver(this);
        EventBus.getDefault().register(this);

        // Stays in the loading state until onFontsLoaded receives a successful, non-null list.
        view.setLoading(true);

        FontPresenter presenter = this;

        viewModel = ViewModelProviders.of(activity).get(FontListRepository.class);

        viewModel.getStatusLiveData().observe(activity, integer -> presenter.onSelectedIndexChanged(integer));
        viewModel.getMessageLiveData().observe(activity, s -> presenter.onFontNameChanged(s));
        // The lambda passes the constructor argument, not the field, so the first load always
        // picks the name given here.
        viewModel.getFontsLiveData().observe(activity, resource -> presenter.onFontsLoaded(defaultFontName, resource));
    }

    /**
     * Preloads the selected-state thumbnail and queues the font for download; no selection happens
     * here.
     */
    private void useFont(FontEntity font) {
        FontUtils.preloadFile(font.getThumbnailSelected());
        DownloadTaskManager.getInstance().add(font);
    }

    private void onSelectedIndexChanged(Integer index) {
        if (index != null && loaded) {
            updateSelection(index);
        }
    }

    private void onFontNameChanged(String fontName) {
        if (!loaded) {
            return;
        }
        if (TextUtils.isEmpty(fontName)) {
            updateSelection(-1);
        } else {
            // The name is remembered in defaultFontName, then resolved against the current list.
            this.defaultFontName = fontName;
            selectFontByName(fontName);
        }
    }

    private void onFontsLoaded(String defaultFontName, Resource<List<FontEntity>> resource) {
        if (resource == null) {
            return;
        }

        if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
            fonts.clear();
            fonts.addAll(resource.data);

            view.setLoading(false);
            view.onFontListRefreshed(resource.extra);

            // Later successful loads replace the list but keep selectedIndex as a plain position;
            // only the first load resolves the default name.
            if (!loaded) {
                selectFontByName(defaultFontName);
                loaded = true;
            }
        }
    }

    /**
     * With users set, the index goes through the view model's LiveData, so the status observer
     * applies it; otherwise the selection changes only here.
     */
    private void selectFont(int newIndex, FontEntity newFont, boolean users) {
        if (users) {
            viewModel.getStatusLiveData().setValue(newIndex);
        } else {
            updateSelection(newIndex);
        }
    }

    private void selectFontByName(String defaultFontName) {
        // A font that is found and available on the device selects its index. One that is found
        // but not on the device falls back to index 0, and a name that is not found clears the
        // selection to -1.
        int index = FontUtils.indexOfFont(getFonts(), defaultFontName);
        if (index >= 0) {
            FontEntity font = getFonts().get(index);
            if (FontUtils.isLocallyAvailable(font)) {
                selectFont(index, null, false);
            } else {
                selectFont(0, null, false);
            }
        } else {
            selectFont(-1, null, false);
        }
    }

    private void updateSelection(int index) {
        int lastIndex = selectedIndex;
        // Equal indexes return early, so repeated LiveData values cause no redraw or listener
        // calls.
        if (index == lastIndex) {
            return;
        }
        selectedIndex = index;

        // Both rows are redrawn: moving from 2 to 5 calls onItemChanged(2) and then
        // onItemChanged(5).
        if (lastIndex >= 0) {
            view.onItemChanged(lastIndex);
        }

        if (selectedIndex >= 0) {
            view.onItemChanged(selectedIndex);
        }

        // Listeners hear only about a valid, non-null font; clearing the selection to -1 notifies
        // nobody.
        if (index >= 0 && index < getFonts().size()) {
            FontEntity font = getFonts().get(index);
            if (font != null) {
                for (StickerAnalyticsListener listener : listeners) {
                    listener.onFontSelected(font);
                }
            }
        }
    }

    public void addListener(StickerAnalyticsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public @NonNull
    List<FontEntity> getFonts() {
        return fonts;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isSelected(int i) {
        return selectedIndex == i;
    }

    public void onFontClick(int position) {
        // The position must be within the list, because get throws otherwise.
        FontEntity font = getFonts().get(position);
        // Online fonts with status 0 or 3 take the download path, while fonts at status 2 or
        // offline fonts are selected via LiveData. Any other status does nothing.
        if (font.isOnline() && (font.getDownloadStatus() == 0 || font.getDownloadStatus() == 3)) {
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                view.onFontClicked(R.string.material_center_feedback_error_network);
            } else if (!NetworkUtils.isWifi(BaseApplication.getApplication()) && FontUtils.fontsEnabled) {
                view.showNetworkAlert(font);
            } else {
                useFont(font);
            }
        } else if (font.getDownloadStatus() == 2 || !font.isOnline()) {
            selectFont(position, font, true);
        }
    }

    public void notifyDownloadedFonts(int position) {
        FontEntity font = getFonts().get(position);
        // Proceeds only when the tapped font is null, offline or at status 2, and then reports
        // every online font at status 2. If there are none, listeners are not called.
        if (font == null || !font.isOnline() || font.getDownloadStatus() == 2) {
            if (listeners != null) {
                ArrayList<FontEntity> entities = new ArrayList<>();
                for (FontEntity f : fonts) {
                    if (f.isOnline() && f.getDownloadStatus() == 2) {
                        entities.add(f);
                    }
                }
                if (entities.isEmpty()) {
                    return;
                }
                for (StickerAnalyticsListener listener : listeners) {
                    listener.onDownloadedFonts(entities);
                }
            }
        }
    }

    public void applyFontAfterDownload(FontEntity stickerEntity) {
        // Clears the shared flag before downloading, so onFontClick no longer asks before
        // downloads off Wi-Fi.
        FontUtils.fontsEnabled = false;
        useFont(stickerEntity);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Tied to the activity's ON_DESTROY, this pairs with the constructor's EventBus
        // registration and drops listener references.
        EventBus.getDefault().unregister(this);
        listeners.clear();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadEntity downloadEntity) {
        if (!(downloadEntity instanceof FontEntity)) {
            return;
        }
        // indexOf matches by FontEntity.equals, so the event may carry a different instance from
        // the one held in the list.
        int position = getFonts().indexOf(downloadEntity);
        if (position < 0) {
            return;
        }
        FontEntity currentFont = getFonts().get(position);
        // When the hash codes differ, the list's own instance is given the event's download
        // fields, so its row draws current values.
        if (currentFont.hashCode() != downloadEntity.hashCode()) {
            currentFont.id2 = downloadEntity.id2;
            currentFont.setDownloadStatus(downloadEntity.getDownloadStatus());
            currentFont.setDownloadProgress(downloadEntity.getDownloadProgress());
            currentFont.setDownloadedTime(downloadEntity.getDownloadedTime());
            currentFont.setFontPath(((FontEntity) downloadEntity).getFontPath());
            currentFont.setTtfName(((FontEntity) downloadEntity).getTtfName());
        }
        // A status-0 event for the selected font moves the selection to index 0 through LiveData.
        if (downloadEntity.getDownloadStatus() == 0 && position == selectedIndex) {
            selectFont(0, getFonts().get(0), true);
        }
        view.onItemChanged(position);
    }
}
