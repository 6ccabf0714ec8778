package com.brirenex.lguduoanggrek;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads. The screens call it where a banner would be
 * loaded into their ad container and where ads would be refreshed.
 */
public class AdManager {

    /** Leaves the container (which may be null) empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
