/*
 * Stand-in for the Egret native engine, which no registry serves. It renders nothing and runs no
 * script: it keeps what the app gives it (its config, the interfaces by name, the URL it was asked
 * to load, paused/resumed/exited), plays the game page's side with callFromPage, and keeps and
 * logs, in order, what the app sends to the page.
 */
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid
{
    private static final String TAG = "EgretNative";

    public static class Config
    {
        public boolean showFPS = true;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
    }

    public final Config config = new Config();
    public final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    // Each entry is {name, value}, in the order the app sent them to the page.
    public final List<String[]> sentToPage = new ArrayList<>();
    public String url;
    public boolean paused;
    public boolean exited;

    private final Activity activity;
    private FrameLayout rootLayout;

    public EgretNativeAndroid(Activity activity)
    {
        this.activity = activity;
    }

    public boolean checkGlEsVersion()
    {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback)
    {
        interfaces.put(name, callback);
    }

    public boolean initialize(String url)
    {
        this.url = url;
        rootLayout = new FrameLayout(activity);
        Log.i(TAG, "load " + url);
        return true;
    }

    public FrameLayout getRootFrameLayout()
    {
        return rootLayout;
    }

    public void pause()
    {
        paused = true;
        Log.i(TAG, "pause");
    }

    public void resume()
    {
        paused = false;
        Log.i(TAG, "resume");
    }

    public void exitGame()
    {
        exited = true;
        Log.i(TAG, "exitGame");
    }

    public void callExternalInterface(String name, String value)
    {
        sentToPage.add(new String[] {name, value});
        Log.i(TAG, "to page: " + name + " " + value);
    }

    // The game page's side: hands value to the interface registered under name.
    public void callFromPage(String name, String value)
    {
        Log.i(TAG, "from page: " + name + " " + value);
        interfaces.get(name).callback(value);
    }
}
