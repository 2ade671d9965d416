/*
 * Hosts an Egret native game runtime in a single activity and bridges it to Android and the WeChat
 * SDK. onCreate configures the runtime and registers named callbacks that the game's script can
 * invoke. It then registers with WeChat, captures the launch URI's query and loads the game page.
 * Callbacks answer the game through callExternalInterface under names such as "loginBack" and
 * "updateAppVersion". State is shared through the static activity field and the DataMode fields
 * openid and gameRunParames.
 */
package com.pelmetia.wjkk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.util.DataMode;
import com.util.IDUtil;
import com.util.ObjectUtil;
import com.util.UpdateManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.simcpux.Util;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity
{
    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set in onCreate to the most recently created instance so that other code can reach the
     * running activity; sendAppVersionToJS reads it as well.
     */
    public static MainActivity activity = null;
    private EgretNativeAndroid nativeAndroid;

    /**
     * Created only in regToWx, which runs after the OpenGL check passes; the loginwx callback and
     * both share methods depend on it.
     */
    private IWXAPI api;
    /**
     * Stays null when onCreate returns early on the OpenGL check, which is why onDestroy tests it
     * before unregistering.
     */
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = this;

        nativeAndroid = new EgretNativeAndroid(this);

        // On failure the activity returns before it registers callbacks, registers with WeChat or
        // sets a content view.
        if (!nativeAndroid.checkGlEsVersion())
        {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        // 不显示FPS
        nativeAndroid.config.showFPS = false;
        // FPS日志打印间隔
        nativeAndroid.config.fpsLogTime = 30;

        // 不禁用原生加速渲染
        nativeAndroid.config.disableNativeRender = false;

        // 启动时不清理缓存
        nativeAndroid.config.clearCache = false;

        // 加载超时时间，0为无限制
        nativeAndroid.config.loadingTimeout = 0;
        //register interface.
        setExternalInterfaces();

        // Initialised before the game loads because callbacks read them, for example login uses
        // IDUtil.getID and updateVersion uses ObjectUtil.mainActivity.
        ObjectUtil.init(this);
        IDUtil.init(this);//获取登录id

        //注册到微信
        regToWx();

        //获取运行参数
        getRunParame();

        // getRunParame has already run at this point, so DataMode.gameRunParames is filled before
        // the page loads; on failure only a toast appears and no content view is set.
        if (!nativeAndroid.initialize("https://tool.egret-labs.org/Weiduan/game/index.html")) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }


        setContentView(nativeAndroid.getRootFrameLayout());
        // The network check runs only after the runtime view is showing, so the tip appears over
        // the game and does not block loading.
        if (!ObjectUtil.isNetworkAvailable()) {
            ObjectUtil.showTips("联网失败，请检查设置网络是否开启", 5000);
        }
    }

    private void initTTAD(String adAppID)
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Lifecycle events are forwarded so the runtime stops and restarts its rendering together
        // with the activity.
        nativeAndroid.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        boolean result = false;
        // The back key is consumed by returning true and opens the exit confirmation instead of
        // closing the activity; any other key falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showConfirm(getString(R.string.app_name), "确定要退出吗？", null);
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, keyEvent);
        }
        return result;
    }

    //define your native methods here
    private void setExternalInterfaces()
    {
        // The payload must be a JSON object. The whole string goes to UpdateManager, and a missing
        // "wx_ad_appid" key makes toString throw a NullPointerException.
        nativeAndroid.setExternalInterface("updateVersion", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
                Gson g = new Gson();
                Map<String, Object> data = g.fromJson(str, Map.class);

                UpdateManager.getInstance(ObjectUtil.mainActivity).init(str);
                //初始化广告
                String adAppID = data.get("wx_ad_appid").toString();
                initTTAD(adAppID);
            }
        });

        //振动
        nativeAndroid.setExternalInterface("vibrateShort", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
                // The payload is ignored; the short vibration passes 100 to ObjectUtil.vibrate and
                // the long one passes 500.
                ObjectUtil.vibrate(100);
            }
        });

        nativeAndroid.setExternalInterface("vibrateLong", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String str) {
                ObjectUtil.vibrate(500);
            }
        });

        nativeAndroid.setExternalInterface("openUrl", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
                // The payload is used as the URI; startActivity throws ActivityNotFoundException
                // if no app can view it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str)));
            }
        });

        nativeAndroid.setExternalInterface("loginwx", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
                //登录逻辑
                SendAuth.Req req = new SendAuth.Req();
                // Requests user-info scope with an empty state. No reply goes to the game from
                // here; the public loginSendToJS is the method that later delivers an openid to
                // it.
                req.scope = "snsapi_userinfo";
                req.state = "";
                api.sendReq(req);
            }
        });

        //快速登录
        nativeAndroid.setExternalInterface("quicklogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
                // The payload is taken as the openid as is, and only the app version is sent back,
                // with no "loginBack".
                DataMode.openid = str;
                sendAppVersionToJS();
            }
        });

        //设备登录
        nativeAndroid.setExternalInterface("login", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
                //登录逻辑,用设备登录吧
                Map<String, Object> d = new HashMap<>();
                // The device login uses the IDUtil ID as the openid. deviceid joins the first
                // three entries of getIDArr with "+", so {"a","b","c"} becomes "a+b+c"; the array
                // needs at least three entries.
                d.put("openid", IDUtil.getID());
                d.put("session_key", "");
                String[] idArr= IDUtil.getIDArr();
                d.put("deviceid", idArr[0]+"+"+idArr[1]+"+"+idArr[2]);
                d.put("deviceInfo", IDUtil.getDeviceInfo());
                DataMode.openid= IDUtil.getID();
                Gson g = new Gson();
                String mapJson = g.toJson(d);
                nativeAndroid.callExternalInterface("loginBack", mapJson);
            }
        });

        nativeAndroid.setExternalInterface("openGDTV", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
                // Expects a comma-separated "posId,url,fun" payload; fewer than three fields
                // throws ArrayIndexOutOfBoundsException.
                String[] arr=str.split(",");
                String posId=arr[0];
                String url=arr[1];
                String fun=arr[2];
            }
        });

        nativeAndroid.setExternalInterface("createBanner", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
                // Expects a "showID,destroyID" payload; a payload without a comma throws
                // ArrayIndexOutOfBoundsException.
                String[] arr=str.split(",");
                String showID=arr[0];
                String destroyID=arr[1];
            }
        });

        nativeAndroid.setExternalInterface("changeBanner", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
            }
        });

        //分享
        nativeAndroid.setExternalInterface("shareMessage", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String str) {
                Gson g = new Gson();
                Map<String, Object> data = g.fromJson(str, Map.class);
                // The keys "title", "imgurl" and "path" must all be present or toString throws;
                // path becomes the query attached to the share's callback URL.
                String title= data.get("title").toString();
                String imgurl= data.get("imgurl").toString();
                String path=data.get("path").toString();//query

                share(title,imgurl,path);
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    public AlertDialog showConfirm(String title, String msg, final Object callback)
    {
        // The dialog returned here is already showing because show() is called on the builder.
        AlertDialog alert = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialoginterface, int i)
                {
                    // The runtime exits before finish() so the game stops before the activity is
                    // torn down.
                    nativeAndroid.exitGame();
                    finish();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            }).show();

        return alert;
    }

    /**
     * Creates the API with DataMode.wxAppID and registers the app. It registers again each time
     * WeChat's refresh broadcast arrives, and onDestroy unregisters that receiver.
     */
    private void regToWx() {
        //通过WXAPIFactory工厂，获得IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, DataMode.wxAppID, true);

        //将应用的appId注册到微信
        api.registerApp(DataMode.wxAppID);

        //动态监听微信启动广播进行注册到微信
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                api.registerApp(DataMode.wxAppID);
            }
        };
        registerReceiver(mReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private void getRunParame() {
        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        if(uri != null) {
            try {
                String[] arr = uri.toString().split("\\?");
                DataMode.gameRunParames=arr[1];
            }catch (Exception e){

            }

        }
    }

    private byte[] getThumb(Bitmap thumb){
        // Scales the bitmap to 150x150 with filtering and recycles the source, so callers must not
        // use the bitmap they passed in afterwards.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
        thumb.recycle();
        return Util.bmpToByteArray(thumbBmp, true);
    }

    public void share2(String title,byte[] webImg,String path){

        WXWebpageObject webpage = new WXWebpageObject();
        // "?"+path is URL-encoded with the platform default charset, so "a=1" becomes "%3Fa%3D1".
        // This keeps the query inside redirect_uri and out of the authorize link's own parameters.
        String callBackUrl=DataMode.callBackUrl+ URLEncoder.encode(("?"+path));
        String url="https://open.weixin.qq.com/connect/oauth2/authorize?appid="+DataMode.gzAppID+"&redirect_uri="+callBackUrl+"&response_type=code&scope=snsapi_userinfo&state=STATE#wechat_redirect";
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description ="" + title;

        // A caller-supplied thumbnail is used as given; null falls back to the bundled icon, which
        // is scaled down to 150x150.
        if(webImg==null){
            Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
            webImg=getThumb(thumb);
        }

        msg.thumbData = webImg;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // WXSceneSession sends the link into a chat conversation.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    public void share(String title,String imgPath,String path){

        WXWebpageObject webpage = new WXWebpageObject();
        String callBackUrl=DataMode.callBackUrl+ URLEncoder.encode(("?"+path));
        String url="https://open.weixin.qq.com/connect/oauth2/authorize?appid="+DataMode.gzAppID+"&redirect_uri="+callBackUrl+"&response_type=code&scope=snsapi_userinfo&state=STATE#wechat_redirect";

        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        // Unlike share2, this version always uses the bundled icon and leaves the description
        // empty.
        msg.description ="";

        Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        msg.thumbData = getThumb(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private static String buildTransaction(final String type) {
        // The tag is "webpage" followed by the current milliseconds, or just the milliseconds when
        // type is null, so two calls in the same millisecond get the same tag.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Compared with device login, this payload adds expirationDate from
     * DataMode.refresh_token_overtime, the launch query as app_url_query and the user-info map,
     * and then sends the version.
     */
    public void loginSendToJS(String openid,Map<String, Object> userInfoMap) {
        Map<String, Object> d = new HashMap<>();
        DataMode.openid=openid;
        d.put("openid", openid);
        d.put("session_key", "");
        d.put("expirationDate", DataMode.refresh_token_overtime);
        d.put("app_url_query", DataMode.gameRunParames);
        d.put("userinfo", userInfoMap);

        Gson g = new Gson();
        String mapJson = g.toJson(d);
        nativeAndroid.callExternalInterface("loginBack", mapJson);
        sendAppVersionToJS();
    }

    //发送版本号
    private void sendAppVersionToJS(){

        try{
            // Any exception, such as NameNotFoundException, is swallowed, and the game then
            // receives no version.
            PackageManager pManager = MainActivity.activity.getPackageManager();
            PackageInfo packageInfo = pManager.getPackageInfo(MainActivity.activity.getPackageName(), 0);
            String verStr = packageInfo.versionName;

            nativeAndroid.callExternalInterface("updateAppVersion", verStr);

        }catch(Exception e){
        }
    }

}
