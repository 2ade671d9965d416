/*
 * Static helpers that all act through the activity passed to init, which must come first: network
 * checks, toasts, vibration, dialogs, and the download steps of an update. The update dialogs hand
 * their buttons to UpdateManager. downLoadFile runs off the main thread and reports progress to
 * UpdateManager's handler through sendToMain. exitGame goes through runOnUiThread so those worker
 * paths can close the game too.
 */
package com.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ObjectUtil
{
    public static Activity mainActivity = null;

    public static void init(Activity activity)
    {
        mainActivity = activity;
    }

    private static NetworkInfo getNetworkInfo()
    {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which isNetworkAvailable checks before the type is read.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable()
    {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }

    // 0: no network, 1: Wi-Fi, 2: any other network
    public static int getNetWorkType()
    {
        if (!isNetworkAvailable())
        {
            return 0;
        }
        return getNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static void showTips(String text, int time)
    {
        // Toast has only two lengths: a time of 2000 shows a short toast, 2001 a long one.
        Toast.makeText(mainActivity, text, time > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void vibrate(long time)
    {
        Vibrator vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(time);
    }

    public static void showConfirm(String title, String msg)
    {
        new AlertDialog.Builder(mainActivity).setTitle(title).setMessage(msg).setPositiveButton("确定", null).show();
    }

    // A required update: the game can't go on without it.
    public static void showConfirmUpdate(String title, String msg)
    {
        // Not cancelable, so the back key or a tap outside cannot close it without a choice.
        new AlertDialog.Builder(mainActivity).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateManager.getInstance().start2gDownLoad();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitGame();
                    }
                }).show();
    }

    // A suggested update: 取消 goes on playing.
    public static void showConfirmUpdate2(String title, String msg)
    {
        // Left cancelable; dismissing it has the same effect as 取消.
        new AlertDialog.Builder(mainActivity).setTitle(title).setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateManager.getInstance().backgroundDownLoad();
                    }
                }).setNegativeButton("取消", null).show();
    }

    public static void exitGame()
    {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mainActivity.finish();
            }
        });
    }

    public static void sendToMain(int what, String text)
    {
        // The text rides as the message's obj and is handled on the handler's own thread.
        UpdateManager.getInstance().mHandler.obtainMessage(what, text).sendToTarget();
    }

    // Empties the folder, sub-folders too.
    public static void deleteFolder(File folder)
    {
        File[] files = folder.listFiles();
        // listFiles gives null for something that is not a folder or cannot be read.
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // Sub-folders are emptied first, since File.delete fails on a folder that still
                // holds files; the folder passed in is kept, and a failed delete is ignored.
                deleteFolder(file);
            }
            file.delete();
        }
    }

    // Reports the percent read as message 2; null on any failure.
    public static File downLoadFile(String url, String dir, String name)
    {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            // This is -1 when the server sends no length; the total > 0 check below then skips
            // progress and avoids dividing by zero.
            long total = conn.getContentLength();
            new File(dir).mkdirs();
            File file = new File(dir, name);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long read = 0;
                // Starting at -1 makes the first chunk always report. After that a message goes
                // out only when the whole percent changes, e.g. a first read of 8192 bytes out of
                // 50000 gives 16.
                int percent = -1;
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                    read += n;
                    if (total > 0 && read * 100 / total != percent)
                    {
                        percent = (int) (read * 100 / total);
                        sendToMain(2, String.valueOf(percent));
                    }
                }
            }
            return file;
        } catch (Exception ex) {
            return null;
        }
    }
}
