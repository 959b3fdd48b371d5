package com.calretor.domus3d360;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's start command: opens the launcher activity under Robolectric, the app's host here,
 * against the stub cloud, prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.out.println("Stub cloud at " + Screens.cloud().url());
        Screens.device();
        LocalProjectActivity activity = Robolectric.buildActivity(LocalProjectActivity.class).setup().get();
        Screens.idle();
        Screens.settle(activity);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        for (String text : Screens.texts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture of the screen: target/screen.png");
    }
}
