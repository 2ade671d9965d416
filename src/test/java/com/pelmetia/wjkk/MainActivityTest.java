/*
 * Checks MainActivity against a simulated device: what the game engine is given at startup, the
 * toasts shown when it cannot start, the back-key exit dialog, lifecycle calls reaching the
 * engine, and two of the page's calls, vibration and opening a link. The engine's state is read
 * through Game.engine and the system's side through Robolectric shadows.
 */
package com.pelmetia.wjkk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.util.DataMode;

import java.util.Arrays;
import java.util.HashSet;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Action of a receiver registered with the application; counted to see that receiver come and
     * go with the activity.
     */
    private static final String REFRESH = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";

    private int refreshReceivers()
    {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Counts every receiver registered with the application whose filter has that action.
            count += wrapper.getIntentFilter().hasAction(REFRESH) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startsTheGame() throws Exception
    {
        // A launch link whose query should reach DataMode.gameRunParames unchanged.
        MainActivity activity = Game.start(ConnectivityManager.TYPE_WIFI,
                new Intent(Intent.ACTION_VIEW, Uri.parse("wjkk://open?room=5&from=share"))).get();
        EgretNativeAndroid engine = Game.engine(activity);

        // Expected engine setup: this game address, no FPS display, FPS logged every 30, native
        // rendering on, cache kept and no loading timeout.
        assertEquals("https://tool.egret-labs.org/Weiduan/game/index.html", engine.url);
        assertFalse(engine.config.showFPS);
        assertEquals(30, engine.config.fpsLogTime);
        assertFalse(engine.config.disableNativeRender);
        assertFalse(engine.config.clearCache);
        assertEquals(0, engine.config.loadingTimeout);
        // The engine's root layout is the first child of the content view, so it is what the
        // activity shows.
        assertSame(engine.getRootFrameLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The exact set of names the page can call; adding or dropping a bridge call means
        // changing this list.
        assertEquals(new HashSet<>(Arrays.asList("updateVersion", "vibrateShort", "vibrateLong", "openUrl", "loginwx",
                "quicklogin", "login", "openGDTV", "createBanner", "changeBanner", "shareMessage")), engine.interfaces.keySet());
        assertEquals("room=5&from=share", DataMode.gameRunParames);
        // One refresh receiver after start; lifecycleReachesTheEngine expects none after destroy.
        assertEquals(1, refreshReceivers());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tellsWhyItCannotPlay() throws Exception
    {
        Game.start(Game.NONE);
        // With no active network the start ends in this toast.
        assertEquals("联网失败，请检查设置网络是否开启", ShadowToast.getTextOfLatestToast());

        // A device without GL ES 2 gets a toast, and the game is not loaded.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setDeviceConfigurationInfo(new ConfigurationInfo());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertNull(Game.engine(activity).url);
    }

    @Test
    public void backKeyAsksBeforeLeaving() throws Exception
    {
        MainActivity activity = Game.start(ConnectivityManager.TYPE_WIFI).get();
        // onKeyDown returns true, so the back key is consumed and the activity does not close on
        // its own.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());

        // The negative button keeps playing: neither the activity nor the engine is closed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs anything the click posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(Game.engine(activity).exited);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button exits the engine and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Game.engine(activity).exited);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheEngine() throws Exception
    {
        ActivityController<MainActivity> controller = Game.start(ConnectivityManager.TYPE_WIFI);
        EgretNativeAndroid engine = Game.engine(controller.get());
        // pause and resume on the activity set and clear the engine's paused flag.
        controller.pause();
        assertTrue(engine.paused);
        controller.resume();
        assertFalse(engine.paused);
        // A full teardown unregisters the receiver.
        controller.pause().stop().destroy();
        assertEquals(0, refreshReceivers());
    }

    @Test
    public void vibratesAndOpensLinks() throws Exception
    {
        MainActivity activity = Game.start(ConnectivityManager.TYPE_WIFI).get();
        EgretNativeAndroid engine = Game.engine(activity);
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        engine.callFromPage("vibrateShort", "");
        // vibrateShort lasts 100 ms and vibrateLong 500 ms.
        assertEquals(100, vibrator.getMilliseconds());
        engine.callFromPage("vibrateLong", "");
        assertEquals(500, vibrator.getMilliseconds());

        // openUrl starts a VIEW intent with the given address as its data.
        engine.callFromPage("openUrl", "https://example.com/page?a=1");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/page?a=1", opened.getDataString());
    }
}
