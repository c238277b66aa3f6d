package com.renrivik.hsa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import gameserver.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** Shared steps: a stand-in server on a copy of its data, and the app started as a user starts it. */
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected StandInServer server;
    protected File data;
    /** What the stand-in server prints, once captureOut has run. */
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Taken when the test object is built, before captureOut can replace System.out.
     */
    private final PrintStream out = System.out;

    protected void captureOut() {
        // Autoflush puts each println into printed at once, so a test polling printed sees it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    /** Copies stubs/server/data, applies edit to versions.json, and starts the server on it. */
    protected void startServer(java.util.function.UnaryOperator<String> edit) throws IOException {
        data = temp.newFolder();
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so folders exist before their
            // files are copied. The first path is the root itself, mapped onto the already
            // existing empty data folder, which REPLACE_EXISTING lets through.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path versions = data.toPath().resolve("versions.json");
        // The whole file passes through edit as text, so v -> v keeps the stubs unchanged.
        Files.writeString(versions, edit.apply(Files.readString(versions)));
        server = new StandInServer(data, StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until done answers true; false after 20 s. */
    protected static boolean loopUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling runs whatever background threads have posted to the main thread so far; the
            // check comes after it, so a condition met by those tasks ends the wait in the same
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Starts LaunchActivity and returns the intent it starts, or null. */
    protected static Intent launch() throws InterruptedException {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent[] started = new Intent[1];
        // The lambda stores into an array because captured locals must be effectively final;
        // loopUntil's result is ignored, so after 20 s this returns null.
        loopUntil(() -> (started[0] = shadowOf(launch).getNextStartedActivity()) != null);
        return started[0];
    }
}
