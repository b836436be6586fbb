package com.peldario.aisalarmconfiguration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldario.aisalarmconfiguration.alarmbox.AlarmBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start, with Robolectric as its host: plugs in the alarm box stand-in, starts
 * MainActivity, runs its main looper until the main screen shows, prints that screen and saves it
 * as target/main-screen.png. Run by the README's start command; its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AlarmBox box = new AlarmBox("AB123456");
        box.mmsi[0] = "970XXXXXX";
        box.flags[0] = 0x49;
        box.mmsi[1] = "972XXXXXX";
        box.flags[1] = 0x6E;
        box.mmsi[2] = "235012345";
        box.flags[2] = 0x09;
        box.volume = 20;
        box.plugIn();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        System.out.println(((TextView) activity.findViewById(R.id.SerialNumberLabel)).getText());
        Spinner slots = activity.findViewById(R.id.SerialCombo);
        for (int i = 0; i < slots.getCount(); i++) {
            System.out.println("  " + slots.getItemAtPosition(i));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
