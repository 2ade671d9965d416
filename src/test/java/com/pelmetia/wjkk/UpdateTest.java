/*
 * Tests the update flow the page starts with updateVersion, against a local HTTP server that
 * serves a 50000-byte file at /apk/game.apk and 404 for anything else. A min_code of 3, above the
 * app's version code 1, makes the update required; 0 leaves it suggested. Wi-Fi downloads at once,
 * mobile data asks first, and a failed download shows 更新失败. An app already at the code, or one
 * with no network, sees nothing. Dialogs are found through ShadowDialog, and Game.waitFor lets the
 * download thread run.
 */
package com.pelmetia.wjkk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
    private static final byte[] APK = new byte[50000];

    private HttpServer server;
    private String apkurl;

    @Before
    public void serveTheApk() throws Exception
    {
        // One non-zero byte lets the byte comparison tell a real copy from an empty file of the
        // same size.
        APK[1234] = 42;
        // Port 0 lets the system pick a free port, read back below for apkurl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/apk/game.apk");
            // A length of -1 tells HttpServer there is no body for the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? APK : new byte[0]);
            }
        });
        server.start();
        apkurl = "http://127.0.0.1:" + server.getAddress().getPort() + "/apk/";
        // FileProvider keeps the first test's files folder; each test here has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServing()
    {
        server.stop(0);
    }

    // The game page's updateVersion call; the app's versionCode is 1.
    private MainActivity update(int networkType, int code, int minCode, String apkname) throws Exception
    {
        MainActivity activity = Game.start(networkType).get();
        // weight shows up in the mobile-data prompts as 12.5M; the download address is apkurl
        // followed by apkname.
        Game.engine(activity).callFromPage("updateVersion", "{\"code\":" + code + ",\"min_code\":" + minCode
                + ",\"weight\":12.5,\"apkurl\":\"" + apkurl + "\",\"apkname\":\"" + apkname + "\",\"wx_ad_appid\":\"ad\"}");
        return activity;
    }

    private static String message(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertInstallStarted(MainActivity activity) throws Exception
    {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets the file as a content URI from the app's FileProvider, under the
        // download path, with the APK type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.pelmetia.wjkk.fileprovider/download/game.apk", install.getDataString());
        // The saved file in the external download folder must match the served bytes exactly.
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getExternalFilesDir("download"), "game.apk").toPath()));
    }

    private static void click(int button) throws Exception
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Waits until the latest dialog is no longer showing, pumping the looper meanwhile.
        Game.waitFor(() -> false == ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void requiredUpdateOnWifiInstallsAndLeaves() throws Exception
    {
        MainActivity activity = update(ConnectivityManager.TYPE_WIFI, 5, 3, "game.apk");
        // A required update on Wi-Fi asks nothing: it downloads with a progress dialog, starts the
        // installer and finishes the activity.
        Game.waitFor(activity::isFinishing);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertInstallStarted(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void suggestedUpdateOnWifiDownloadsThenAsks() throws Exception
    {
        MainActivity activity = update(ConnectivityManager.TYPE_WIFI, 5, 0, "game.apk");
        // A suggested update on Wi-Fi shows nothing at first while the file downloads in the
        // background.
        assertNull(ShadowDialog.getLatestDialog());
        Game.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("系统为你下载了最新版本，是否安装？", message(ShadowDialog.getLatestDialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertInstallStarted(activity);
    }

    @Test
    public void mobileDataAsksFirst() throws Exception
    {
        MainActivity required = update(ConnectivityManager.TYPE_MOBILE, 5, 3, "game.apk");
        Game.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("游戏有重要更新，请下载最新版本（将消耗12.5M流量），确定吗？", message(ShadowDialog.getLatestDialog()));
        // Refusing a required update closes the game.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(required.isFinishing());

        MainActivity suggested = update(ConnectivityManager.TYPE_MOBILE, 5, 0, "game.apk");
        assertEquals("游戏有更新，建议下载最新版本（将消耗12.5M流量），确定吗？", message(ShadowDialog.getLatestDialog()));
        click(DialogInterface.BUTTON_NEGATIVE);
        // Refusing a suggested update keeps playing and starts no installer.
        assertFalse(suggested.isFinishing());
        assertNull(shadowOf(suggested).getNextStartedActivity());
    }

    // The 更新失败 dialog shows, and the progress dialog is gone.
    private static boolean failureShown()
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return false;
            }
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() && message(latest).equals("更新失败，请手动下载最新版本");
    }

    @Test
    public void failedDownloadOffersToLeave() throws Exception
    {
        MainActivity missing = update(ConnectivityManager.TYPE_WIFI, 5, 3, "missing.apk");
        // A 404 must end in the failure dialog with the progress dialog closed.
        Game.waitFor(UpdateTest::failureShown);
        assertTrue(failureShown());
        // Its positive button leaves the game.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(missing.isFinishing());

        MainActivity outside = update(ConnectivityManager.TYPE_WIFI, 5, 3, "../x.apk");
        Game.waitFor(UpdateTest::failureShown);
        assertTrue(failureShown());
        // A name that climbs out of the download folder also fails, and no file appears in the
        // folder above.
        assertFalse(new File(outside.getExternalFilesDir("download").getParentFile(), "x.apk").exists());
    }

    @Test
    public void upToDateOrOfflineDoesNothing() throws Exception
    {
        // code 1 equals the app's version code, so there is no update.
        update(ConnectivityManager.TYPE_WIFI, 1, 1, "game.apk");
        update(Game.NONE, 5, 3, "game.apk");
        // A single idle pass is enough for any dialog posted to the main thread to appear.
        Game.waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
