/*
 * Stand-in for the Egret native game engine (a renderer that cannot be had here). It keeps the
 * config and the named interfaces that the app registers, shows in its root view each message that
 * the app sends to the game, and lets the game's side call a registered interface by name
 * (callFromGame), as the game's script does. It renders nothing.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;
import java.util.Map;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public int loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }

    public final Config config = new Config();
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final FrameLayout rootLayout;
    private final TextView gameView;
    private String gameUrl;

    public EgretNativeAndroid(Context context) {
        rootLayout = new FrameLayout(context);
        gameView = new TextView(context);
        rootLayout.addView(gameView);
    }

    public boolean checkGlEsVersion() {
        // Always true here; the engine checks the device's OpenGL ES support.
        return true;
    }

    public boolean initialize(String url) {
        gameUrl = url;
        Log.i(TAG, "initialize " + url + ", preloadPath " + config.preloadPath);
        // Only the URL's form is checked here and nothing is loaded; the engine starts loading the
        // game.
        return URLUtil.isValidUrl(url);
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    /** Hands a message to the game: logged, and added as a line "name message" to the game's view. */
    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "to game " + name + " " + message);
        String line = name + " " + message;
        new Handler(Looper.getMainLooper()).post(() -> gameView.append(gameView.length() == 0 ? line : "\n" + line));
    }

    /** The game's side: calls the interface registered under name, as the game's script does. */
    public void callFromGame(String name, String message) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback == null) {
            Log.w(TAG, "no interface " + name + " for " + gameUrl);
            return;
        }
        callback.callback(message);
    }

    public void pause() {
        // pause, resume and exitGame only log here, where the engine pauses, resumes or stops the
        // game.
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void exitGame() {
        Log.i(TAG, "exitGame");
    }
}
