package net.mivorio.dev657924.app648290;

import android.content.Context;

/** The app's label, as named in "Listening to <app>". */
final class AppColors {

    private AppColors() {
    }

    /** The resource id of the app's label (0 if the label is plain text). */
    static int defaultColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int id) {
        return id > 0 ? context.getString(id)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
