package net.mivorio.dev657924.app648290;

import android.app.Activity;

final class Access {

    static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing();
    }
}
