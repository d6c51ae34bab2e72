package net.mivorio.dev657924.app648290;

import android.app.Activity;
import android.content.Intent;

/** Starts the screens that a screen opens. */
final class ActivityLauncher {

    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
