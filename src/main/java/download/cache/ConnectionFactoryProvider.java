package download.cache;

import app.callback3.OkHttpSourceFactory;
import app.callback3.SourceFactory;

import com.renvozo.chaos.ChaosConfig;

/** The connection factory of the video sources: the caller's, else the OkHttp one of the app. */
public final class ConnectionFactoryProvider {

    private ConnectionFactoryProvider() {
    }

    public static SourceFactory wrap(SourceFactory factory) {
        return factory != null ? factory : new OkHttpSourceFactory(ChaosConfig.getInstance().getContext(), null);
    }
}
