/*
 * Checks a JSON update description against the installed version code and, depending on how far
 * behind the app is and on the network type, either prompts the user or downloads the APK and
 * hands it to the system installer. A singleton holds the parsed JSON map, the current Activity
 * and a main-thread Handler. Download work runs on plain threads and reports back through numbered
 * messages, which the Handler turns into dialogs and progress updates. init must run first,
 * because it creates the Handler and fills the map that the download methods read.
 */
package com.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class UpdateManager
{
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed object.
     */
    private static volatile UpdateManager instance = null;
    /**
     * Parsed update JSON. It stays null until init parses a non-empty string, and the download
     * threads read apkurl and apkname from it.
     */
    private Map<String,Object> map;
    /**
     * Replaced on each getInstance(Activity) call after the first, so dialogs and installs use the
     * latest Activity given.
     */
    private Activity mainActivity=null;
    /**
     * Created by createHandler inside init; it stays null if init finds no network.
     */
    public Handler mHandler;
    /**
     * Only set by showLoadingUI; progress and message updates are ignored while it is null.
     */
    private ProgressDialog mypDialog;

    public Map<String, Object> getMap() {
        return map;
    }

    /**
     * The first call builds the instance; later calls keep that instance and only swap in the
     * given Activity.
     */
    public static UpdateManager getInstance(Activity activity)
    {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager(activity);
                }
            }
        }
        else
        {
            instance.mainActivity=activity;
        }
        return instance;
    }

    /**
     * Returns null if getInstance(Activity) has not run yet; the Handler's callbacks rely on the
     * instance already existing.
     */
    public static UpdateManager getInstance()
    {
        return instance;
    }

    /**
     * Public, but the Handler callbacks always go through getInstance(), so UI calls for a
     * separately built instance land on the singleton.
     */
    public UpdateManager(Activity activity){
        this.mainActivity=activity;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so init must run on the main
     * thread for these dialogs to appear there.
     */
    private void createHandler() {
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Every case reads obj as a String: a message to show, a progress number or an APK
                // path. Any exception inside, such as a failed number parse, is dropped.
                String words = (String) msg.obj;
                try {
                    switch (msg.what) {
                        case 0:
                            ObjectUtil.showConfirm("系统提示", words);
                            break;
                        case 1:
                            UpdateManager.getInstance().showLoadingUI();
                            break;
                        case 2:
                            // Example: obj "42" moves the progress bar to 42.
                            UpdateManager.getInstance().updateLoadingUI(Integer.parseInt(words));
                            break;
                        case 3:
                            UpdateManager.getInstance().showLoadingUI2(words);
                            break;
                        case 5:
                            ObjectUtil.showConfirmUpdate("温馨提示", words);
                            break;
                        case 101:
                        {
                            // Reached from backgroundDownLoad; confirming installs the downloaded
                            // file, and installing also exits the game.
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle("温馨提示")
                                    .setMessage("系统为你下载了最新版本，是否安装？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            UpdateManager.getInstance().installAPK(new File(words));
                                        }
                                    }).show();
                        }
                        break;
                        case 102:
                        {
                            // After a failed required download, the progress dialog is hidden and
                            // the only choice offered leaves the game.
                            UpdateManager.getInstance().hideLoadingUI();
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle("温馨提示")
                                    .setMessage("更新失败，请手动下载最新版本")
                                    .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ObjectUtil.exitGame();
                                        }
                                    }).show().setCancelable(false);
                        }
                        break;
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Does nothing when no network is available, so no Handler is created either.
     */
    public void init(String json) {
        if(ObjectUtil.isNetworkAvailable()) {
            createHandler();
            try {
                if (!json.equals("")) {
                    Gson gson = new Gson();
                    // Gson parses untyped JSON numbers as Double, hence the casts and intValue
                    // below. A missing key makes intValue throw, and the whole check ends in the
                    // catch.
                    map = gson.fromJson(json, Map.class);
                    int code = ((Double) map.get("code")).intValue();
                    int minCode = ((Double) map.get("min_code")).intValue();
                    PackageManager pm = mainActivity.getPackageManager();
                    // Example: with code 12 and min_code 10, installed version 9 takes the
                    // required branch, version 11 takes the optional branch, and version 12 or
                    // higher does nothing.
                    PackageInfo packageInfo = pm.getPackageInfo(mainActivity.getPackageName(), 0);
                    double cost = (Double) map.get("weight");
                    // network type 1 downloads without asking
                    if (packageInfo.versionCode < minCode) {
                        // Required update: message 5 asks before downloading, while type 1 goes
                        // straight to the foreground download with its progress dialog.
                        if(ObjectUtil.getNetWorkType()!=1) {
                            ObjectUtil.sendToMain(5, "游戏有重要更新，请下载最新版本（将消耗" + cost + "M流量），确定吗？");
                        }
                        else{
                            start2gDownLoad();
                        }
                    } else if (packageInfo.versionCode < code) {
                        // Optional update: a prompt is shown unless the network type is 1. On type
                        // 1 the file is fetched without a progress dialog, and installation is
                        // offered once it arrives.
                        if(ObjectUtil.getNetWorkType()!=1) {
                            ObjectUtil.showConfirmUpdate2("温馨提示", "游戏有更新，建议下载最新版本（将消耗" + cost + "M流量），确定吗？");
                        }
                        else
                        {
                            backgroundDownLoad();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Falls back to an empty string when the external files directory cannot be obtained; callers
     * then see a dir of just "/" after they append the separator.
     */
    private String getDownStorageDir()
    {
        String dir="";
        try {
            dir=mainActivity.getExternalFilesDir("download").toString();
        }
        catch (Exception ex)
        {

        }
        return dir;
    }

    /**
     * Runs the foreground download on a new thread so that network I/O stays off the main thread;
     * UI changes go through messages.
     */
    public void start2gDownLoad(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                downAndOpen(false);
            }
        });

        thread.start();
    }

    public void backgroundDownLoad(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String apkurl = (String) map.get("apkurl");
                String apkname = (String) map.get("apkname");
                // The download folder is wiped before each download. A dir of "/" means no storage
                // was found, and both the deletion and the download are skipped.
                String dir=getDownStorageDir()+"/";
                if(!dir.equals("/")) ObjectUtil.deleteFolder(new File(dir));
                // A null result, from missing storage, a name that leaves the folder or a failed
                // download, ends the thread with no message sent.
                File apkfile = !dir.equals("/") && isInsideDir(dir, apkname) ? ObjectUtil.downLoadFile(apkurl + apkname, dir, apkname) : null;
                if(apkfile!=null)
                {
                    ObjectUtil.sendToMain(101,apkfile.toString());
                }
            }
        });

        thread.start();
    }

    private void downAndOpen(boolean alertloading) {
        try {
            String apkurl = (String) map.get("apkurl");
            String apkname = (String) map.get("apkname");
            // Shows the dialog and sets its text through messages 1 and 3 before the blocking
            // download starts.
            ObjectUtil.sendToMain(1, "");
            ObjectUtil.sendToMain(3, "开始下载安装包，完成后自动安装");
            String dir=getDownStorageDir()+"/";
            if(!dir.equals("/")) ObjectUtil.deleteFolder(new File(dir));
            // Same storage and name checks as the background path, but here a null result or any
            // exception sends 102, which leads to the exit-only dialog.
            File apkfile = !dir.equals("/") && isInsideDir(dir, apkname) ? ObjectUtil.downLoadFile(apkurl + apkname, dir, apkname) : null;
            if(apkfile==null)
            {
                ObjectUtil.sendToMain(102,"");
            }
            else {
                // Installs at once, with no confirmation dialog, unlike the background path.
                installAPK(apkfile);
            }
        } catch (Exception ex) {
            ObjectUtil.sendToMain(102,"");
        }
    }

    /**
     * Resolves both paths canonically so that "..", "." or symbolic links cannot place the file
     * outside dir. Example: name "app.apk" under ".../download" gives ".../download/app.apk",
     * which starts with the prefix and is longer, so the result is true. "../app.apk" resolves to
     * the parent and fails, and an empty name resolves to the folder itself and fails the length
     * test.
     */
    private static boolean isInsideDir(String dir, String name) {
        // A null name is accepted here and passed on unchanged.
        if (name == null) {
            return true;
        }
        try {
            File base = new File(dir).getCanonicalFile();
            String basePath = base.getPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            String targetPath = new File(base, name).getCanonicalPath();
            return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
        } catch (IOException e) {
            // An I/O error while resolving the paths counts as outside.
            return false;
        }
    }

    public void showLoadingUI()
    {
        try {
            // A new dialog is made on each call, and the field keeps only the latest one.
            mypDialog = new ProgressDialog(mainActivity);
            mypDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mypDialog.setMessage("游戏有更新，正在下载文件...");
            mypDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it while the download runs.
            mypDialog.setCancelable(false);
            mypDialog.show();
            mypDialog.setProgress(0);
        }
        catch (Exception ex)
        {
            Log.d("",ex.toString()+"===================");
        }
    }

    public void updateLoadingUI(int progress)
    {
        if(mypDialog!=null){
            mypDialog.setProgress(progress);
        }
    }

    public void showLoadingUI2(String message)
    {
        if(mypDialog!=null){
            mypDialog.setMessage(message);
        }
    }

    public void hideLoadingUI()
    {
        if(mypDialog!=null){
            // hide keeps the dialog object, so later progress or message updates still reach it.
            mypDialog.hide();
        }
    }

    //安装新的apk
    private void installAPK(String fileUrl) {
        //获取目标apk的安装路径
        File apkfile = new File(fileUrl);
        //通过Intent安装APK文件
        if (apkfile.exists()) {
            // Delegates only when the file exists; a missing path does nothing.
            installAPK(apkfile);
        }
    }

    private void installAPK(File apkfile){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android 7 (N), a file URI passed to another app is rejected. A content URI from
            // the FileProvider is therefore used, with a read grant for the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(mainActivity, "com.pelmetia.wjkk.fileprovider", apkfile);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            }
            mainActivity.startActivity(intent);
            // The game exits right after starting the installer. If startActivity throws, the exit
            // is skipped and only a log line is written.
            ObjectUtil.exitGame();
        } catch (Exception ex) {
            Log.d("", ex.toString() + "===================");
        }
    }
}
