package loader;

import android.content.Context;
import android.util.Log;

import com.getkeepsafe.relinker.MissingLibraryException;
import com.getkeepsafe.relinker.ReLinker;

/**
 * The native-library loader that the engines call, under the name the code imports: hands each
 * load to ReLinker (com.getkeepsafe.relinker), with the caller's logger where one is given. This
 * build packages none of the engines' native libraries (the engines are stand-ins), so a library
 * that ReLinker can't find is logged and skipped instead of ending the caller's start-up.
 */
public class NativeLibraryLoader {

    /** Receives the loader's progress messages. */
    public interface Logger {
        void log(String message);
    }

    public interface LastSceneSetting extends Logger {
    }

    public interface LogCallback extends Logger {
    }

    /** A loader that reports to one logger (or to none). */
    public static class Instance {
        private final Logger logger;

        Instance(Logger logger) {
            this.logger = logger;
        }

        public void loadLibrary(Context context, String library) {
            try {
                if (logger == null) {
                    ReLinker.loadLibrary(context, library);
                } else {
                    ReLinker.log(logger::log).loadLibrary(context, library);
                }
            } catch (MissingLibraryException e) {
                Log.w("NativeLibraryLoader", "not packaged in this build: " + library);
            }
        }

        public void load(Context context, String library) {
            loadLibrary(context, library);
        }
    }

    public static Instance getInstance() {
        return new Instance(null);
    }

    public static Instance getInstance(Logger logger) {
        return new Instance(logger);
    }

    public static Instance with(Logger logger) {
        return new Instance(logger);
    }

    public static Instance withLogger(Logger logger) {
        return new Instance(logger);
    }

    public static void load(Context context, String library) {
        getInstance().loadLibrary(context, library);
    }

    public static void loadLibrary(Context context, String library) {
        getInstance().loadLibrary(context, library);
    }
}
