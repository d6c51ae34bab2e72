/*
 * Runs the app in Robolectric as a manual start command. It creates the service harness, then
 * resolves the screen to open: the launcher intent, or a class named by the screen system
 * property. It drives that activity to resumed and lets background work settle for two wall-clock
 * seconds. It then prints every visible text and renders the decor view into a PNG under target.
 * Native graphics mode makes the drawing produce real pixels in the bitmap.
 */
package net.mivorio.dev657924.app648290;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app in Robolectric, opens the launcher activity (or the screen named by
 * -Dscreen=ClassName), prints the texts it shows and writes target/screen-NAME.png.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Gallery100900]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Binds and starts the app's services as Android would, with the radio stand-in running.
        AudioScreenHarness host = new AudioScreenHarness();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName() + ": " + app.getString(R.string.app_name));
        // An empty property means the launcher activity; otherwise the value is appended to the
        // package name after a dot, so a screen in a subpackage needs its relative name, such as
        // sub.Name.
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, Class.forName(app.getPackageName() + "." + screen));
        // getLaunchIntentForPackage returns null when no activity is declared for the launcher.
        if (intent == null) {
            System.out.println("No launcher activity in the manifest yet.");
            return;
        }
        // The class is taken from the intent's component, so both branches end the same way;
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // A wall-clock loop rather than a fixed number of settle calls, so work on real background
        // threads gets about two seconds.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            host.settle();    // lets a playlist manager finish its work
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        // The view is measured and laid out at 480x800 by hand, so the drawing has that fixed size
        // whatever the window's own size is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, since FileOutputStream does not create
        // directories.
        File png = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
