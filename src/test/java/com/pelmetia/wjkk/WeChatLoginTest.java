/*
 * Runs a whole WeChat login. DataMode.wxApiUrl is pointed at the local WeChatWebApi server, and
 * the page's loginwx call sends an auth request. answer then delivers a reply to WXEntryActivity,
 * whose web calls turn the code into the loginBack message the page receives. Failed replies must
 * end the activity without any loginBack.
 */
package com.pelmetia.wjkk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.pelmetia.wjkk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.util.DataMode;

import java.util.List;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wechat.WeChatWebApi;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest
{
    private WeChatWebApi web;
    private EgretNativeAndroid engine;

    @Before
    public void startTheGame() throws Exception
    {
        web = new WeChatWebApi(DataMode.wxAppID, DataMode.wxAppSecret);
        // WXEntryActivity builds every web request from this base, so it must be set before any
        // login.
        DataMode.wxApiUrl = web.url();
        engine = Game.engine(Game.start(ConnectivityManager.TYPE_WIFI,
                new Intent(Intent.ACTION_VIEW, Uri.parse("wjkk://open?room=7"))).get());
    }

    @After
    public void stopTheWebApi()
    {
        web.stop();
    }

    // WeChat's answer, delivered to WXEntryActivity the way WeChat's app delivers it.
    private WXEntryActivity answer(int errCode, String code) throws Exception
    {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + DataMode.wxAppID;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_wxapi_command_type", resp.getType())
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 0)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0, "com.tencent.mm"));
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // WXEntryActivity finishes on every path, and on success only after the web calls and the
        // UI-thread hand-off, so this waits out the whole exchange.
        Game.waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void loginReachesTheGame() throws Exception
    {
        // The running game's WeChat API is swapped so the request from loginwx is captured instead
        // of sent.
        List<BaseReq> sent = Game.recordWeChat(MainActivity.activity);
        engine.callFromPage("loginwx", "");
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);

        long before = System.currentTimeMillis();
        // issueCode hands out a login code the local web API will accept for that openid.
        assertTrue(answer(BaseResp.ErrCode.ERR_OK, web.issueCode("o-user-1")).isFinishing());
        Map<?, ?> login = new Gson().fromJson(engine.sentToPage.get(0)[1], Map.class);
        assertEquals("loginBack", engine.sentToPage.get(0)[0]);
        assertEquals("o-user-1", login.get("openid"));
        assertEquals("o-user-1", ((Map<?, ?>) login.get("userinfo")).get("openid"));
        assertEquals("user o-user-1", ((Map<?, ?>) login.get("userinfo")).get("nickname"));
        // The expiry must be at least 7200 seconds after the login started.
        assertTrue((Double) login.get("expirationDate") >= before + 7200 * 1000);
        assertEquals("room=7", login.get("app_url_query"));
        // updateAppVersion follows loginBack.
        assertEquals("updateAppVersion", engine.sentToPage.get(1)[0]);
        assertEquals("o-user-1", DataMode.openid);
    }

    @Test
    public void noLoginWithoutAGoodAnswer() throws Exception
    {
        // A cancelled login finishes at once without calling the web API.
        assertTrue(answer(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        // A code that WeChat did not give: the web API answers with an error.
        assertTrue(answer(BaseResp.ErrCode.ERR_OK, "made-up").isFinishing());
        // Neither reply sends loginBack to the page.
        assertNull(Game.lastToPage(engine, "loginBack"));
    }
}
