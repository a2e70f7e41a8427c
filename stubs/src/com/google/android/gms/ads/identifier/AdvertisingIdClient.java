/*
 * Stand-in for Google Play services' AdvertisingIdClient, which is not served here. It answers as a
 * device without Play services does: getAdvertisingIdInfo throws. Only a test's own call to
 * setAdvertisingIdInfoForTest gives it an ID.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
  private static volatile Info testInfo;

  public static void setAdvertisingIdInfoForTest(Info info) {
    testInfo = info;
  }

  public static Info getAdvertisingIdInfo(Context context) throws IOException {
    Info info = testInfo;
    if (info == null) {
      throw new IOException("Google Play services is not available");
    }
    return info;
  }

  public static final class Info {
    private final String id;
    private final boolean limitAdTrackingEnabled;

    public Info(String id, boolean limitAdTrackingEnabled) {
      this.id = id;
      this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() {
      return id;
    }

    public boolean isLimitAdTrackingEnabled() {
      return limitAdTrackingEnabled;
    }
  }
}
