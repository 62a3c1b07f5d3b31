/*
 * Runs the app's launch path once and prints what the main screen shows. LaunchActivity is built
 * with a launcher intent, and the test waits for it to start the next activity. The captured
 * intent then builds RemoteMainActivity.
 */
package com.ixnora.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: LaunchActivity as the launcher starts it, then
 * the main screen its launch screen hands over to. Prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        Intent next;
        // Sleeps and idles the main looper until the launch screen starts its successor; there is
        // no timeout.
        while ((next = shadowOf(launch).getNextStartedActivity()) == null) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity main = Robolectric.buildActivity(RemoteMainActivity.class, next).setup().get();
        System.out.println("Link:        " + text(main, R.id.tv_link));
        System.out.println("Temperature: " + text(main, R.id.tv_air_temp));
        System.out.println("Fan:         " + text(main, R.id.tv_air_flow));
        System.out.println("Timer:       " + text(main, R.id.tv_timelabel) + " " + text(main, R.id.tv_time));
    }

    /**
     * Returns the CharSequence as is, since it is only printed.
     */
    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
