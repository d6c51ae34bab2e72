package net.mivorio.dev657924.app648290;

import android.content.Context;

/** The app's label, as named in "Listening to <app>". */
final class AppLabel {

    private AppLabel() {
    }

    /** The resource id of the app's label (0 if the label is plain text). */
    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int id) {
        return id > 0 ? context.getString(id)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
