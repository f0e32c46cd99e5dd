package com.renvozo.meitupic.meltenor.module;

import app.callback5.ValueListener;
import app.net.download.ResumableFileHandler;

import android.graphics.Bitmap;

import com.renvozo.core.photosegment.MTPhotoSegment;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.util.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the model modules (ModuleEnum) that some materials and tools need: each module is one zip
 * package at MODULE_URL + folder name + ".zip", unpacked into the module's folder. A listener
 * hears the progress of its modules (onIndexChanged, 0 to 100) and the end (onToggled: true when
 * every module is usable).
 */
public class ModuleDownloadManager {

    public static final String MODULE_URL = "https://photocdn.example/modules/";

    private static final ModuleDownloadManager INSTANCE = new ModuleDownloadManager();

    /** Progress of each module being fetched, 0 to 100. */
    private final Map<ModuleEnum, Integer> running = new HashMap<>();
    private final Map<ValueListener, ModuleEnum[]> listeners = new HashMap<>();

    public static ModuleDownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches each module of modules that isn't usable and isn't being fetched already.
     *
     * @return false when modules is empty
     */
    public boolean startDownload(ValueListener listener, ModuleEnum... modules) {
        if (modules == null || modules.length == 0) {
            return false;
        }
        List<ModuleEnum> toFetch = new ArrayList<>();
        synchronized (this) {
            if (listener != null) {
                listeners.put(listener, modules);
            }
            for (ModuleEnum module : modules) {
                if (!module.isUsable() && !running.containsKey(module)) {
                    running.put(module, 0);
                    toFetch.add(module);
                }
            }
        }
        if (toFetch.isEmpty()) {
            notifyListeners();
        }
        for (ModuleEnum module : toFetch) {
            fetch(module);
        }
        return true;
    }

    public synchronized void removeListener(ValueListener listener) {
        listeners.remove(listener);
    }

    public boolean isModuleReady(ModuleEnum module) {
        return module.isUsable();
    }

    /** True when every module that the material's feature flags name is usable. */
    public boolean isModuleReady(MaterialEntity material) {
        ModuleEnum[] modules = ModuleUtils.getModulesByFlags(material.getMaterialFeature());
        return modules == null || isDownloaded(modules);
    }

    public boolean isDownloaded(ModuleEnum[] modules) {
        for (ModuleEnum module : modules) {
            if (!module.isUsable()) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isDownloading(ModuleEnum module) {
        return running.containsKey(module);
    }

    /** Mean progress of the modules, a usable one counting 100 and one not started 0. */
    public synchronized int getDownloadProgress(ModuleEnum[] modules) {
        if (modules.length == 0) {
            return 0;
        }
        int sum = 0;
        for (ModuleEnum module : modules) {
            Integer progress = running.get(module);
            sum += progress != null ? progress : module.isUsable() ? 100 : 0;
        }
        return sum / modules.length;
    }

    private void fetch(final ModuleEnum module) {
        final File zip = new File(BaseApplication.getApplication().getCacheDir(), "module_" + module.getFolderName() + ".zip");
        HttpRequest2 request = new HttpRequest2();
        request.url(MODULE_URL + module.getFolderName() + ".zip");
        HttpClient.getInstance().requestAsync(request, new ResumableFileHandler(zip.getAbsolutePath()) {
            @Override
            public void onDownloadStart(long fileRealLength, long httpFileLength) {
            }

            @Override
            public void onProgress(long fileRealLength, long httpFileLength, long writtenLength) {
                if (fileRealLength > 0) {
                    synchronized (ModuleDownloadManager.this) {
                        running.put(module, (int) (writtenLength * 99 / fileRealLength));
                    }
                    notifyListeners();
                }
            }

            @Override
            public void onFinish(long fileRealLength, long httpFileLength, long writtenLength) {
                module.delete();
                ZipUtils.unzip(zip.getAbsolutePath(), module.getModulePath());
                zip.delete();
                finish(module);
            }

            @Override
            public void onFailure(HttpRequest2 request, int statusCode, Exception e) {
                zip.delete();
                finish(module);
            }
        });
    }

    private void finish(ModuleEnum module) {
        synchronized (this) {
            running.remove(module);
        }
        notifyListeners();
    }

    /**
     * Tells each listener the progress of its modules, and once none of them is being fetched any
     * more, whether all are usable; a listener that has heard the end is dropped.
     */
    private void notifyListeners() {
        Map<ValueListener, ModuleEnum[]> copy;
        synchronized (this) {
            copy = new HashMap<>(listeners);
        }
        for (Map.Entry<ValueListener, ModuleEnum[]> entry : copy.entrySet()) {
            ModuleEnum[] modules = entry.getValue();
            boolean done = true;
            synchronized (this) {
                for (ModuleEnum module : modules) {
                    done &= !running.containsKey(module);
                }
            }
            ValueListener listener = entry.getKey();
            if (done) {
                synchronized (this) {
                    if (listeners.remove(listener) == null) {
                        continue;
                    }
                }
                listener.onIndexChanged(100);
                listener.onToggled(isDownloaded(modules));
            } else {
                listener.onIndexChanged(getDownloadProgress(modules));
            }
        }
    }

    /**
     * The module's segmentation mask of image (one face at most), run by the segmentation engine on
     * the module's model; null when the image or the module isn't there or the engine finds nothing.
     */
    public static Bitmap extractModuleMask(Bitmap image, ModuleEnum module) {
        if (image == null || image.isRecycled() || !module.isUsable()) {
            return null;
        }
        MTPhotoSegment segment = new MTPhotoSegment(module.getModulePath(), MTPhotoSegment.CPU,
                BaseApplication.getApplication().getAssets(), BaseApplication.getApplication());
        try {
            return segment.Run(image, 1, true);
        } finally {
            segment.release();
        }
    }

    /** extractModuleMask on a native image; the mask comes back as a native image too. */
    public static NativeBitmap extractMask(NativeBitmap image, ModuleEnum module) {
        Bitmap mask = image == null ? null : extractModuleMask(image.getImage(), module);
        return mask == null ? null : NativeBitmap.createBitmap(mask);
    }
}
