/*
 * Receives WeChat's replies through the SDK: onCreate and onNewIntent pass each intent to
 * IWXAPI.handleIntent, which calls onReq or onResp on this activity. Only a successful login reply
 * goes further. Its code is traded on a background thread, through two getJson calls, first for an
 * access token and then for the user's info, and the result is handed to MainActivity on the UI
 * thread. Every path ends in finish(), so the activity never stays on screen.
 */
package com.pelmetia.wjkk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.pelmetia.wjkk.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.util.DataMode;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

// WeChat hands its answers to this activity; a login's code becomes the user's openid and info.
public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
    private final String TAG = WXEntryActivity.class.getSimpleName();

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, DataMode.wxAppID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the reply now being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req)
    {
        finish();
    }

    @Override
    public void onResp(BaseResp resp)
    {
        // A cancelled or denied login, or any other kind of reply such as a share result, ends
        // here without touching the network.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK)
        {
            finish();
            return;
        }
        final String code = ((SendAuth.Resp) resp).code;
        // The two web calls block, and Android does not allow network I/O on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                login(code);
            }
        }).start();
    }

    private void login(String code)
    {
        try {
            Map<String, Object> token = getJson("sns/oauth2/access_token?appid=" + DataMode.wxAppID
                    + "&secret=" + DataMode.wxAppSecret + "&code=" + URLEncoder.encode(code, "UTF-8")
                    + "&grant_type=authorization_code");
            final String openid = (String) token.get("openid");
            // Gson reads JSON numbers into a Map as Double; an expires_in of 7200 sets the
            // deadline to now plus 7,200,000 ms.
            DataMode.refresh_token_overtime = System.currentTimeMillis() + ((Double) token.get("expires_in")).longValue() * 1000;
            final Map<String, Object> userInfo = getJson("sns/userinfo?access_token="
                    + URLEncoder.encode((String) token.get("access_token"), "UTF-8") + "&openid=" + URLEncoder.encode(openid, "UTF-8"));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.activity.loginSendToJS(openid, userInfo);
                    finish();
                }
            });
        } catch (Exception e) {
            // Any failure lands here, including an error answer from getJson or a missing field,
            // so the game gets no login callback.
            Log.e(TAG, "WeChat login failed: " + e);
            finish();
        }
    }

    // A WeChat web API answer; an error answer ({errcode, errmsg}) throws.
    private static Map<String, Object> getJson(String path) throws Exception
    {
        try (Reader reader = new InputStreamReader(new URL(DataMode.wxApiUrl + path).openStream(), "UTF-8")) {
            Map<String, Object> map = new Gson().fromJson(reader, Map.class);
            if (map.containsKey("errcode"))
            {
                throw new Exception(map.get("errcode") + " " + map.get("errmsg"));
            }
            return map;
        }
    }
}
