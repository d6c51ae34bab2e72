/*
 * Drives the app under Robolectric from its launcher intent through the home list, the gallery
 * grid and the photo pager, checking what each screen shows and which intents it starts. Screens
 * are not launched by real navigation. Each helper takes the next started activity intent from the
 * previous screen's shadow, builds that activity with the same intent, then idles the main looper
 * so posted work such as thumbnail results lands before any assertion. Assets under FOLDER are the
 * reference bytes for decoded bitmaps, shared files and wallpaper data. Native graphics mode lets
 * decoded bitmaps be compared pixel by pixel with sameAs.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** The home list and the photo gallery, driven from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeAndGalleryTest {

    /**
     * Asset folder that holds the gallery's photos and thumbnails. It also appears verbatim as the
     * path part of the share content URI asserted below, so it must match the app's asset layout.
     */
    private static final String FOLDER = "Gallery100900/gallery_648290_657924_100900/";

    /**
     * Reset in setUp from the Robolectric environment and used for assets, the content resolver,
     * permission grants and broadcasts.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // thumbnails decode on the calling thread; their results still arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void homeListsGalleryAndTapOpensIt() {
        Activity home = startHome();
        assertEquals("Mivorio", toolbar(home).getTitle().toString());
        tapHomeRow(home, "Photo Gallery");
        // follow fails unless the tap started Gallery100900, then builds that screen from the same
        // intent.
        Activity gallery = follow(home, Gallery100900.class);
        assertEquals("Photo Gallery", toolbar(gallery).getTitle().toString());
    }

    @Test
    public void gridShowsThumbnailsAndTapOpensPhotoInPager() throws IOException {
        Activity gallery = openGallery();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        // The grid holds exactly three photos. findViewHolderForAdapterPosition returns a holder
        // only for rows that are laid out, so all three must be bound once setup and idling
        // finish.
        assertEquals(3, grid.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = (ImageView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.thumbnail);
            // Positions are zero-based and thumbnail files one-based: position 0 is compared with
            // thumb_1.jpg, and position 2 with thumb_3.jpg.
            assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().sameAs(decode("thumb_" + (i + 1) + ".jpg")));
        }

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // peek leaves the intent queued, so follow below can still consume it with
        // getNextStartedActivity.
        Intent next = shadowOf(gallery).peekNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Activity photo = follow(gallery, Gallery100900_Content.class);
        // The pager starts at the tapped position. Item 1 shows photo_2.jpg, the green one.
        assertEquals(1, pager(photo).getCurrentItem());
        assertPage(photo, 2, "Green", "A green shape on white.");
    }

    @Test
    public void swipingChangesPhotoTitleAndCaption() throws IOException {
        Activity photo = openPhoto(0);
        assertPage(photo, 1, "Red", "A red shape on white.");
        // Jumps without a smooth scroll, then idles so layout and scroll settle before currentPage
        // compares child positions with scrollX.
        pager(photo).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertPage(photo, 2, "Green", "A green shape on white.");
        pager(photo).setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertPage(photo, 3, "Blue", "A blue shape on white.");
    }

    @Test
    public void captionsOptionHidesAndShowsCaptionAndTheChoiceIsKept() {
        ActivityController<Gallery100900_Content> controller = openPhotoController(0);
        Activity photo = controller.get();
        assertEquals(View.VISIBLE, captionPanel(photo).getVisibility());

        shadowOf(photo).clickMenuItem(R.id.captions);
        // Advances the paused clock by one second so any delayed or animated hiding has run before
        // the visibility check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, captionPanel(photo).getVisibility());

        // kept when the screen is recreated (e.g. rotated), also on the next page
        photo = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, captionPanel(photo).getVisibility());
        pager(photo).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, captionPanel(photo).getVisibility());

        // Toggling again on the second page shows the caption. The title check confirms the pager
        // is still on item 1 after the toggle.
        shadowOf(photo).clickMenuItem(R.id.captions);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, captionPanel(photo).getVisibility());
        assertEquals("Green", ((TextView) currentPage(photo).findViewById(R.id.photo_title)).getText().toString());
    }

    @Test
    public void shareSendsPhotoThroughFileAssetProvider() throws IOException {
        Activity photo = openPhoto(2);
        shadowOf(photo).clickMenuItem(R.id.share);
        // getNextStartedActivity consumes the chooser intent. The real ACTION_SEND intent sits
        // inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is the provider authority followed by the asset path. Index 2 therefore
        // gives .../photo_3.jpg.
        assertEquals("content://net.mivorio.dev657924.app648290.provider.FileAssetProvider/" + FOLDER + "photo_3.jpg",
                uri.toString());
        // Reading the URI through the content resolver must return exactly the asset's bytes.
        assertArrayEquals(read(app.getAssets().open(FOLDER + "photo_3.jpg")),
                read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void setAsWallpaperAsksPermissionThenUsesChooserOrWallpaperManager() throws IOException {
        Activity photo = openPhoto(0);
        // With the rationale flag set, the app shows an explanatory AlertDialog before it requests
        // the storage permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(photo).clickMenuItem(R.id.set_as_wallpaper);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the dialog's positive button leads to a single permission request with request
        // code 2.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(photo).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded in the shadow first, then the result callback is invoked by hand
        // with the same code and permissions.
        photo.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The attach data is a MediaStore entry whose content equals photo_1.jpg, so the photo was
        // copied into the media store before the chooser started.
        assertEquals(MediaStore.AUTHORITY, attach.getData().getAuthority());
        assertArrayEquals(read(app.getAssets().open(FOLDER + "photo_1.jpg")),
                read(app.getContentResolver().openInputStream(attach.getData())));

        // no app takes ACTION_ATTACH_DATA: the wallpaper is set directly and the change is toasted
        shadowOf(app).checkActivities(true);
        // The permission is already granted on this second tap, so no dialog appears and the
        // wallpaper is set at once from photo_1.jpg.
        shadowOf(photo).clickMenuItem(R.id.set_as_wallpaper);
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).sameAs(decode("photo_1.jpg")));
        // Nothing is toasted while setting the wallpaper. The toast only follows the
        // ACTION_WALLPAPER_CHANGED broadcast, which the test sends itself.
        assertNull(ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridLongPressSetsThatPhotoAsWallpaperThroughChooser() throws IOException {
        Activity gallery = openGallery();
        // The permission is granted before the long press, so the chooser follows the menu choice
        // with no rationale dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        // performLongClick returns true only if a listener consumed the press. Here that listener
        // opens a platform AlertDialog whose first list item is the wallpaper action.
        assertTrue(grid.findViewHolderForAdapterPosition(2).itemView.performLongClick());
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.photo_context_menu_wallpaper), menu.getListView().getItemAtPosition(0).toString());
        shadowOf(menu).clickOnItem(0);

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(MediaStore.AUTHORITY, attach.getData().getAuthority());
        // Position 2 long-pressed means photo_3.jpg must be the data behind the attach URI.
        assertArrayEquals(read(app.getAssets().open(FOLDER + "photo_3.jpg")),
                read(app.getContentResolver().openInputStream(attach.getData())));
    }

    @Test
    public void upFromPagerReturnsToGridAndFromGridReturnsHome() {
        Activity gallery = openGallery();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity photo = follow(gallery, Gallery100900_Content.class);

        clickUp(photo);
        // Up from the pager only finishes it, starting nothing, so the grid beneath shows again.
        assertTrue(photo.isFinishing());
        assertNull(shadowOf(photo).getNextStartedActivity());

        clickUp(gallery);
        assertTrue(gallery.isFinishing());
        // Up from the grid both finishes it and starts home explicitly. The flags must equal
        // CLEAR_TOP|SINGLE_TOP exactly, with no others set.
        Intent home = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
    }

    private Activity startHome() {
        // Resolving the launch intent through the package manager also checks that the manifest's
        // launcher entry is Activity000.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());
        // setup runs the full create/start/resume/visible lifecycle with the launch intent.
        Activity home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private Activity openGallery() {
        Activity home = startHome();
        tapHomeRow(home, "Photo Gallery");
        return follow(home, Gallery100900.class);
    }

    /** Taps the home row with this title; fails if the home does not list it. */
    private static void tapHomeRow(Activity home, String title) {
        ListView list = (ListView) home.findViewById(R.id.dashboard_list);
        // Searches by adapter data, not view text, so it compares the title with
        // getItemAtPosition.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // Child views exist only for visible rows, so the child index is offset by the
                // first visible position. If row 5 matched while row 2 was first on screen, child
                // 3 is tapped.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("home does not list " + title);
    }

    /**
     * Returns the controller rather than the activity so a test can recreate the pager. Unlike
     * follow, it does not assert which screen was started.
     */
    private ActivityController<Gallery100900_Content> openPhotoController(int index) {
        Activity gallery = openGallery();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        grid.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Consumes the intent the grid tap started and builds the pager from it, so the tapped
        // index arrives through the intent's extras.
        Intent next = shadowOf(gallery).getNextStartedActivity();
        ActivityController<Gallery100900_Content> controller =
                Robolectric.buildActivity(Gallery100900_Content.class, next).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private Activity openPhoto(int index) {
        return openPhotoController(index).get();
    }

    /**
     * Generic helper shared by all navigation steps: it checks the started component, runs the
     * full lifecycle with the same intent, and idles for posted work.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private static void clickUp(Activity activity) {
        // The Up button is the toolbar's first ImageButton child. The search fails loudly if the
        // toolbar has none.
        Toolbar toolbar = toolbar(activity);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no Up button");
    }

    private static PhotoViewPager pager(Activity activity) {
        return (PhotoViewPager) activity.findViewById(R.id.pager);
    }

    /** The page that is on screen: the pager child at its scroll position. */
    private static View currentPage(Activity activity) {
        // Pager pages lie side by side, and the one on screen has its left edge at the pager's
        // scrollX. With pages 480 wide and item 1 selected, scrollX is 480 and the page whose left
        // is 480 is chosen.
        ViewGroup pager = pager(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) return child;
        }
        throw new AssertionError("no page on screen");
    }

    private static View captionPanel(Activity activity) {
        // Each page has its own caption panel, so visibility is read from the page on screen.
        return currentPage(activity).findViewById(R.id.caption_panel);
    }

    /**
     * photoNumber is the one-based file number, not the pager index.
     */
    private void assertPage(Activity activity, int photoNumber, String title, String caption) throws IOException {
        View page = currentPage(activity);
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(decode("photo_" + photoNumber + ".jpg")));
        assertEquals(title, ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(caption, ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
    }

    /**
     * Decodes a fresh bitmap from the asset on each call. The try block closes the asset stream.
     */
    private android.graphics.Bitmap decode(String file) throws IOException {
        try (InputStream in = app.getAssets().open(FOLDER + file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Drains the stream to its end in 4096-byte chunks and closes it, whether it came from assets
     * or the content resolver.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
