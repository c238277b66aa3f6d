package com.renrivik.hsa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import gameserver.StandInServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (mvn -Pstart test): the host's part only. Starts the stand-in server, then starts
 * the launcher twice in landscape, as a first install and a restart, each time until it starts the
 * game, and prints the app's log and the launch screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LaunchExample {
    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to stdout so the app's logs print between the screen
        // lines.
        ShadowLog.stream = System.out;
        StandInServer server = new StandInServer(new File(System.getProperty("dataDir", "stubs/server/data")), StandInServer.DEFAULT_PORT);
        try {
            for (int run = 1; run <= 2; run++) {
                System.out.println("==== start " + run);
                LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
                TextView tv = launch.findViewById(R.id.tv);
                String shown = tv.getText().toString();
                System.out.println("==== screen: " + shown);
                Intent started = null;
                for (long end = System.currentTimeMillis() + 20000; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                    // Running the main thread's tasks one at a time lets each intermediate tip be
                    // printed; idling all at once would show only the last one.
                    for (ShadowLooper looper = shadowOf(Looper.getMainLooper()); !looper.isIdle(); looper.runOneTask()) {
                        if (!shown.equals(tv.getText().toString())) {
                            shown = tv.getText().toString();
                            System.out.println("==== screen: " + shown);
                        }
                    }
                    started = shadowOf(launch).getNextStartedActivity();
                }
                if (started == null) {
                    System.out.println("==== the launcher stays on: " + shown);
                    return;
                }
                System.out.println("==== started " + started + " " + started.getExtras());
                if (Intent.ACTION_VIEW.equals(started.getAction())) {
                    return;
                }
                // Starting MainActivity with the launcher's intent runs the game's first start as
                // a real hand-off would.
                Robolectric.buildActivity(MainActivity.class, started).setup();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // The short pause lets requests still running on background threads reach the server
            // before it stops.
            Thread.sleep(500);
            server.stop();
        }
    }
}
