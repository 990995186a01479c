package com.example.ikea.vamdodoma;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): Robolectric is the host. Starts the shop stand-in and MainActivity,
 * follows the activity that MainActivity starts for a result (Intro on a first run), lets the looper
 * and the network settle, and writes a PNG of each screen shown to target/start-*.png. A person's
 * tap on a city in Intro can be given as -Dstart.city=<name>.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ShopStandIn.start();
        MainActivity main = launch(null).get();
        pause(5000);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        if (started != null) {
            Intent request = started.intent;
            Activity child = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName())
                    .asSubclass(Activity.class), request).setup().get();
            pause(5000);
            System.out.println("shown: " + screenshot(child, "start-1-" + child.getClass().getSimpleName()));
            String city = System.getProperty("start.city", "");
            TextView row = city.isEmpty() ? null : text(child.getWindow().getDecorView(), city);
            if (row == null) return;
            tapRow(row);
            if (!child.isFinishing()) return;
            deliverResult(main, request, child);
            pause(8000);
        }
        System.out.println("shown: " + screenshot(main, "start-2-" + main.getClass().getSimpleName()));
    }
}
