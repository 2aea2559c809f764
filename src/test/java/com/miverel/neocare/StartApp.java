package com.miverel.neocare;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.miverel.neocare.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn test -Dtest=StartApp): the app as a user sees it, with the phone's part
 * done. It opens the main screen, taps Start with the license given by -Dlicense and lets a device
 * come 1.2 m near, printing the screen and saving it under target/ each time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void start() throws Exception {
        Phone.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "opened");

        ((TextView) activity.findViewById(R.id.license)).setText(System.getProperty("license", "AB123456"));
        activity.findViewById(R.id.start_stop).performClick();
        shadowOf(getMainLooper()).idle();
        Phone.range(1.2);
        Phone.runServices();
        show(activity, "alert");
    }

    private static void show(MainActivity activity, String name) throws Exception {
        System.out.println("== main screen, " + name);
        for (int id : new int[] {R.id.license, R.id.distance, R.id.alert, R.id.start_stop}) {
            TextView view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "\"" + view.getText() + "\"" : "(hidden)"));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/main-screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
