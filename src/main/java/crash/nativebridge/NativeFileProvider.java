package crash.nativebridge;

import java.io.File;

/**
 * The files a native crash component wrote for one session; each may be null.
 */
public interface NativeFileProvider {

    File getMinidumpFile();

    File getMetadataFile();

    File getSessionFile();

    File getAppFile();

    File getDeviceFile();

    File getOsFile();
}
