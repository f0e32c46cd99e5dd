/*
 * Lazily created singleton giving region strings: the current region stored in the PUSH
 * preferences, or null when unset.
 */
package app.xml;

import prefs.PrefsHelper;

public class RegionHelper {

  private static volatile RegionHelper instance;

  public static RegionHelper getInstance() {
    if (instance == null) {
      synchronized (RegionHelper.class) {
        if (instance == null) {
          instance = new RegionHelper();
        }
      }
    }
    return instance;
  }

  public synchronized String getCurrentRegion() {
    return PrefsHelper.getString("PUSH", "key_current_region", null);
  }

  public String getRegionCode(long deviceId) {
    // The device id is ignored; every call returns "us".
    return defaultRegion(deviceId);
  }

  private String defaultRegion(long deviceId) {
    return "us";
  }

}
