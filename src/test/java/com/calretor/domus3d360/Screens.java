package com.calretor.domus3d360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calretor.domus3d360.project.RemoteProject;
import com.calretor.domus3d360.project.RemotePublicProjectListManager;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import stubcloud.StubCloud;

/**
 * Test helpers: the stub cloud (started once, the app pointed at it), a device's storage with
 * AsyncTasks run inline, the main looper run until idle, and the texts a screen shows.
 */
public final class Screens {

    private static StubCloud cloud;

    private Screens() {
    }

    /** Started before the app's DomusServer is first read, so its setting points here. */
    public static synchronized StubCloud cloud() {
        if (cloud == null) {
            try {
                cloud = StubCloud.start(0, new File(System.getProperty("stub.data")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("domus.server", cloud.url());
        }
        return cloud;
    }

    /**
     * As on a device: external storage mounted, and FileProvider's cached roots forgotten, since
     * each test has other folders; and the app's AsyncTasks run inline.
     */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations end: the clock runs on and the screen is drawn, frame by frame. */
    public static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /** Downloads every public project of the stub cloud through the app's own list manager. */
    public static void downloadPublicProjects(Context context) {
        RemotePublicProjectListManager cloudList = new RemotePublicProjectListManager(context);
        for (RemoteProject project : cloudList.update()) {
            cloudList.downloadProject(project);
        }
    }

    /** The home button opens the settings drawer. */
    public static SettingsFragment openSettings(LocalProjectActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(activity);
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_left);
    }

    /** The descriptions of the projects the screen's grid lists, in order. */
    public static List<String> projectsShown(Activity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.projectListGrid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((RemoteProject) grid.getAdapter().getItem(i)).getDescription());
        }
        return names;
    }

    /** Every text shown under the view, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
