/*
 * Robolectric tests that each check one small part of the app on its own: the application
 * singleton and its resources, the asset content provider reached through a content URI, the
 * ItemArray container, a Promotion's timed show and removal, BlinkTimer, the XML attributes of the
 * custom views, Flags and the Glide module. Every test takes the application from
 * RuntimeEnvironment. The tests that need views build a bare Activity. The timed tests advance the
 * paused main looper with ShadowLooper, so scheduled work runs in virtual time instead of real
 * time.
 */
package net.mivorio.dev657924.app648290;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StandalonePiecesTest {

    /**
     * Asset path relative to the assets folder; the provider test opens this same path directly
     * from AssetManager and through the provider URI, so the two byte arrays can be compared.
     */
    private static final String PHOTO = "Gallery100900/gallery_648290_657924_100900/photo_1.jpg";
    /**
     * Content URI prefix of the provider; the tests append a slash and an asset path to address
     * that asset through the provider.
     */
    private static final String AUTHORITY = "content://net.mivorio.dev657924.app648290.provider.FileAssetProvider";

    /**
     * The application instance Robolectric creates for each test; the first test expects it to be
     * MivorioApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationStarts() {
        // Robolectric instantiates the application class named in the manifest, and getInstance
        // must return that same object; reading the app name through the static resource accessor
        // shows it works once the application exists.
        assertTrue(app instanceof MivorioApplication);
        assertSame(app, MivorioApplication.getInstance());
        assertEquals("Mivorio", MivorioApplication.getAppResources().getString(R.string.app_name));
    }

    @Test
    public void providerServesAssetBytesAndSize() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse(AUTHORITY + "/" + PHOTO);
        // The expected bytes come straight from AssetManager, so the check compares the provider's
        // stream with the asset itself rather than with fixed data.
        byte[] expected = readAll(app.getAssets().open(PHOTO));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(expected, readAll(in));
        }
        // The query must return one row whose _display_name is the last path segment and whose
        // _size is the asset's byte count.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex("_display_name")));
            assertEquals(expected.length, cursor.getLong(cursor.getColumnIndex("_size")));
        }
        // getType is expected to give image/jpeg for this .jpg asset.
        assertEquals("image/jpeg", resolver.getType(uri));
    }

    @Test
    public void providerRefusesMissingAsset() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // Two failing cases, a missing asset and the bare authority with no path; both must throw
        // FileNotFoundException whose message is "Unable to open" followed by the full URI.
        for (String path : new String[]{"/Gallery100900/none.jpg", ""}) {
            try {
                // close() runs only if opening did not throw, and fail then reports which path
                // opened.
                resolver.openInputStream(Uri.parse(AUTHORITY + path)).close();
                fail("opened " + path);
            } catch (FileNotFoundException e) {
                assertEquals("Unable to open " + AUTHORITY + path, e.getMessage());
            }
        }
        // An asset that can't be opened gives a row without a size.
        try (Cursor cursor = resolver.query(Uri.parse(AUTHORITY), null, null, null, null)) {
            // The bare authority still yields one row; getColumnIndex returns -1 for a column the
            // cursor lacks, which is how the missing size shows.
            assertTrue(cursor.moveToFirst());
            assertEquals(-1, cursor.getColumnIndex("_size"));
        }
    }

    @Test
    public void itemArrayRules() {
        // An empty anonymous subclass is enough, since only identity is checked with assertSame.
        Item a = new Item() { };
        // Capacity 5, so valid indexes are 0 to 4; a fresh store returns null for every unset
        // slot.
        ItemArray store = new ItemArray(5);
        assertNull(store.get(0));
        store.set(5, a);                 // beyond capacity: dropped
        assertNull(store.get(5));
        // Setting index 3 makes the reported size 4 (indexes 0 to 3) and leaves 0 to 2 null.
        store.set(3, a);
        assertSame(a, store.get(3));
        assertNull(store.get(1));
        store.set(3, null);              // size stays at 4
        // After the clear, toString still lists four entries, so the size follows the highest
        // index ever set, not the count of non-null items.
        assertTrue(store.toString().endsWith("{0:null, 1:null, 2:null, 3:null}"));

        // A second store built by the same calls must be equal and hash alike, while a store that
        // was never set must differ, so equality takes the size into account.
        ItemArray same = new ItemArray(5);
        same.set(3, a);
        same.set(3, null);
        assertEquals(store, same);
        assertEquals(store.hashCode(), same.hashCode());
        assertNotEquals(store, new ItemArray(5));
        // Same calls as above but with capacity 6, to show that equal visible contents are not
        // enough.
        ItemArray larger = new ItemArray(6);
        larger.set(3, a);
        larger.set(3, null);
        assertNotEquals(store, larger);  // the whole backing arrays are compared
    }

    @Test
    public void promotionAddsItsViewAndSlidesItOut() {
        // setup() takes the activity through create, start and resume, so views can be attached to
        // a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // A minimal Promotion: always enabled, a stock one-line layout and a fillView that reports
        // success, so show() has no reason to refuse.
        Promotion promotion = new Promotion() {
            protected boolean isEnabled() { return true; }
            protected int getLayoutId() { return android.R.layout.simple_list_item_1; }
            protected boolean fillView(Activity a, View v) { return true; }
        };
        assertTrue(promotion.show(activity, parent, Slide.UP));
        assertEquals(1, parent.getChildCount());
        View view = parent.getChildAt(0);

        // After 19 seconds of virtual time the view is still attached; after 2 more, 21 in all, it
        // is gone and removed, so the slide-out ends between those two points.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertSame(parent, view.getParent());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);   // slid out and removed
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0, parent.getChildCount());

        // With no parent to add to, show() is expected to return false.
        assertFalse(promotion.show(activity, null, Slide.DOWN));
    }

    @Test
    public void blinkTimerTicksAndStops() {
        // A one-element array lets the anonymous Runnable count, since a captured local int would
        // have to be effectively final.
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            public void run() { ticks[0]++; }
        });
        timer.start();
        // Starting twice must not add a second schedule: three ticks in 1500 ms is the count one
        // schedule gives, and a doubled schedule would give more.
        timer.start();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
        timer.stop();
        // Two more seconds after stop must add no tick.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(3, ticks[0]);
    }

    @Test
    public void customViewsReadTheirXmlAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // ariv_fit=width fixes the width and derives the height from the drawable's 100x50 ratio:
        // 300 * 50 / 100 = 150.
        AttributeSet fitWidth = Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_fit, "width").build();
        AspectRatioImageView image = new AspectRatioImageView(activity, fitWidth);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        image.setImageDrawable(drawable);
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, image.getMeasuredHeight());

        // With width|height, the target @android:id/content and both ratios 0.5, the asserted
        // 200x100 is the 2:1 drawable fitted into half of the 400x400 target in each direction, a
        // 200x200 box.
        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_fit, "width|height").addAttribute(R.attr.ariv_target, "@android:id/content")
                .addAttribute(R.attr.ariv_xRatio, "0.5").addAttribute(R.attr.ariv_yRatio, "0.5").build();
        AspectRatioImageView fitted = new AspectRatioImageView(activity, capped);
        fitted.setImageDrawable(drawable);
        FrameLayout target = new FrameLayout(activity);
        target.setId(android.R.id.content);
        // The target gets explicit 400x400 layout params, and the image is added as its child so
        // that the target is an ancestor.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        target.addView(fitted);
        fitted.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(200, fitted.getMeasuredWidth());
        assertEquals(100, fitted.getMeasuredHeight());

        RelativeLayout parent = new RelativeLayout(activity);
        // slideDuration=750 in XML must reach the animation that setShown starts.
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "750").build());
        parent.addView(panel);
        // Starting from GONE, an animated show must make the panel visible and leave its slide
        // animation set on it.
        panel.setVisibility(View.GONE);
        panel.setShown(true, true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(750, panel.getAnimation().getDuration());

        // tint=#FF0000 must appear as a red SRC_IN color filter once a drawable is set.
        TintableImageView tinted = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000").build());
        tinted.setImageDrawable(new ColorDrawable(Color.WHITE));
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), tinted.getColorFilter());
    }

    @Test
    public void aspectRatioImageInAWindowFitsAnUnspecifiedHeightAndSkipsATargetThatIsNoAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The target @id/photo_title is not an ancestor of this image, which becomes the
        // activity's whole content view, so the measurement must not depend on it.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_fit, "width|height").addAttribute(R.attr.ariv_target, "@id/photo_title")
                .addAttribute(R.attr.ariv_xRatio, "0.5").build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        image.setImageDrawable(drawable);
        activity.setContentView(image);
        // as in a vertical scroll view: the width alone sets the ratio
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With width 300 exactly and height unspecified, 300 * 50 / 100 gives 150; the xRatio of
        // 0.5 does not shrink the width, which stays 300.
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());
    }

    @Test
    public void flagsTestBitEight() {
        // 12 is binary 1100 and has the bit of value 8 set; 7 is 0111 and lacks it.
        assertTrue(Flags.hasFlag(12));
        assertFalse(Flags.hasFlag(7));
    }

    @Test
    public void glideModuleFromTheManifestSetsArgb8888() throws Exception {
        // Glide.get creates the singleton on first use; decodeFormat is a private field of Glide,
        // so it is read by reflection.
        Glide glide = Glide.get(app);
        Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
    }

    /**
     * Reads the stream to its end and closes it; a stream that throws while reading is left open.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
