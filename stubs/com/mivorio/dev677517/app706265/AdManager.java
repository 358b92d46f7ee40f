// Stand-in for the ad network's manager: it shows no ad and leaves the ad container empty.
package com.mivorio.dev677517.app706265;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void attach(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }

    public static void onInterstitialHandled() {
    }
}
