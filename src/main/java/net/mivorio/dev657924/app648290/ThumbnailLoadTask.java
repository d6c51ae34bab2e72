/*
 * Loads a scaled-down image from the app's assets for an ImageView, off the main thread. The
 * constructor records the view's layout width as the target size. doInBackground decodes the asset
 * and stores the result in BitmapCache under the asset path. onPostExecute sets the drawable only
 * if the view's tag still equals that path, and then clears the tag. Callers must therefore tag
 * the view with the asset path before executing the task, or the image is cached but never shown.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset photo near the view's fixed width, caches it, and shows it if the view is still
 * tagged with that asset.
 */
final class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    private final ImageView view;
    private final String assetPath;
    private final Context context;
    private final int size;

    ThumbnailLoadTask(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
        // Keeps the application context for assets, resources and the cache, rather than the
        // view's own context.
        this.context = view.getContext().getApplicationContext();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only the width counts. A view with no layout params, or with MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2), yields a size of 0 or below, which turns sampling off.
        this.size = params != null ? params.width : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        BitmapDrawable drawable = decodeAsset(context, assetPath, size);
        if (drawable != null) {
            // Cached even when the view will no longer show it, so a later request for the same
            // path can reuse it.
            BitmapCache.getInstance(context).put(assetPath, drawable);
        }
        return drawable;
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Clearing the tag marks the view as filled, so a later task for the same path does
            // not set it again.
            view.setTag(null);
        }
    }

    /** Decodes an asset image, halving it while both sides stay at least size (no sampling if size <= 0). */
    static BitmapDrawable decodeAsset(Context context, String assetPath, int size) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight; it allocates no pixels.
            options.inJustDecodeBounds = true;
            InputStream in = context.getAssets().open(assetPath);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            int sample = 1;
            // Doubles the sample while both halved sides stay at least size. Example: a 1000x800
            // image with size 200 tries 2 (500, 400) and then 4 (250, 200), stops at 8 (125 <
            // 200), and decodes at 4, giving 250x200.
            while (size > 0 && options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
                sample *= 2;
            }
            // A fresh Options clears inJustDecodeBounds. The asset is opened again because the
            // bounds pass consumed the first stream.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = context.getAssets().open(assetPath);
            try {
                return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in, null, options));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An IOException from either open or close gives null, so the task caches and shows
            // nothing.
            return null;
        }
    }
}
