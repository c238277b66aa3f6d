package com.renrivik.hsa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Static, so every activity instance shares one client. It is built lazily by
     * initBillingClient, and purchasesUpdatedListener and billingClientStateListener receive its
     * results.
     */
    private static BillingClient billingClient = null;
    private final String TAG = "MainActivity";
    /**
     * Appended last to every SHA-256 sign input (onClickPay, completePurchase, consumePurchase),
     * so the server must append the same value when it checks the sign.
     */
    private final String KEY = "YOUR_SIGN_KEY";
    /**
     * A single Timer whose background thread runs timerTask. It is scheduled only inside the
     * first-run block of onCreate.
     */
    private final Timer timer = new Timer();

    private static ConcurrentHashMap<String,String> paides = new ConcurrentHashMap<String,String>();
    /**
     * Static, so only the first onCreate in the process sets up sign-in, connects billing and
     * schedules the timer. Later instances skip that block.
     */
    private static boolean isFirst = true;//第一次js首次启动，用作初始化

    private EgretNativeAndroid nativeAndroid;

    /**
     * Counts timer ticks on which billing was not ready. Each count at or above
     * billingRetryThreshold triggers one reconnect.
     */
    private static int billingRetryCount = 1;
    /**
     * Doubles after each reconnect, so reconnects come at counts 2, 4, 8, 16 and so on. With a
     * 60-second tick that is one reconnect after 1 minute, then 2, 4, 8 minutes apart.
     */
    private static int billingRetryThreshold = 2;//初始值是2,会不断成倍增长
    /**
     * Periodic re-check. Once billing is ready it queries owned purchases and pushes each back
     * through completePurchase. A token dropped between a paid purchase and its consume is
     * therefore retried each minute until consumePurchase removes it or a query finds nothing
     * owned.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            SeqLogger.Debug("timerTask run");

            // Empty means no "init" marker and no tracked token, so there is nothing to resume and
            // billing is not touched.
            if(paides.isEmpty()){
                //无未处理订单，退出
                return;
            }
            //连通性自检,billing每隔多少秒为周期不断重试init
            initBillingClient();
            if(!billingClient.isReady()){
                // Trace from the start: count 1 becomes 2, which is >= 2, so the threshold becomes
                // 4 and billingConnect runs. The next tick makes count 3, which is < 4, so only
                // this counter moves.
                billingRetryCount++;
                //根据重试计数，延时触发连接，逐渐延长重试间隔
                if(billingRetryCount >= billingRetryThreshold){
                    //下次等待阈值，计数达到阈值之后重新进行一次billing连接
                    billingRetryThreshold = billingRetryCount * 2; //不断成倍增长
                    // Reconnects only on threshold ticks rather than every minute. Between them
                    // the tick just counts and returns.
                    billingConnect();
                }
                // Keeps the counter bounded by starting the back-off over from its initial 1 and 2
                // once the count passes 999999.
                if(billingRetryCount > 999999 ){
                    //溢出防止
                    billingRetryCount = 1;
                    billingRetryThreshold = 2;
                }
                // Nothing below can run without a ready client, so the tick ends here.
                return;
            }

            // CheckPayments returns true as soon as the async query has started. The "init" marker
            // is therefore removed on the first ready tick, before the query result arrives.
            if(paides.containsKey("init")){
                // The query result may add tokens or clear the whole map, including "init", from
                // the billing callback thread.
                if(CheckPayments()) {
                    RemovePaid("init", "init over");
                }
            }else{
                //依据上一次启动是否有未发货的订单进行补单
                CheckPayments();
            }
        }
    };

    private CallbackManager callbackManager;

    /**
     * The first write wins. A repeated token keeps the order code stored with it first and only
     * the log line differs.
     */
    private static void PutPaid(String token,String orderCode,String msg){
        SeqLogger.Debug("paides PutPaid ," + "token: " + token + " , val:"+ orderCode +", msg:"+msg);
        if (paides.containsKey(token)){
            return;
        }
        //不存在可以添加
        paides.put(token,orderCode);
    }
    /**
     * Removing a token that is not present only logs. The "init" key is removed through this
     * method as well.
     */
    private static void RemovePaid(String token,String msg){
        SeqLogger.Debug("paides RemovePaid ,"+"token: "+token+" , msg:"+msg);
        if(paides.containsKey(token)){
            paides.remove(token);
        }
    }
    /**
     * Drops every token and the "init" marker, which makes later timer ticks no-ops until new
     * purchases are recorded.
     */
    private static void ClearPaides(String msg){
        SeqLogger.Debug("paides Clear , msg:"+msg);
        if(!paides.isEmpty()){
            paides.clear();
        }
    }

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google sign-in activity. onActivityResult uses it to send the result to
     * handleSignInResult.
     */
    final int RC_SIGN_IN = 100;
    /**
     * Request code that onActivityResult forwards to the Facebook CallbackManager.
     */
    final int RC_SIGN_IN_FB = 64206;

    /**
     * Set from the last onClickPay message and sent in every status-1 and status-2 request. It is
     * 0 for purchases resumed before any pay click in this activity.
     */
    private int serverId = 0;
    /**
     * Like serverId: filled from actor_id in onClickPay and otherwise 0 in status requests.
     */
    private int actorId = 0;

    /**
     * Order matters. The JS interfaces are registered before initialize so the game can call them
     * as soon as it starts. Billing and the timer start only after the game view is set, and only
     * once per process.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Returning early after the OpenGL check leaves the activity without a content view and
        // without billing or timer setup.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "+++++主界面onCreate"+ Thread.currentThread().getId());
        nativeAndroid = new EgretNativeAndroid(this);

		if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
		}

        /**
         * 设置是否在置顶区域显示FPS,默认false.
         * */
        nativeAndroid.config.showFPS = false;
        // fpsLogTime is set next to showFPS = false. It is simply passed to the engine config like
        // the other values here.
        nativeAndroid.config.fpsLogTime = 30;
        /**
         * 设置是否禁用原生GL渲染.
         * */
        nativeAndroid.config.disableNativeRender = false;
        /**
         * 设置引擎使用的缓存.false(使用缓存比较多的流程时，可以设置清理缓存)
         * */
        nativeAndroid.config.clearCache = false;
        /**
         * 设置引擎的加载超时时间.
         * */
        nativeAndroid.config.loadingTimeout = 0;
        /**
         * 设置是否使用沉浸模式
         * */
        nativeAndroid.config.immersiveMode=true;
        /**
         * 设置是否适配刘海屏区域
         * */
        nativeAndroid.config.useCutout = true;

		// The launching intent supplies both the preload path and the game URL as string extras.
		Intent intent=getIntent();

        //自定义
        //////////////////////////////////////
        nativeAndroid.config.preloadPath=intent.getStringExtra("preloadPath");
        //////////////////////////////////////

        setExternalInterfaces();

		// If initialize fails, the toast is shown and the first-run block below does not run, so
		// isFirst stays true for a later attempt.
		if(!nativeAndroid.initialize(intent.getStringExtra("gameUrl"))){
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

		this.setContentView(nativeAndroid.getRootFrameLayout());

        // The static flag is cleared before the setup, so even if something below throws, the
        // block is never run a second time in this process.
        if(isFirst) {
            isFirst = false;
            //第一次加载
            PutPaid("init", "", "init");

            //初始化google登录必须客户端 ID
            mGoogleSignInClient = GoogleSignIn.getClient(this,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail().requestIdToken(getString(R.string.GoogleServerClientId)).build());

            //连接支付服务，SetProducts与onClickPay需要billingClient
            billingConnect();

            // A TimerTask instance can be scheduled only once, and Timer throws if it is scheduled
            // again. The isFirst guard keeps that from happening within the process. The first
            // check runs 10 s after start and then every 60 s.
            timer.schedule(timerTask, 10000, 60 * 1000); //延时10000ms,以后每隔60000ms执行一次补单检查
        }
    }

    /**
     * Asks Google Play for owned, not yet consumed INAPP purchases. Each one is recorded in paides
     * and restarted at completePurchase. An empty result clears all tracking. The return value is
     * fixed at true and does not reflect the query result.
     */
    private boolean CheckPayments(){
        //支付检查流程
        //查询已经购买的商品
        //这里要做一次补单流程
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                SeqLogger.Debug("CheckLastPayStatus-BillingClientStateListener-onBillingSetupFinished-onQueryPurchasesResponse");
                Log.d(TAG,"getResponseCode:" +billingResult.getResponseCode());
                Log.d(TAG,"getDebugMessage" + billingResult.getDebugMessage());
                Log.d(TAG,list.toString());

                int responseCode = billingResult.getResponseCode();
                // Non-OK query results change nothing, so tracked tokens stay for the next timer
                // tick.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (list != null && list.size() > 0) {
                        for (Purchase purchase: list) {
                            PutPaid(purchase.getPurchaseToken(),purchase.getAccountIdentifiers().getObfuscatedAccountId(),"CheckPayments");

                            completePurchase(purchase);
                        }
                    }else{
                        // Nothing is owned, so any tracked token (and "init") is already consumed
                        // or gone and the whole map is dropped.
                        ClearPaides("onQueryPurchasesResponse 没有要处理的paid");
                    }
                }
            }
        });

        return true;
    }

    /**
     * Creates the CallbackManager and registers the Facebook login callback only once, on first
     * use. onActivityResult calls it when the Facebook login screen returns.
     */
    private CallbackManager registerCallback() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken accessToken = loginResult.getAccessToken();

                            // Facebook ids get an "fb-" prefix, while Google ids are sent
                            // unprefixed. Both then pass through CallOnUserInfo.
                            String userId = "fb-" + accessToken.getUserId();
                            String token = accessToken.getToken();

                            // A successful Facebook login sends the access token as token. Cancel
                            // and error below only log, so JS gets no onUserInfo call for them.
                            CallOnUserInfo(userId,token, C_LoginType_Facebook);
                            Log.d(TAG, "onSuccessLogin:userId:" + userId);
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "onCancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.d(TAG, "onError");
                        }
                    });
        }

        return callbackManager;
    }

    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks the game to exit, and the key still goes on to the default Activity handling
        // below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            nativeAndroid.exitGame();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Device id from Utils.getUniqueID. It is used by getDeviceInfoFromNative and onGetEnv.
     */
    private String getUUID() {
        return Utils.getUniqueID(getApplicationContext());
    }

    /**
     * With a cached Google account, the user info is reported at once. Otherwise the sign-in
     * screen is started and the result arrives later through onActivityResult and
     * handleSignInResult. The returned string is always empty, and accountInfo is only logged.
     */
    private String GoogleCheckSignIn() {
        String res = "";
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if( account == null){
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }else {
            String accountInfo = "{" +
                    "\"uid\":\"" + account.getId() + "\"" +
                    "}";

            Log.d(TAG, "GoogleCheckSignIn result: " + accountInfo);
            Log.d(TAG, "str.length: " + accountInfo.length());

            // Google logins pass an empty token, unlike the Facebook path.
            CallOnUserInfo(account.getId(),"",C_LoginType_Google);
       }

        return res;
    }

    /**
     * Login type codes sent to JS in onUserInfo and to AppsFlyer as loginType.
     */
    final int C_LoginType_Google = 101;
    final int C_LoginType_Facebook = 102;
    /**
     * Tags the logger with the account, sends JSON to the game's onUserInfo and logs an af_login
     * event. The JSON is built by concatenation with the values inserted as they are: uid "123",
     * token "", type 101 gives {"uid":"123","token":"","type":101}.
     */
    private void CallOnUserInfo(String uid,String token,int type){
        SeqLogger.setACC(uid);//设置logger的账号标识
        String accountInfo = "{" +
                "\"uid\":\"" + uid + "\"" + "," +
                "\"token\":\"" + token + "\"" + "," +
                "\"type\":" + type +
                "}";
        nativeAndroid.callExternalInterface("onUserInfo", accountInfo);

        Map<String, Object> eventValue = new HashMap<String, Object> ();
        //写入关键事件
        eventValue.put("uid", uid);
        eventValue.put("loginType", type);
        // Uses the application context, so the event is logged with the same context whichever
        // activity instance calls this.
        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_login", eventValue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the two sign-in request codes are handled here. Other results get just the super
        // call above.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // The result is handled synchronously because the Task from
            // getSignedInAccountFromIntent is already complete.
            handleSignInResult(task);
        }
        else if(requestCode == RC_SIGN_IN_FB) {
            registerCallback().onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. Both catch blocks only
     * log, so the game is not told about a failed Google login.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.w(TAG, "signInResult:OK");

            String userId = account.getId();
            CallOnUserInfo(userId,"",C_LoginType_Google);

        } catch (ApiException e) {
            Log.w(TAG, "signInResult(Api):" + e.getMessage());
        }
        catch (Exception e) {
            Log.w(TAG, "signInResult(e):" + e.getMessage());
        }
    }

    /**
     * Packs "major.minor.patch" into one int as major*10000 + minor*100 + patch, so "1.2.3" gives
     * 10203. The order is right only while minor and patch stay below 100: "1.2.100" and "1.3.0"
     * both give 10300. Fewer than three parts throw ArrayIndexOutOfBoundsException, and
     * non-numeric parts throw NumberFormatException.
     */
    private int VerToInt(String ver){

        String[] verStrings = ver.split("\\.");
        //大号 10000 中号 100 小号 1
        return Integer.parseInt(verStrings[0]) * 10000 +
                Integer.parseInt(verStrings[1]) * 100 +
                Integer.parseInt(verStrings[2]);
    }

    /**
     * Registers each JS-callable name with the engine. Every callback gets one string from the
     * game and answers, if it answers at all, by calling a named JS function through
     * callExternalInterface.
     */
    private void setExternalInterfaces() {
        // Echo channel: the message goes straight back to the game's sendToJS, prefixed with "Get
        // message: ".
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get message: " + message);
                nativeAndroid.callExternalInterface("sendToJS", "Get message: " + message);
            }
        });
        // The message picks the provider, compared without case. Any other value is ignored.
        nativeAndroid.setExternalInterface("onClickLogin", new INativePlayer.INativeInterface(){

            @Override
            public void callback(String message) {
                Log.d(TAG, "onClickLogin Get message: " + message);

                if (message.equalsIgnoreCase("Google")) {
                    GoogleCheckSignIn();
                } else if (message.equalsIgnoreCase("Facebook")) {
                    // Starts Facebook login with only public_profile. The result comes back
                    // through onActivityResult with RC_SIGN_IN_FB.
                    LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile"));
                }
            }
        });
        // The incoming message is only logged. The reply is {"uuid":"<id>"} sent to
        // sendDeviceInfoToJS.
        nativeAndroid.setExternalInterface("getDeviceInfoFromNative", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                Log.d(TAG, "Get message: " + message);

                String deviceInfo = "{" +
                        "\"uuid\":\"" + getUUID() + "\"" +
                        "}";
                nativeAndroid.callExternalInterface("sendDeviceInfoToJS", deviceInfo);
            }
        });
        // Ignores its message and sends onEnvInfo with the build environment, local versions,
        // whether the server's app version is newer, and the device id.
        nativeAndroid.setExternalInterface("onGetEnv", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){

                ///**************自定义的接口之一，用于获取本地环境信息*************************
                String env = getString(R.string.Env);
                // Both version sets come from GameAppVersionHelper. The comparison below needs
                // each app version name to be in three-part numeric form for VerToInt.
                GameVersions ver = GameAppVersionHelper.GetLocalVersion();
                GameVersions verServer = GameAppVersionHelper.GetServerVersion();

                int appUpdate = 0;
                // Local "1.0.5" (10005) against server "1.1.0" (10100) gives 1. Equal versions, or
                // a local version above the server's, give 0.
                if( VerToInt(ver.getAppVersionInfo().getVersionName()) < VerToInt(verServer.getAppVersionInfo().getVersionName())){
                    appUpdate = 1;
                }else{
                    //未更新啊
                    appUpdate = 0;
                }

                //%s表示字符串
                String accountInfo = String.format(
                        "{" +
                                "\"env\":\"%s\"," +
                                "\"version_name\":\"%s\"," +
                                "\"version_code\":\"%s\"," +
                                "\"res_version\":\"%s\"," +
                                "\"js_version\":\"%s\"," +
                                "\"app_need_update\":%s," +
                                "\"device_uuid\":\"%s\"" +
                                "}",
                        env,
                        ver.getAppVersionInfo().getVersionName(),
                        GameAppVersionHelper.GetAppVersionCode(),
                        ver.getModules().get("/resource/").getVersionName(),
                        ver.getModules().get("/js/").getVersionName(),
                        appUpdate,
                        getUUID());
                SeqLogger.Info("Set onEnvInfo:"+accountInfo);


                ///*******************自定义接口结束***********************************************
                nativeAndroid.callExternalInterface("onEnvInfo", accountInfo);
            }
        });

        // Expects JSON with string fields "id" and "name". The event is logged to AppsFlyer under
        // that name with EventId and EventName values. Bad or incomplete JSON is only logged and
        // no event is sent.
        nativeAndroid.setExternalInterface("onAdEventData", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                Log.d(TAG, "Get onAdEventData: " + message);
                //json to map
                Map<String, Object> eventValue = new HashMap<String, Object> ();
                try {
                    JSONObject jObject  = new JSONObject(message);
                    String eventId = jObject.getString("id");
                    String eventName = jObject.getString("name");

                    eventValue.put("EventId", eventId);
                    eventValue.put("EventName", eventName);

                    AppsFlyerLib.getInstance().logEvent(getApplicationContext(), eventName,eventValue);
                }
	            catch (JSONException e)
	            {
                    SeqLogger.Error("onAdEventData Get @onError:",e);
                }
            }
        });
        // Engine state and error reports are only written to SeqLogger. Nothing is sent back to
        // the game.
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                SeqLogger.Info("Get @onState: " + message);
            }
        });
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                SeqLogger.Error("Get @onError: " + message);
            }
        });
        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                SeqLogger.Error("Get @onJSError: " + message);
            }
        });
        // The game pushes its product list. GameProductHelper keeps it, then queryProducts loads
        // the matching Play product details, reconnecting first if billing is not ready.
        nativeAndroid.setExternalInterface("SetProducts", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                SeqLogger.Error("Get @onProduct: " + message);
                GameProductHelper.Init(message);

                queryProducts();
            }
        });
        // Pay request from the game. It must carry actor_id, pf_id, product_id and server_id, or
        // getInt/getString throws and the 1101 toast is shown. server_id and actor_id are kept in
        // fields for the later status requests.
        nativeAndroid.setExternalInterface("onClickPay", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                SeqLogger.Info("Get onClickPay: " + message);
                try {
                    JSONObject jObject  = new JSONObject(message);
                    // package_name is added before signing, so it is both part of the sign input
                    // and sent in the body.
                    jObject.put("package_name", getApplication().getPackageName());

                    serverId = jObject.getInt("server_id");//用于上报order status
                    actorId = jObject.getInt("actor_id");
                    SeqLogger.setActor(""+actorId);//给logger上报tag用于识别玩家
                    // The same millisecond time goes into the sign input and into the "t" field,
                    // so the server can rebuild the exact string.
                    long curTime = System.currentTimeMillis();

                    //sign = sha256(所有请求参数值拼接 + 时间戳 + KEY)
                    StringBuffer sBuffer = new StringBuffer()
                            .append(jObject.getInt("actor_id"))
                            .append(jObject.getString("package_name"))
                            .append(jObject.getInt("pf_id"))
                            .append(jObject.getString("product_id"))
                            .append(jObject.getInt("server_id"))
                            .append(curTime)
                            .append(KEY);
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    sha256.update(sBuffer.toString().getBytes("UTF-8"));
                    // The 32-byte digest becomes the hex string sent as "sign".
                    String signStr = Utils.byte2Hex(sha256.digest());

                    jObject.put("t",  curTime);
                    jObject.put("sign",signStr);

                    String orderStatusReqStr = jObject.toString();

                    SeqLogger.Debug("支付步骤 1-创建订单");
                    // Blocks this callback's thread until the create-order HTTP call has returned
                    // and been handled.
                    DoOrderCreate(orderStatusReqStr);

                } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    showToast(C_Pay_E_CODE_API_CREATE,"解析充值参数错误:"+e.getMessage());
                    SeqLogger.Error("解析充值参数错误",e);
                }
            }
        });
    }

    /**
     * Codes passed to showToast, each mapped there to a string resource. 2502 is used when the
     * create-order call gets HTTP 502.
     */
    private final int C_Net_502 = 2502;
    private final int C_Msg_Server_Busy = 2000;
    private final int C_Msg_Order_Prossing = 2001;
    private final int C_Msg_Product_Unavailable = 2002;

    /**
     * Error and warning codes for the pay path. Each has its own msg_err_ resource in showToast.
     */
    private final int C_Pay_E_CODE_API_CREATE = 1101;
    private final int C_Pay_E_CODE_API_STATUS_TOKEN = 1102;
    private final int C_Pay_E_CODE_FEATURE_NOT_SUPPORTED = 1206;
    private final int C_Pay_E_CODE_GOOGLE_PLAY_Make_Purchase = 1207;
    private final int C_Pay_W_CODE_GOOGLE_PLAY_Payment_Fail = 1209;

    /**
     * Holds {"OrderCode","ProdId"} for an order the server created while billing was not ready.
     * onBillingSetupFinished either buys it or drops it with a busy toast. There is one slot, so a
     * newer order replaces an older one.
     */
    private JSONObject m_CurrentOrder = null;
    /**
     * Builds the client only when none exists. If building throws, the error is logged and
     * billingClient stays null.
     */
    private void initBillingClient(){
         if (billingClient == null){
        try {
                billingClient = BillingClient.newBuilder(this)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()//启用待处理交易支持
                        .build();
             } catch ( Exception e) {
                SeqLogger.Error("初始BillingClient出错:",e);
            }
        }
    }

    /**
     * Connects the client. The outcome arrives later in
     * billingClientStateListener.onBillingSetupFinished, which may resume m_CurrentOrder or fetch
     * products.
     */
    private void billingConnect(){
        Log.i(TAG,"----------billingConnect-----------");

        SeqLogger.Debug("连接GooglePlay 1- 尝试初始化 BillingClient");
        initBillingClient();

        // Establish a connection to Google Play.
        SeqLogger.Debug("连接GooglePlay 1- 注册BillingClientStateListener");
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Receives the outcome of every launched billing flow. Only OK with a purchase list goes on to
     * completePurchase and returns early. Every other path logs a step 6.1 line at the end, and
     * some also show a toast.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        int responseCode = billingResult.getResponseCode();
        SeqLogger.Debug("支付步骤 5-支付结果处理,code:"+responseCode+", purchasesUpdatedListener-onPurchasesUpdated");

        if(purchases!=null) {
            if (purchases.size() == 0) {
                SeqLogger.Warning("onPurchasesUpdated: purchases.size()==0!!!");
            } else {
                for (Purchase purchase : purchases) {
                    String orderCode = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                    SeqLogger.Warning("onPurchasesUpdated: purchase OrderCode :" + orderCode);
                }
            }
        }else{
            SeqLogger.Warning("onPurchasesUpdated: purchases is null!!!");
        }

        // Each purchase is tracked in paides before completePurchase, so if a later server or
        // consume step fails, the timer's CheckPayments can resume it.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    //用于补订
                    PutPaid(purchase.getPurchaseToken(),purchase.getAccountIdentifiers().getObfuscatedAccountId(),"onPurchasesUpdated");

                    SeqLogger.Debug("支付步骤 6-支付完成,准备更新订单支付状态,OC:"+purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    completePurchase(purchase);
                }
                return;
            }
            SeqLogger.Warning("onPurchasesUpdated: OK, BUT purchases is null!!!");
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            SeqLogger.Warning("onPurchasesUpdated:-3 SERVICE_TIMEOUT");
            showToast(C_Msg_Server_Busy, "onPurchasesUpdated:-3 SERVICE_TIMEOUT");
        } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            SeqLogger.Warning("onPurchasesUpdated:-2 FEATURE_NOT_SUPPORTED");
            showToast(C_Pay_W_CODE_GOOGLE_PLAY_Payment_Fail, "未知错误");
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            SeqLogger.Warning("onPurchasesUpdated:-1 SERVICE_DISCONNECTED");
            showToast(C_Msg_Server_Busy, "onPurchasesUpdated:-1 SERVICE_DISCONNECTED");
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            //处理玩家取消
            if (purchases != null && purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    RemovePaid(purchase.getPurchaseToken(),"onPurchasesUpdated USER_CANCELED");
                }
            }
            SeqLogger.Warning("onPurchasesUpdated:1 USER_CANCELED");
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            SeqLogger.Warning("onPurchasesUpdated:2 SERVICE_UNAVAILABLE");
            showToast(C_Msg_Server_Busy, "onPurchasesUpdated:2 SERVICE_UNAVAILABLE");
        } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            SeqLogger.Warning("onPurchasesUpdated:3 BILLING_UNAVAILABLE");
            showToast(C_Pay_W_CODE_GOOGLE_PLAY_Payment_Fail, "未知错误");
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            SeqLogger.Warning("onPurchasesUpdated:4 ITEM_UNAVAILABLE");
            showToast(C_Pay_W_CODE_GOOGLE_PLAY_Payment_Fail, "未知错误");
        } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            SeqLogger.Error("onPurchasesUpdated:5 DEVELOPER_ERROR");
        } else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
            SeqLogger.Warning("onPurchasesUpdated:6 ERROR");
            showToast(C_Msg_Server_Busy, "onPurchasesUpdated:6 ERROR");
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            SeqLogger.Warning("onPurchasesUpdated:7 ITEM_ALREADY_OWNED");

            SeqLogger.Warning("支付步骤 6.2-购买不成功，返回7 ITEM_ALREADY_OWNED，尝试检查现有未消耗商品");
            //检查有无未处理订单
            CheckPayments();

            showToast(C_Msg_Order_Prossing, "onPurchasesUpdated:7 ITEM_ALREADY_OWNED");
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            SeqLogger.Warning("onPurchasesUpdated:8 ITEM_NOT_OWNED");
        }

        // Reached for every non-OK code and for OK with a null list.
        SeqLogger.Warning("支付步骤 6.1-支付未完成");
    };

    /**
     * Only a PURCHASED purchase is reported to the server, as status 1. PENDING and unknown states
     * are only logged. Their tokens stay in paides, so a later CheckPayments calls this again once
     * the state changes.
     */
    private void completePurchase(Purchase purchase){
        String purchaseToken = purchase.getPurchaseToken();
        String orderCode = purchase.getAccountIdentifiers().getObfuscatedAccountId();//用于设置结的索引

        SeqLogger.Debug("getPurchaseToken:"+purchaseToken);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG,"Purchase Complete");

            try{
                long curTime = System.currentTimeMillis();
                JSONObject jObject  = new JSONObject();
                jObject.put("status_type", 1);
                jObject.put("actor_id", actorId);
                jObject.put("server_id", serverId);
                jObject.put("order_code", orderCode);
                jObject.put("token", purchaseToken);
                jObject.put("t",  curTime);

                StringBuffer sBuffer = new StringBuffer();
                // Sign input order is status type, actor, server, order code, token, time, KEY.
                // For example 1, 7, 2, "ORD1", token "tk", t 123456 gives "172ORD1tk123456"
                // followed by KEY. The literal 1 here must match status_type in the body.
                sBuffer.append(1);
                sBuffer.append(actorId);
                sBuffer.append(serverId);
                sBuffer.append(orderCode);
                sBuffer.append(purchaseToken);
                sBuffer.append(curTime);
                sBuffer.append(KEY);
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.update(sBuffer.toString().getBytes("UTF-8"));
                String signStr = Utils.byte2Hex(sha256.digest());
                //sign计算完成

                jObject.put("sign",signStr);

                String orderStatusReqStr = jObject.toString();

                SeqLogger.Debug("支付步骤 7-支付成功,更新订单支付状态,OC:"+orderCode);
                // Passing the purchase tells DoOrderStatus this is the status-1 report, so a
                // success reply leads on to consumePurchase.
                DoOrderStatus(orderStatusReqStr,purchase);
            } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e ){
                SeqLogger.Error("支付步骤 7.1-调用接口设置TOKEN失败,构建参数错误:"+purchase.getPurchaseState(),e);
                    showToast(C_Pay_E_CODE_API_STATUS_TOKEN,"调用接口设置TOKEN失败,构建参数错误");
            }
        }else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            //用户可以稍后再回来点击购买确认
            SeqLogger.Debug("支付步骤 7.2-支付结果Pending需要用户继续操作,OC:"+orderCode+",PurchaseState:"+purchase.getPurchaseState());
        }
        else {
            SeqLogger.Warning("支付步骤 7.3-支付结果未知状态,OC:"+orderCode+",PurchaseState:"+purchase.getPurchaseState());
        }
    }

    //查询商品
    private void queryProducts() {
        // When the client is not ready this only reconnects. Products are fetched later from
        // onBillingSetupFinished, and only when GameProductHelper's step is 100.
        if (!billingClient.isReady()) {
            SeqLogger.Debug("初始化产品 1- 尝试重新谅解Google Play ,billingClient isReady = False");
            billingConnect();
        }else {
            SeqLogger.Debug("初始化产品 1- 尝试拉取产品 billingClient isReady = True");
            // The SKU ids come from the product list stored by SetProducts.
            List<String> skuList = GameProductHelper.getSkuList();

            SkuDetailsParams.Builder params =
                    SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {

                        int responseCode = billingResult.getResponseCode();

                        if (responseCode == BillingClient.BillingResponseCode.OK) {

                            SeqLogger.Debug("初始化产品 2- 拉取产品 OK 填充产品列表");
                            // Stores the returned details for the GameProductHelper.getSkuDetails
                            // lookups used before each purchase. A failed query stores nothing.
                            GameProductHelper.SetSku(skuDetailsList);
                        }else{
                            SeqLogger.Debug("初始化产品 2- 拉取产品失败，code: "+responseCode);
                        }
                    });
        }
    }

    /**
     * Handles connection results. On success it branches on GameProductHelper.getStep(): at 1 it
     * does nothing, at 100 it refetches products and drops any waiting order, and otherwise it
     * buys the waiting order. A failed connection also drops the waiting order. A lost connection
     * is only logged, and reconnecting is left to the timer back-off and later billingConnect
     * calls.
     */
    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The billing client is ready. You can query purchases here.
                Log.i(TAG,"OnBillingSetupFinish connected");

                SeqLogger.Debug("BillingClient 步骤 1 已经连接 OnBillingSetupFinish connected");

                //到此步骤说明支付连接OK,进行产品信息拉取,无产品信息不能进行支付

                if (GameProductHelper.getStep() == 1) {
                    SeqLogger.Debug("BillingClient 步骤 2-设置支付基础, 产品尚未初始化,跳过拉去产品信息, step:" + GameProductHelper.getStep());
                }else if(GameProductHelper.getStep() == 100){
                    //恢复产品,以后再来
                    SeqLogger.Debug("BillingClient 步骤 2-设置支付基础, 没准备好产品,尝试拉取产品信息, step:" + GameProductHelper.getStep());
                    // The waiting order is dropped rather than kept, because its product details
                    // are not yet loaded. The user sees the busy message and must click pay again.
                    queryProducts();

                    //如果有未处理订单
                    if(m_CurrentOrder!=null){
                        m_CurrentOrder = null;
                        showToast(C_Msg_Server_Busy, "提示系统繁忙,稍后重试!");
                    }

                }else if(m_CurrentOrder!=null){
                    SeqLogger.Debug("BillingClient 步骤 3-设置支付基础,产品初始化是OK的,有待处理订单 ");
                    //*****修复当前客户端订单
                    //执行支付流程,此处进行产品检查和处理
                    try {
                        // A missing key throws JSONException before the slot is cleared below. The
                        // order is then kept for the next successful connection.
                        String currentOrderCode = m_CurrentOrder.getString("OrderCode");
                        String currentProdId = m_CurrentOrder.getString("ProdId");
                        //将当前订单缓存设置为空
                        m_CurrentOrder = null;

                        SkuDetails cd = GameProductHelper.getSkuDetails(currentProdId);
                        // No details for this product id means Play did not return it for this
                        // user, so the purchase is refused with the product-unavailable toast.
                        if (cd != null) {
                            SeqLogger.Debug("BillingClient 步骤 4-设置支付基础,产品OK,开始购买流程.");
                            makePurchase(cd,currentOrderCode);
                        }else{
                            //未找到商品说明地区有的无法购买
                            SeqLogger.Debug("BillingClient 步骤 4-设置支付基础,产品初始化是OK的,但产品为空,此人(区域限制)不能购买.");
                            showToast(C_Msg_Product_Unavailable, "提示用户无发购买当前产品:");
                        }
                    } catch ( JSONException e) {
                        SeqLogger.Error("BillingClient 步骤 3- 解析待处理订单Json失败：",e);
                    }
                }else{
                    SeqLogger.Debug("BillingClient 步骤 3-设置支付基础,产品初始化是OK的,没有待处理订单 ");
                }
            }else {
                SeqLogger.Warning("BillingClient 步骤 1-连接支付服务失败 code："+billingResult.getResponseCode());
                // Connection failed: a waiting order is dropped with the busy message instead of
                // being kept for a retry.
                if(m_CurrentOrder!=null){
                    m_CurrentOrder = null;
                    showToast(C_Msg_Server_Busy, "提示系统繁忙,稍后重试!");
                }
            }
        }
        @Override
        public void onBillingServiceDisconnected() {
            SeqLogger.Warning("OnBillingSetupFinish connection lost");
        }
    };

    public void makePurchase(SkuDetails skuDetails, String orderCode) {
        // An activity reference from which the billing flow will be launched.
        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync()
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(orderCode)// 订单号作为混淆账号id传递,用于更新订单支付状态
                .build();


        Log.d(TAG, "+++++调起支付makePurchase,orderCode:"+orderCode);
        int responseCode = billingClient.launchBillingFlow(this, flowParams).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            //launch fail
            SeqLogger.Warning("支付步骤 4.1-调起支付失败，OC:"+orderCode);
            showToast(C_Pay_E_CODE_GOOGLE_PLAY_Make_Purchase, "调起支付失败" + "  orderCode:"+orderCode + ",  code = "+responseCode );
        }else{
            SeqLogger.Debug("支付步骤 4.2-调起支付成功，OC:"+orderCode+","+skuDetails.toString());
        }
    }

    /**
     * Consumes the token so the item can be bought again. On OK the token leaves paides and a
     * signed status-2 report is sent. Every other code is only logged, and the token stays tracked
     * for the timer to retry the whole chain.
     */
    public void consumePurchase(Purchase purchaseItem){
            // Consume the purchase async
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseItem.getPurchaseToken()).build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    SeqLogger.Debug("支付步骤 8.1-消耗结果："+billingResult.getResponseCode());
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // The token is removed before the status-2 report. A failed report
                        // afterwards is not retried, because the purchase is no longer owned or
                        // tracked.
                        RemovePaid(purchaseToken,"onConsumeResponse OK");

                        JSONObject jObject  = new JSONObject();
                        //sign = sha256(所有请求参数值拼接 + 时间戳 + KEY)
                        try {
                            String orderCode = purchaseItem.getAccountIdentifiers().getObfuscatedAccountId();
                            long curTime = System.currentTimeMillis();
                            jObject.put("status_type", 2);
                            jObject.put("actor_id", actorId);
                            jObject.put("server_id", serverId);
                            jObject.put("order_code", orderCode);
                            jObject.put("token", purchaseToken);
                            jObject.put("t",  curTime);
                            // Same layout as the status-1 sign but starting with 2. For example 2,
                            // 7, 2, "ORD1", "tk", 123456 gives "272ORD1tk123456" followed by KEY.
                            StringBuffer sBuffer = new StringBuffer()
                                    .append(2)
                                    .append(actorId)
                                    .append(serverId)
                                    .append(orderCode)
                                    .append(purchaseToken)
                                    .append(curTime)
                                    .append(KEY);
                            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                            sha256.update(sBuffer.toString().getBytes("UTF-8"));
                            String signStr = Utils.byte2Hex(sha256.digest());
                            jObject.put("sign",signStr);

                            String orderStatusReqStr = jObject.toString();

                            SeqLogger.Debug("支付步骤 9-更新消耗状态，OC:"+orderCode);
                            // A null purchase marks the status-2 report. On success DoOrderStatus
                            // logs revenue instead of consuming.
                            DoOrderStatus(orderStatusReqStr,null);
                        } catch ( JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
                            SeqLogger.Error("onConsumeResponse: 消耗商品失败：解析Json失败",e);
                        }
                    } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) { // 异常的商品消耗返回状态
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:-3 SERVICE_TIMEOUT");
                    } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:-2 FEATURE_NOT_SUPPORTED");
                    } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:-1 SERVICE_DISCONNECTED");
                    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:1 USER_CANCELED");
                    } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:2 SERVICE_UNAVAILABLE");
                    } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:3 BILLING_UNAVAILABLE");
                    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:4 ITEM_UNAVAILABLE");
                    } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        SeqLogger.Error("异常的商品消耗返回状态 " + "onConsumeResponse:5 DEVELOPER_ERROR");
                    } else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:6 ERROR");
                    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:7 ITEM_ALREADY_OWNED");
                    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        SeqLogger.Warning("异常的商品消耗返回状态 " + "onConsumeResponse:8 ITEM_NOT_OWNED");
                    } else {
                        SeqLogger.Warning("onConsumeResponse - 异常的商品消耗返回状态：code =" + billingResult.getResponseCode() + " , purchaseToken = " + purchaseToken);
                    }
                }
            };

                SeqLogger.Warning("支付步骤 8.0 发起消耗，注册ConsumeResponseListener");
                billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Posts the signed order request to BaseUrl + CreateOrderUrl on a new thread, but future.get()
     * makes the caller wait for it. A server code of 1000 carries data.order_code and
     * data.product_id, and the purchase then either starts now or is queued in m_CurrentOrder
     * until billing connects.
     */
    private void DoOrderCreate(String reqStr){
        Callable<String> task = () ->{
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType, reqStr);
            Request request = new Request.Builder()
                    .url(getString(R.string.BaseUrl)+ getString(R.string.CreateOrderUrl))
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .build();
            try {
                SeqLogger.Debug("支付步骤 1.1-尝试调用Game API 创建订单");
                // Any HTTP status except 502 has its body returned for the code check below,
                // including other error statuses.
                Response response = client.newCall(request).execute();
                int RespCode = response.code();
                if(RespCode !=502) {
                    String result = response.body().string();
                    SeqLogger.Debug("支付步骤 1.1-调用创建订单完成,DoOrderCreate reqStr:"+reqStr + " , result:" +result + ", rep code:"+ RespCode);
                    return result;
                }else{
                    // showToast posts to the UI thread, so it can be called from this worker
                    // thread.
                    showToast(C_Net_502,"调用接口创建充值订单失败:bad gateway");
                    SeqLogger.Warning("支付步骤 1.1-创建订单失败, 调用接口创建充值订单失败:502 bad gateway:");
                }
            } catch (Exception e) {
                showToast(C_Pay_E_CODE_API_CREATE,"调用接口创建充值订单失败:"+e.getMessage());
                SeqLogger.Error("支付步骤 1.1-创建订单出错, 调用接口创建充值订单发生错误:",e);
            }
            // Failure paths return an empty string. The JSONObject constructor below then throws
            // JSONException and another 1101 toast is shown.
            return "";
        };
        FutureTask<String> future = new FutureTask<String>(task);
        new Thread(future).start();

        try {
            String result = future.get();

            JSONObject jObject  = new JSONObject(result);
            int returnCode = jObject.getInt("code");
            // Only server code 1000 counts as success. Any other code gives the create-order
            // failure toast.
            if(returnCode==1000) {
                //获取当前创建订单以及data
                JSONObject jObjectData = jObject.getJSONObject("data");
                String orderCode = jObjectData.getString("order_code");
                SeqLogger.Debug("支付步骤 2-设置支付基础, OC:"+orderCode);
                String ProdId = jObjectData.getString("product_id");
                if(billingClient.isReady()){
                    SeqLogger.Debug("支付步骤 2-设置支付基础, billingClient IsReady()==true");
                    // Same step branching as onBillingSetupFinished. At step 100 the products are
                    // refetched and this order is not bought, so the user has to click pay again.
                    if (GameProductHelper.getStep() == 1) {
                        SeqLogger.Debug("BillingClient 步骤 2-设置支付基础, 产品尚未初始化,跳过拉去产品信息, step:" + GameProductHelper.getStep());
                    }else if(GameProductHelper.getStep() == 100){
                        //恢复产品,以后再来
                        SeqLogger.Debug("BillingClient 步骤 2-设置支付基础, 没准备好产品,尝试拉取产品信息, step:" + GameProductHelper.getStep());
                        queryProducts();

                        showToast(C_Msg_Server_Busy, "提示系统繁忙,稍后重试!");
                    }else {
                        SeqLogger.Debug("支付步骤 2-设置支付基础,产品初始化是OK的,获取产品信息, step:" + GameProductHelper.getStep());
                        // Looks up the Play details loaded by queryProducts. Null means this
                        // product was not returned for this user.
                        SkuDetails cd = GameProductHelper.getSkuDetails(ProdId);
                        if (cd != null) {
                            SeqLogger.Debug("支付步骤 2-设置支付基础,产品OK,开始购买流程.");
                            makePurchase(cd, orderCode);
                        } else {
                            //未找到商品说明地区有的无法购买
                            SeqLogger.Debug("支付步骤 2-设置支付基础,产品初始化是OK的,但产品为空,此人(区域限制)不能购买.");
                            showToast(C_Msg_Product_Unavailable, "提示用户无发购买当前产品:");
                        }
                    }
                }else{
                    SeqLogger.Debug("支付步骤 2-设置支付基础, 没准备好,将当前订单缓存起来 billingClient IsReady()==false");
                    //没准备好...先保存好当前用户产品与订单号，等billing ready
                    String ordStr = "{" +
                            "\"OrderCode\": \"" + orderCode + "\"," +
                            "\"ProdId\": \"" + ProdId + "\"" +
                            "}";
                    m_CurrentOrder = new JSONObject(ordStr);

                    // The queued order is resumed, or dropped, when this connection attempt
                    // reports back.
                    billingConnect();
                }
            }else{
                showToast(C_Pay_E_CODE_API_CREATE,"调用接口创建充值订单失败");
                SeqLogger.Warning("支付步骤 1.2-调用接口创建充值订单失败,api return code:"+jObject.getInt("code"));
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            showToast(C_Pay_E_CODE_API_CREATE,"调用接口创建充值订单失败:"+e.getMessage());
            SeqLogger.Error("支付步骤 1.2-调用接口创建充值订单失败,ExecutionException:"+e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
            showToast(C_Pay_E_CODE_API_CREATE,"调用接口创建充值订单失败:"+e.getMessage());
            SeqLogger.Error("支付步骤 1.2-调用接口创建充值订单失败,InterruptedException:"+e.getMessage());
        }  catch (JSONException e) {
            e.printStackTrace();
            showToast(C_Pay_E_CODE_API_CREATE,"调用接口创建充值订单失败:"+e.getMessage());
            SeqLogger.Error("支付步骤 1.2-调用接口创建充值订单失败,JSONException:"+e.getMessage());
        }
    }

    /**
     * Maps a code to its localized string resource, using "unknown error" for codes it does not
     * know, and shows it as a long toast. The toast is posted through runOnUiThread, so billing
     * callbacks and the HTTP threads can call this directly.
     */
    private void showToast(int logCode,String msg){
        String sMsg;
        switch (logCode){
            case C_Net_502:
            {
                sMsg = getApplicationContext().getString(R.string.msg_err_2502);
                break;
            }
            case C_Pay_E_CODE_API_CREATE:
            {
                sMsg = getApplicationContext().getString(R.string.msg_err_1101);
                break;
            }
            case C_Pay_E_CODE_API_STATUS_TOKEN:
            {
                sMsg = getApplicationContext().getString(R.string.msg_err_1102);
                break;
            }
            case C_Pay_E_CODE_FEATURE_NOT_SUPPORTED:
            {
                sMsg = getApplicationContext().getString(R.string.msg_err_1206);
                break;
            }
            case C_Pay_E_CODE_GOOGLE_PLAY_Make_Purchase:
            {
                sMsg = getApplicationContext().getString(R.string.msg_err_1207);
                break;
            }
            case C_Pay_W_CODE_GOOGLE_PLAY_Payment_Fail:
            {
                sMsg = getApplicationContext().getString(R.string.msg_err_1209);
                break;
            }
            case C_Msg_Server_Busy:
            {
                sMsg = getApplicationContext().getString(R.string.msg_2000);
                break;
            }
            case C_Msg_Order_Prossing:
            {
                sMsg = getApplicationContext().getString(R.string.msg_2001);
                break;
            }
            case C_Msg_Product_Unavailable:
            {
                sMsg = getApplicationContext().getString(R.string.msg_2002);
                break;
            }
            default:
                sMsg ="unknown error";
        }
        // sMsg is assigned once on every switch path, so the lambda can capture it.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG).show());
    }

    /**
     * Posts a signed status report to BaseUrl + ClientStateUrl on its own thread. With a purchase
     * it is the status-1 report, and a code-1000 reply leads to consumePurchase. With null it is
     * the status-2 report, and a code-1000 reply logs an af_purchase revenue event. Failures are
     * only logged here, and recovery depends on the token still being in paides.
     */
    private void DoOrderStatus(String reqStr,Purchase purchaseItem){
        // Only used in log lines. Status-2 calls pass null and get an empty string.
        final String orderCode = (purchaseItem!=null)?(purchaseItem.getAccountIdentifiers().getObfuscatedAccountId()):("");
        Thread thread = new Thread(){
            @Override
            public void run(){
                super.run();

                OkHttpClient client = new OkHttpClient().newBuilder().build();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, reqStr);
                Request request = new Request.Builder()
                        .url(getString(R.string.BaseUrl)+ getString(R.string.ClientStateUrl))
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json")
                        .build();
                //此处进行异步通讯
                try {
                    Response response = client.newCall(request).execute();
                    // The body is parsed whatever the HTTP status. Only the JSON "code" field
                    // decides success, and a body that is not JSON is caught below as
                    // JSONException.
                    String result = response.body().string();
                    SeqLogger.Debug("DoOrderStatus - 更新订单：reqStr：" + reqStr + ", result:" +result);
                    JSONObject jObject  = new JSONObject(result);
                    int returnCode = jObject.getInt("code");
                    if(returnCode ==1000){
                        if(purchaseItem!=null){
                            SeqLogger.Debug("支付步骤 8-订单支付状态更新成功，发起消耗,OC:"+orderCode);
                            consumePurchase(purchaseItem);
                        }else{
                            SeqLogger.Debug("支付步骤 9.1-订单消耗状态更新成功");
                            JSONObject jObjectData = jObject.getJSONObject("data");
                             // Integer division drops the remainder: amount 1500 gives 15 and 1599
                             // also gives 15. The result is logged as HKD revenue.
                             int amount = jObjectData.getInt("amount") / 100;
                            Map<String, Object> eventValue = new HashMap<String, Object> ();
                            eventValue.put("af_currency", "HKD");
                            eventValue.put("af_revenue", amount);
                            AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_purchase",eventValue);
                        }
                    }else{
                        if(purchaseItem==null){
                            SeqLogger.Warning("支付步骤 9.1-订单消耗状态更新失败，returnCode:"+returnCode);
                        }else {
                            SeqLogger.Warning("支付步骤 8.1-订单支付状态更新失败，returnCode:"+returnCode);
                        }
                    }
                } catch (IOException | JSONException e) {
                    if(purchaseItem==null){
                        SeqLogger.Error("支付步骤 9.2-订单消耗状态更新出错，reqStr："+reqStr, e);
                    }else {
                        SeqLogger.Error("支付步骤 8.2-订单支付状态更新出错，reqStr："+reqStr, e);
                    }
                }
            }
        };
        thread.start();
    }
}
