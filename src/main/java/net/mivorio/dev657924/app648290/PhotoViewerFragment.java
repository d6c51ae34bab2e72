/*
 * Builds one photo page from its argument bundle. The photo comes from BitmapCache or is decoded
 * synchronously and then cached, while the title, caption and panel state come from the arguments.
 * showCaptions lets the hosting screen change the panel later. Visibility lives in captionsShown
 * and, for user changes, in the arguments, so it survives recreation.
 */
package net.mivorio.dev657924.app648290;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** One page of the photo screen: the photo, with its title and caption in a panel at the bottom. */
public class PhotoViewerFragment extends Fragment {

    private static final String ASSET_PATH = "assetPath";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String SHOW_CAPTIONS = "showCaptions";

    /**
     * Set by newInstance but not kept in the arguments, so a fragment recreated by the system
     * starts with null here and onCreate falls back to the shared instance.
     */
    private BitmapCache cache;
    private boolean captionsShown;
    private SlidingPanel captionPanel;

    static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean showCaptions, BitmapCache cache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ASSET_PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(SHOW_CAPTIONS, showCaptions);
        fragment.setArguments(args);
        fragment.cache = cache;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing flag defaults to shown.
        captionsShown = getArguments().getBoolean(SHOW_CAPTIONS, true);
        if (cache == null) {
            cache = BitmapCache.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_page, container, false);
        String assetPath = getArguments().getString(ASSET_PATH);
        BitmapDrawable photo = cache.get(assetPath);
        if (photo == null) {
            // On a miss the photo is decoded on the main thread, with the longer screen side as
            // the size: 1920 for a 1080 by 1920 screen.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            photo = ThumbnailLoadTask.decodeAsset(getActivity(), assetPath, Math.max(metrics.widthPixels, metrics.heightPixels));
            // A failed decode is not cached, so the page shows no photo and the next view creation
            // tries again.
            if (photo != null) {
                cache.put(assetPath, photo);
            }
        }
        ImageView photoView = (ImageView) view.findViewById(R.id.photo);
        photoView.setImageDrawable(photo);
        // Long-press on the photo opens the screen's context menu (wallpaper, share).
        registerForContextMenu(photoView);
        ((TextView) view.findViewById(R.id.photo_title)).setText(getArguments().getString(TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(getArguments().getString(CAPTION));
        captionPanel = (SlidingPanel) view.findViewById(R.id.caption_panel);
        // false applies the starting state without animating it.
        captionPanel.setShown(captionsShown, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view, so showCaptions on a page without a view only updates the flags.
        captionPanel = null;
    }

    /**
     * Shows or hides the title and caption. updateState: the user toggled captions on this page, so
     * the choice is stored and animated; otherwise the page is only redrawn.
     */
    void showCaptions(boolean visible, boolean updateState) {
        // Kept even without a view, so the next onCreateView shows the panel in this state.
        captionsShown = visible;
        if (updateState) {
            // Writing into the argument bundle lets onCreate read the user's choice back after
            // recreation.
            getArguments().putBoolean(SHOW_CAPTIONS, visible);
        }
        if (captionPanel != null) {
            captionPanel.setShown(visible, updateState);
        }
    }
}
