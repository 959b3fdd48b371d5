package com.calretor.domus3d360;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helpers: the app's AsyncTasks run inline, and the main looper is run until idle.
 */
public final class Screens {

    private Screens() {
    }

    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
