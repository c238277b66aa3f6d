package com.renrivik.hsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sun.net.httpserver.HttpServer;

import gameserver.StandInServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Timer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest extends AppTest {
    private ActivityController<MainActivity> controller;
    private MainActivity game;
    private EgretNativeAndroid engine;

    /** Each test starts as a new process of the app: MainActivity's first start runs again. */
    @Before
    public void newProcess() throws Exception {
        // Static fields keep their values from the previous test; resetting isFirst and
        // billingClient makes each test run the first-start setup again.
        setStatic("isFirst", true);
        setStatic("billingClient", null);
    }

    @After
    public void stopTimer() throws Exception {
        // Turned off so that a switch left on by one test cannot pay for another test's order.
        BillingClient.setPaysForTest(false);
        // A Timer runs on its own thread until cancelled, so it would keep firing after the test.
        if (game != null) {
            ((Timer) field("timer").get(game)).cancel();
        }
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField sees only fields declared on MainActivity itself, private ones
        // included.
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void setStatic(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private void startGame() throws Exception {
        // Tests that need an edited server or captured output start the server themselves first;
        // the others get the unedited stubs.
        if (server == null) {
            startServer(v -> v);
        }
        // setup runs create, start and resume with the launcher's intent, so preloadPath and
        // gameUrl come from a real launch.
        controller = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        game = controller.get();
        engine = (EgretNativeAndroid) field("nativeAndroid").get(game);
        // Drains the activities started for result during setup, so later reads of this queue see
        // only what the test itself starts.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
            // what the launcher started
        }
    }

    /** The last message the app sent the game under name, or null. */
    private String toGame(String name) throws InterruptedException {
        // A condition that holds at once idles the main looper a single time, which runs what the
        // activity has posted.
        loopUntil(() -> true);
        TextView view = (TextView) engine.getRootFrameLayout().getChildAt(0);
        String last = null;
        for (String line : view.getText().toString().split("\n")) {
            if (line.startsWith(name + " ")) {
                // Later lines win, so a name sent twice gives its latest payload; the line
                // "sendToJS Get message: hi" gives "Get message: hi".
                last = line.substring(name.length() + 1);
            }
        }
        return last;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void engineRunsTheGameFromTheLauncherIntent() throws Exception {
        startGame();
        assertEquals(game.getIntent().getStringExtra("preloadPath"), engine.config.preloadPath);
        assertTrue(logged("EgretNativeAndroid", "initialize http://127.0.0.1:18765/game/index.html"));
        assertEquals(engine.getRootFrameLayout(), ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        ShadowLog.clear();
        controller.pause().resume();
        // Pausing and resuming the activity and pressing back reach the engine as pause, resume
        // and exitGame.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(logged("EgretNativeAndroid", "pause") && logged("EgretNativeAndroid", "resume") && logged("EgretNativeAndroid", "exitGame"));

        Intent bad = new Intent(game.getIntent()).putExtra("gameUrl", "no url");
        // Only create is needed: an unusable gameUrl fails the engine's initialization, and the
        // activity shows a toast.
        Robolectric.buildActivity(MainActivity.class, bad).create();
        assertEquals("Initialize native failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendToNativeIsEchoed() throws Exception {
        startGame();
        engine.callFromGame("sendToNative", "hi");
        assertEquals("Get message: hi", toGame("sendToJS"));
    }

    @Test
    public void deviceInfoAndEnvDescribeTheInstall() throws Exception {
        startGame();
        engine.callFromGame("getDeviceInfoFromNative", "");
        engine.callFromGame("onGetEnv", "");
        JSONObject env = new JSONObject(toGame("onEnvInfo"));
        assertEquals("live", env.getString("env"));
        assertEquals("1.1.2", env.getString("version_name"));
        assertEquals("25", env.getString("version_code"));
        assertEquals("1.0.3", env.getString("res_version"));
        assertEquals("1.0.5", env.getString("js_version"));
        assertEquals(0, env.getInt("app_need_update"));
        // The device info message holds the same uuid as the env's device_uuid.
        assertEquals("{\"uuid\":\"" + env.getString("device_uuid") + "\"}", toGame("sendDeviceInfoToJS"));

        // 1.1.10 must count as newer than the local 1.1.2 even though a plain string comparison
        // ranks it lower.
        GameAppVersionHelper.GetServerVersion().getAppVersionInfo().setVersionName("1.1.10");
        engine.callFromGame("onGetEnv", "");
        assertEquals(1, new JSONObject(toGame("onEnvInfo")).getInt("app_need_update"));
    }

    @Test
    public void adEventsAndGameStatesAreLogged() throws Exception {
        startGame();
        engine.callFromGame("onAdEventData", "{\"id\":\"7\",\"name\":\"open\"}");
        // The JSON's id and name reach the event log as EventId and EventName.
        assertTrue(logged("AppsFlyer", "logEvent open {EventId=7, EventName=open}"));
        // Invalid JSON and each @-prefixed message are logged under the logger's tag, as the
        // checks below list.
        engine.callFromGame("onAdEventData", "not json");
        engine.callFromGame("@onState", "loading");
        engine.callFromGame("@onError", "no texture");
        engine.callFromGame("@onJSError", "x is undefined");
        assertTrue(logged("SeqLogger", "onAdEventData Get @onError:"));
        assertTrue(logged("SeqLogger", "Get @onState: loading"));
        assertTrue(logged("SeqLogger", "Get @onError: no texture"));
        assertTrue(logged("SeqLogger", "Get @onJSError: x is undefined"));
    }

    @Test
    public void googleLoginSendsUserInfoAndCancelSendsNothing() throws Exception {
        startGame();
        ShadowActivity shadow = shadowOf(game);
        engine.callFromGame("onClickLogin", "Google");
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        // A cancelled sign-in sends no user info to the game.
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertNull(toGame("onUserInfo"));
        assertTrue(logged("MainActivity", "signInResult(Api)"));

        engine.callFromGame("onClickLogin", "Google");
        signIn = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "42"));
        // The account id becomes uid, with an empty token and login type 101.
        assertEquals("{\"uid\":\"42\",\"token\":\"\",\"type\":101}", toGame("onUserInfo"));
        assertTrue(logged("AppsFlyer", "logEvent af_login {loginType=101, uid=42}"));

        // Lowercase google starts no sign-in activity; instead the account already signed in is
        // reported from the check.
        engine.callFromGame("onClickLogin", "google");
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(logged("MainActivity", "GoogleCheckSignIn result: {\"uid\":\"42\"}"));
    }

    @Test
    public void facebookLoginSendsUserInfoAndCancelSendsNothing() throws Exception {
        startGame();
        ShadowActivity shadow = shadowOf(game);
        engine.callFromGame("onClickLogin", "Facebook");
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(64206, login.requestCode);
        shadow.receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // A RESULT_OK with no data counts as an error, not as a login.
        shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
        assertNull(toGame("onUserInfo"));
        assertTrue(logged("MainActivity", "onCancel") && logged("MainActivity", "onError"));

        shadow.receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, "9").putExtra(LoginManager.EXTRA_TOKEN, "t"));
        // The user id gets the fb- prefix, the token passes through, and the type is 102.
        assertEquals("{\"uid\":\"fb-9\",\"token\":\"t\",\"type\":102}", toGame("onUserInfo"));
    }

    private void setProducts(String... ids) throws InterruptedException {
        StringBuilder table = new StringBuilder("{");
        for (int i = 0; i < ids.length; i++) {
            // Keys run p0, p1 and so on, with ProdId counting from 1: for gem_60 and gem_300 the
            // table is
            // {"p0":{"ProdId":1,"GProdId":"gem_60"},"p1":{"ProdId":2,"GProdId":"gem_300"}}.
            table.append(i == 0 ? "" : ",").append("\"p").append(i).append("\":{\"ProdId\":").append(i + 1)
                    .append(",\"GProdId\":\"").append(ids[i]).append("\"}");
        }
        engine.callFromGame("SetProducts", table.append("}").toString());
        // One looper pass lets the billing query's answers be stored before the caller reads them.
        loopUntil(() -> true);
    }

    private void pay(String productId) {
        // actor_id 5, server_id 2 and pf_id 1 are fixed; only the product changes.
        engine.callFromGame("onClickPay", "{\"actor_id\":5,\"server_id\":2,\"pf_id\":1,\"product_id\":\"" + productId + "\"}");
    }

    @Test
    public void setProductsFillsTheTableFromBilling() throws Exception {
        startGame();
        setProducts("gem_60", "gem_300");
        assertEquals("gem_60", GameProductHelper.getSkuDetails("gem_60").getSku());
        assertEquals("gem_300", GameProductHelper.getSkuDetails("gem_300").getSku());
        assertEquals(200, GameProductHelper.getStep());
    }

    @Test
    public void payCreatesASignedOrderAndOnlyAPaidPurchaseIsReported() throws Exception {
        captureOut();
        startGame();
        setProducts("gem_60");
        pay("gem_60");
        // With the paying switch off, the order is created and the payment launched, but no
        // purchase follows; the test waits for the step 6.1 log line before reading the server's
        // output.
        assertTrue(loopUntil(() -> logged("SeqLogger", "支付步骤 6.1")));
        String line = printed.toString().lines().filter(l -> l.startsWith("[server] create order")).findFirst().get();
        // The server prints create order, then the request, then an arrow, then the response; the
        // request JSON sits between the prefix and the arrow.
        JSONObject request = new JSONObject(line.substring("[server] create order ".length(), line.indexOf(" -> ")));
        String orderCode = new JSONObject(line.substring(line.indexOf(" -> ") + 4)).getJSONObject("data").getString("order_code");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // The signature is SHA-256 over actor_id, package name, pf_id, product_id, server_id, the
        // request's t and MainActivity's KEY, joined with no separator: 5, com.renrivik.hsa, 1,
        // gem_60, 2, then t and KEY.
        sha256.update(("5com.renrivik.hsa1gem_602" + request.getLong("t") + field("KEY").get(game)).getBytes(StandardCharsets.UTF_8));
        assertEquals(Utils.byte2Hex(sha256.digest()), request.getString("sign"));
        assertTrue(logged("SeqLogger", "支付步骤 4.2-调起支付成功，OC:" + orderCode));
        // No status report reaches the server while the purchase is unpaid.
        assertFalse(printed.toString().contains("order status"));

        BillingClient.setPaysForTest(true);
        pay("gem_60");
        // With paying on, the purchase completes and is reported, and its purchase event carries
        // HKD revenue 8 for gem_60.
        assertTrue(loopUntil(() -> logged("AppsFlyer", "logEvent af_purchase {af_currency=HKD, af_revenue=8}")));
        // Both status types, 1 and 2, are sent for the paid order.
        assertTrue(printed.toString().contains("\"status_type\":1"));
        assertTrue(printed.toString().contains("\"status_type\":2"));
    }

    @Test
    public void payFailuresShowTheirToasts() throws Exception {
        startGame();
        stopServer();
        // vip_pack gets a server price but stays out of the product table set below, while the
        // second product is unknown to both, and each case has its own toast.
        Files.writeString(data.toPath().resolve("prices.properties"), "gem_60=800\nvip_pack=9900\n");
        // A new server on the same folder serves the edited prices.
        server = new StandInServer(data, StandInServer.DEFAULT_PORT);
        setProducts("gem_60");
        pay("vip_pack");
        assertTrue(ShadowToast.showedToast(game.getString(R.string.msg_2002)));
        pay("no_such_product");
        assertTrue(ShadowToast.showedToast(game.getString(R.string.msg_err_1101)));
        stopServer();
        server = null;
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18765), 0);
        // Every request gets a 502 with no body (length -1) on the app's port.
        gateway.createContext("/", ex -> ex.sendResponseHeaders(502, -1));
        gateway.start();
        try {
            pay("gem_60");
            assertTrue(loopUntil(() -> ShadowToast.showedToast(game.getString(R.string.msg_err_2502))));
        } finally {
            // stop(0) frees the port at once for the tests that follow.
            gateway.stop(0);
        }
    }

    @Test
    public void timerCompletesAPaidPurchaseThatWasNotReported() throws Exception {
        startServer(v -> v);
        // a purchase paid in an earlier run of the app, whose report never reached the server
        HttpURLConnection create = (HttpURLConnection) new URL(server.base() + "/api/order/create").openConnection();
        create.setDoOutput(true);
        try (OutputStream body = create.getOutputStream()) {
            body.write("{\"product_id\":\"gem_300\"}".getBytes(StandardCharsets.UTF_8));
        }
        String orderCode = new JSONObject(new String(create.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("data").getString("order_code");
        BillingClient store = BillingClient.newBuilder(null).setListener((result, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        BillingClient.setPaysForTest(true);
        store.launchBillingFlow(null, BillingFlowParams.newBuilder()
                .setSkuDetails(new SkuDetails("{\"productId\":\"gem_300\"}")).setObfuscatedAccountId(orderCode).build());
        // Switched off again before the game starts, so the activity itself buys nothing.
        BillingClient.setPaysForTest(false);

        startGame();
        // The activity's timer finds the stored purchase and completes it, and its purchase event
        // shows revenue 38 for gem_300.
        assertTrue(loopUntil(() -> logged("AppsFlyer", "logEvent af_purchase {af_currency=HKD, af_revenue=38}")));
    }
}
