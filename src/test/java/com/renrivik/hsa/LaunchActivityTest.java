package com.renrivik.hsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LaunchActivityTest extends AppTest {
    private static String preload() {
        // This ends in a slash, and the preloadPath extra is compared to it exactly.
        return RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/preload/";
    }

    private static String tipAfterFailure() throws InterruptedException {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TextView tv = launch.findViewById(R.id.tv);
        String failed = launch.getString(R.string.msg_tip_1011);
        // If the tip never comes within 20 s, the text returned differs and the caller's
        // assertEquals shows what was on screen.
        loopUntil(() -> failed.contentEquals(tv.getText()));
        // A failure must start nothing, neither the game nor the download page.
        assertNull(shadowOf(launch).getNextStartedActivity());
        return tv.getText().toString();
    }

    @Test
    public void launchScreenWaitsForTheServerThenShowsTheFailure() throws Exception {
        // A socket on the port that the local check API names, with backlog 1, accepts the
        // launcher's request but never answers, which holds the launcher in its waiting state.
        try (ServerSocket silent = new ServerSocket(18765, 1, InetAddress.getLoopbackAddress())) {
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            TextView tv = launch.findViewById(R.id.tv);
            assertEquals(launch.getString(R.string.msg_tip_1001), tv.getText().toString());
            ImageView logo = launch.findViewById(R.id.imageView2);
            // The logo keeps a 200:93 shape in integer arithmetic: a height of 186 must come with
            // a width of 400.
            assertEquals(logo.getLayoutParams().height * 200 / 93, logo.getLayoutParams().width);
            assertTrue(new File(preload()).isDirectory());
            assertEquals("1.1.2", GameAppVersionHelper.GetLocalVersion().getAppVersionInfo().getVersionName());
            assertEquals("http://127.0.0.1:18765/api/version", GameAppVersionHelper.GetLocalVersion().getVersionCheckApi());
            assertEquals("25", GameAppVersionHelper.GetAppVersionCode());
            // accept blocks until the request arrives, so the tip is checked while the request is
            // still open; closing the accepted socket at the end of this block is what makes the
            // request fail.
            try (Socket request = silent.accept()) {
                assertEquals(launch.getString(R.string.msg_tip_1001), tv.getText().toString());
            }
            assertTrue(loopUntil(() -> launch.getString(R.string.msg_tip_1011).contentEquals(tv.getText())));
        }
    }

    @Test
    public void firstStartDeploysModulesAndSecondStartEntersAtOnce() throws Exception {
        // On the first start there are no local versions, so every module is downloaded and
        // unzipped under preload, and its zip is removed.
        startServer(v -> v);
        Intent game = launch();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(preload(), game.getStringExtra("preloadPath"));
        assertEquals("http://127.0.0.1:18765/game/index.html", game.getStringExtra("gameUrl"));
        assertTrue(new File(preload() + "/resource/assets/logo.txt").isFile());
        assertTrue(new File(preload() + "/js/main.js").isFile());
        assertFalse(new File(preload() + "js.zip").exists());
        // currver.json keys modules by project name, here /resource/ and /js/.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(preload() + "currver.json").toPath())));
        GameVersions local = new GameVersions(saved);
        assertEquals("1.0.3", local.getModules().get("/resource/").getVersionName());
        assertEquals("1.0.5", local.getModules().get("/js/").getVersionName());
        assertEquals("1.1.2", local.getAppVersionInfo().getVersionName());

        ShadowLog.clear();
        // With a file removed from the server's module copy and the logs cleared, a second start
        // with unchanged versions must log no downloadFile and must keep the local file.
        new File(data, "modules/js/main.js").delete();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("downloadFile").isEmpty());
        assertTrue(new File(preload() + "/js/main.js").isFile());
    }

    @Test
    public void changedOrMustModuleIsDownloadedAgain() throws Exception {
        startServer(v -> v);
        launch();
        stopServer();
        // The edit raises /js/ to 1.0.6 and turns every "must": 0} in the stub into 1, so the
        // second start downloads two modules, as counted under the downloadFile tag.
        startServer(v -> v.replace("\"1.0.5\"", "\"1.0.6\"").replace("\"must\": 0}", "\"must\": 1}"));
        ShadowLog.clear();
        launch();
        assertEquals(2, ShadowLog.getLogsForTag("downloadFile").size());
        // The newer version is what is recorded as local afterwards.
        assertEquals("1.0.6", GameAppVersionHelper.GetLocalVersion().getModules().get("/js/").getVersionName());
    }

    @Test
    public void higherServerAppVersionOpensTheDownloadPage() throws Exception {
        // Raising the server's app version above the local 1.1.2 makes the launcher open the
        // download URL in a view intent instead of the game and show the 1009 tip.
        startServer(v -> v.replace("\"version_name\": \"1.1.2\"", "\"version_name\": \"1.2.0\""));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent[] started = new Intent[1];
        assertTrue(loopUntil(() -> (started[0] = shadowOf(launch).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("http://127.0.0.1:18765/download/app", started[0].getDataString());
        assertEquals(launch.getString(R.string.msg_tip_1009), ((TextView) launch.findViewById(R.id.tv)).getText().toString());
    }

    @Test
    public void failuresShowTheRetryTip() throws Exception {
        String failed = RuntimeEnvironment.getApplication().getString(R.string.msg_tip_1011);
        // No startServer has run yet, so nothing listens on the port.
        assertEquals("no server", failed, tipAfterFailure());
        // A status other than 1 in the version answer counts as a failure.
        startServer(v -> v.replace("\"status\": 1", "\"status\": 0"));
        assertEquals("status not 1", failed, tipAfterFailure());
        stopServer();
        // A module URL that the server cannot serve fails the deployment.
        startServer(v -> v.replace("modules/js.zip", "modules/missing.zip"));
        assertEquals("module url fails", failed, tipAfterFailure());
        // None of the three failures writes currver.json.
        assertFalse(new File(preload() + "currver.json").exists());
    }

    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
        // Built without setup, so onCreate does not run and no launch begins; only the private
        // unzip is exercised.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).get();
        File zip = temp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.txt"));
            // This entry climbs out of the target folder and receives the one byte written.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
        }
        File target = temp.newFolder("preload", "mod");
        Method unzip = LaunchActivity.class.getDeclaredMethod("unzip", File.class, String.class, LaunchActivity.IProcessChange.class);
        unzip.setAccessible(true);
        // false means the archive was refused, and the next check shows that nothing landed in the
        // target's parent.
        assertEquals(false, unzip.invoke(launch, zip, target.getPath(), (LaunchActivity.IProcessChange) state -> { }));
        assertFalse(new File(target.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void versionsSurviveSaveAndReadBack() throws Exception {
        GameVersions versions = new GameVersions(new VersionInfo("app", "1.1.2"), "http://127.0.0.1:18765/api/version");
        versions.setModules(new VersionInfo(new JSONObject("{\"type\":\"module\",\"project_name\":\"/js/\",\"version_name\":\"1.0.5\",\"url\":\"u1\"}")));
        // A second module with the same project name replaces the first instead of adding an
        // entry.
        versions.setModules(new VersionInfo(new JSONObject("{\"type\":\"module\",\"project_name\":\"/js/\",\"version_name\":\"1.0.6\",\"url\":\"u2\"}")));
        File dir = temp.newFolder("v");
        assertTrue(versions.SaveToFile(dir.getPath(), "currver.json"));
        GameVersions read = new GameVersions(new JSONObject(JsonFile.ReadJsonFileToString(dir + "/currver.json")));
        assertEquals("1.1.2", read.getAppVersionInfo().getVersionName());
        assertEquals("http://127.0.0.1:18765/api/version", read.getVersionCheckApi());
        assertEquals(1, read.getModules().size());
        assertEquals("1.0.6", read.getModules().get("/js/").getVersionName());
        assertEquals("u2", read.getModules().get("/js/").getUrl());
        // A result that holds only the app entry gives null modules, not an empty map.
        assertNull(new GameVersions(new JSONObject("{\"version_check_api\":\"x\",\"result\":[{\"type\":\"app\"}]}")).getModules());
    }

    @Test
    public void seqLoggerPostsTaggedEventsAndSwallowsFailures() throws Exception {
        // Output is captured before the server starts, so the events it prints are seen.
        captureOut();
        startServer(v -> v);
        // After a launch the logger has a URL and tags, so the event carries the package name as
        // App and the install's uuid.
        launch();
        SeqLogger.setACC("42");
        SeqLogger.Error("boom", new IllegalStateException("why"));
        assertTrue(loopUntil(() -> printed.toString().contains("boom")));
        String line = printed.toString().lines().filter(l -> l.contains("boom")).findFirst().get();
        // The server prints each event it receives as a line that starts with [seq] followed by
        // the event's JSON.
        JSONObject event = new JSONObject(line.substring("[seq] ".length()));
        assertEquals("Error", event.getString("@l"));
        assertTrue(event.getString("@x").contains("IllegalStateException: why"));
        assertEquals("com.renrivik.hsa", event.getString("App"));
        assertEquals(Utils.getUniqueID(RuntimeEnvironment.getApplication()), event.getString("UUID"));
        assertEquals("42", event.getString("ACC"));
        stopServer();
        // Set to null so the @After stop does not run again on the stopped server.
        server = null;
        SeqLogger.Warning("nobody listens");
        // With nothing listening, the post fails on OkHttp's thread and is only logged; the logcat
        // line is written synchronously before that, so it can be checked at once.
        assertTrue(ShadowLog.getLogsForTag("SeqLogger").stream().anyMatch(l -> l.msg.equals("nobody listens")));
    }
}
