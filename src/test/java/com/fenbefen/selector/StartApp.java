package com.fenbefen.selector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher does, grants storage access when it is asked for, prints the home
 * list and saves a screenshot to target/home_screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();

        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        activity.onRequestPermissionsResult(1, requested,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity.getMainLooper()).idle();

        System.out.println(activity.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.homeList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.toneName)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.toneTitle)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The first draw starts the rows' fade-in, which takes 2 s on a device. Here no frame
        // advances the views' drawing time, so the finished fade-in is shown by clearing it.
        screen.draw(new Canvas(bitmap));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).clearAnimation();
        }
        screen.draw(new Canvas(bitmap));
        File shot = new File("target/home_screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
