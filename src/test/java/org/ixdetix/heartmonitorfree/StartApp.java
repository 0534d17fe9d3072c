/*
 * Starts the app the way a launcher would under Robolectric and writes a PNG of the first screen.
 * It first registers a binder for DataReceiverService, so an activity that binds the service
 * receives it. It then resolves the launcher activity from the package's manifest, runs it through
 * its lifecycle, draws the window's decor view into a bitmap and writes the bitmap to a file.
 */
package org.ixdetix.heartmonitorfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, under Robolectric: the manifest's launcher activity, with
 * DataReceiverService bound as the host would, and saves a screenshot (-Dscreenshot=FILE).
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not run bindService on its own; this makes any bind to
        // DataReceiverService return the binder of a service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataReceiverService.class),
                Robolectric.setupService(DataReceiverService.class).onBind(null));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher activity is looked up rather than named, so the test follows whatever the
        // manifest declares.
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        // Lets work posted during startup run before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into this bitmap produces real pixels only because the class runs with native
        // graphics mode.
        view.draw(new Canvas(bitmap));
        // The screenshot system property chooses the output path; without it the file goes to
        // target/screenshot.png.
        String file = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + ", screenshot in " + file);
    }
}
