/*
 * Runs an audio screen end to end under Robolectric. open launches the home activity, clicks the
 * row with the given title and builds the activity that click started. until and settle idle the
 * main looper and hand each queued startService intent to one instance per service class.
 * AudioService is created first and registered as the binder for bindService, so the bound and
 * started service are one instance. The row helpers lay the RecyclerView out before reading a row,
 * and the asset helpers register retriever tags or errors.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs an audio screen as the app does: opened from the home list, with the services it binds and starts
 * created and given their intents the way Android would. Every track plays for 3 s.
 */
final class AudioScreenHarness {

    /**
     * No trailing dot; callers add ".audio.action.URL" and similar suffixes.
     */
    static final String P = "net.mivorio.dev657924.app648290";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<? extends Activity> controller;
    Activity home;
    Activity screen;
    private final java.util.List<Intent> started = new java.util.ArrayList<>();
    private int startId;

    AudioScreenHarness() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RadioServer.start();
        // Any bindService call for AudioService receives this controller's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        // Started intents for AudioService go to the bound instance rather than a second one.
        services.put(AudioService.class, player);
    }

    /** Starts the app from its launcher, taps the row with this title and opens the screen it starts. */
    <T extends Activity> T open(String title, Class<T> type) {
        home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.dashboard_list);
        int position = -1;
        // Without a break, the last row with a matching title wins.
        for (int i = 0; i < list.getCount(); i++)
            if (title.equals(list.getItemAtPosition(i))) position = i;
        assertTrue(title + " listed", position >= 0);
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The click must start exactly the requested screen class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the screen through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        return type.cast(screen);
    }

    /** Runs the app until the condition holds: the main looper, the started services and their workers. */
    void until(String what, BooleanSupplier condition) {
        // Gives the condition 20 s of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition that already holds skips
            // the loop.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last delivery and idle after the condition holds, so work queued by the step that
        // satisfied it still runs. settle relies on this with an always-true condition.
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run with no condition, as a user waiting a moment. */
    void settle() {
        until("the app", () -> true);
    }

    /** Each service the app started gets its onStartCommand, on one instance per service class. */
    void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Each service class gets one instance, created when its first intent arrives.
            if (!services.containsKey(type))
                services.put(type, Robolectric.buildService(type).create());
            // Recorded for lastStarted.
            started.add(intent);
            services.get(type).withIntent(intent).startCommand(0, ++startId);
            // Idles after each command, so main-thread work it queued runs before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The last intent that the app started this service with. */
    Intent lastStarted(Class<? extends Service> type) {
        // Settles first, so intents still queued are delivered and counted.
        settle();
        // Searches newest first; returns null when the service was never started.
        for (int i = started.size() - 1; i >= 0; i--)
            if (started.get(i).getComponent().getClassName().equals(type.getName())) return started.get(i);
        return null;
    }

    /** The playlist that the screen holds. */
    Playlist playlist() {
        return field("playlist");
    }

    /** A field of the screen, read as the screen's own code reads it. */
    @SuppressWarnings("unchecked")
    <V> V field(String name) {
        try {
            // Searches only the screen's own class, so a field declared in a superclass fails with
            // an AssertionError.
            java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (V) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void setPlaylist(Playlist playlist) {
        try {
            java.lang.reflect.Field field = screen.getClass().getDeclaredField("playlist");
            field.setAccessible(true);
            field.set(screen, playlist);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    int rows() {
        // 0 until the screen sets an adapter.
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    /** The row's view, laid out by the list. */
    View row(int position) {
        RecyclerView list = list();
        // A fixed 480x4000 layout creates holders for the rows that fit. A position outside them
        // gets no holder, and the .itemView call then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    void tap(int viewId) {
        View view = screen.findViewById(viewId);
        // A hidden view fails here instead of being clicked.
        assertTrue(view.isShown());
        view.performClick();
        settle();
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** Selects an options menu item as the toolbar would. */
    void menu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        settle();
    }

    /** Long-presses a row and selects the context menu entry with this title. */
    void contextMenu(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Lets the row fill the menu through its context-menu listeners, as a long-press would.
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) chosen = menu.getItem(i);
        assertTrue(screen.getString(titleRes) + " in the context menu", chosen != null);
        // Hands the item to the screen's handler directly, as the platform would after a choice.
        screen.onContextItemSelected(chosen);
        settle();
    }

    /** Tags that the platform's retriever reads from the screen's asset track. */
    void assetTags(String assetPath, String title, String artist, String album, String year) throws Exception {
        // Metadata is keyed by the asset's DataSource, so the screen's retriever finds it when it
        // opens the same asset.
        DataSource source = assetSource(assetPath);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The platform's retriever can't read the screen's asset track. */
    void assetUnreadable(String assetPath) throws Exception {
        // Registered against the same DataSource key, so the retriever throws for this asset only.
        ShadowMediaMetadataRetriever.addException(assetSource(assetPath), new IllegalArgumentException("unreadable"));
    }

    private DataSource assetSource(String assetPath) throws Exception {
        // Each asset lies at its own offset in the app's package, whichever descriptor opens it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // openFd works only for an uncompressed asset and throws FileNotFoundException otherwise.
        android.content.res.AssetFileDescriptor fd = app.getAssets().openFd(assetPath);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Only the key is kept, so the descriptor is closed here.
        fd.close();
        return source;
    }
}
