// Stand-in for the ad service: the screens hand it their ad slot (R.id.contentAdLayout), and it
// shows nothing there.
package net.mivorio.dev657924.app648290;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void load(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }

    public static void refresh() {
    }
}
