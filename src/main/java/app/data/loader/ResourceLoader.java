package app.data.loader;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.meitupic.meltenor.data.Resource;

import java.util.List;
import java.util.Map;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import app.net.download.StringResponseHandler;

/**
 * Used to load the resources, to create an instance, use {@link LoaderBuilder} instead.
 *
 */
public class ResourceLoader {

    /**
     * Whether to load the local data from {@link android.database.sqlite.SQLiteDatabase}
     * no matter whether the local data is the latest version
     */
    private boolean loadLocal = true;

    /**
     * Request object fired to fetch the latest data from the network
     */
    private HttpRequest2 request;

    /**
     * Runs on a background thread, so LiveData is always updated with postValue. The order is
     * loading state, then local data, then network data.
     */
    private void doLoad(ResourceViewModel viewModel, Class clazz) {
        // Post loading event at first
        viewModel.getLiveData().postValue(Resource.<Object>loading());

        MaterialDataControl.resetDownloadingStatus();

        CursorMapper.loadJsonIfOutdated(clazz);

        // Load local data firstly, then fetch data from the network
        Object localData = null;

        // Load local data no matter the data is updated or not
        if (loadLocal) {
            try {
                // clazz needs an accessible no-arg constructor. On failure the error is only
                // logged, and localData stays null, so the network handler receives null as old
                // data.
                localData = clazz.newInstance();
                CursorMapper.bindFromDatabase(localData, clazz);

                if (localData != null) {
                    viewModel.onDataLoaded(localData);
                    // A false flag marks cached local data; the network result is posted with
                    // true.
                    viewModel.getLiveData().postValue(Resource.success(localData, false));
                }
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }

        }

        if (request != null) {
            // Captured so onDataUpdated can compare the local value with the network value.
            final Object initial = localData;
            HttpClient.getInstance().requestAsync(request, new StringResponseHandler() {

                @SuppressWarnings("unchecked")
                @Override
                public void onResponse(int statusCode,
                        Map<String, List<String>> headers, String data) {
                    Object o = GsonHolder.get().fromJson(data, clazz);
                    viewModel.onDataUpdated(initial, o);
                    // Network data replaces the local data and is then written back to the
                    // database for the next load.
                    viewModel.onDataLoaded(o);

                    viewModel.getLiveData().postValue(Resource.success(o, true));

                    // Do save object
                    CursorMapper.saveObject(o);
                }

                // A failed request posts nothing, so the last posted value (loading or local data)
                // remains.
                @Override
                public void onException(HttpRequest2 httpRequest2, Exception e) {

                }
            });
        }
    }

    /**
     * Fire a load request with the provided {@link ResourceViewModel} and its data's type,
     * operations are performed in the background thread.
     *
     * @param viewModel view model which processes the returned data
     * @param clazz data's type
     * @param <T> affected to data's type
     */
    @MainThread
    public <T> void load(@NonNull final ResourceViewModel<T> viewModel, final Class<T> clazz) {
        // Work is moved off the main thread because reading JSON and the database blocks.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doLoad(viewModel, clazz);
            }
        });
    }

    private ResourceLoader() {
    }

    /**
     * There is no setter for loadLocal, so every built loader reads local data.
     */
    public static class LoaderBuilder {

        /**
         * Whether to load the local data from {@link android.database.sqlite.SQLiteDatabase}
         * no matter whether the local data is the latest version
         */
        private boolean loadLocal = true;

        /**
         * Request object fired to fetch the latest data from the network
         */
        private HttpRequest2 request;

        /**
         * @param request the latest data request loader
         * @return current builder instance
         */
        public LoaderBuilder setRequest(HttpRequest2 request) {
            this.request = request;
            return this;
        }

        /**
         * Without a request, the loader reads only the local database.
         */
        public ResourceLoader build() {
            ResourceLoader loader = new ResourceLoader();
            loader.request = this.request;
            loader.loadLocal = this.loadLocal;
            return loader;
        }

    }
}
