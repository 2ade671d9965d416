/*
 * Tests the login and share calls the game page makes through the engine's callFromPage: device
 * login, quick login and sharing a web page to a chat. Answers are read back from what the engine
 * sent to the page, and shares from the WeChat requests captured by Game.recordWeChat.
 */
package com.pelmetia.wjkk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.util.DataMode;
import com.util.IDUtil;

import java.util.List;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginShareTest
{
    private Map<?, ?> deviceLogin(String androidId) throws Exception
    {
        // Set before the game starts so each login sees the Android ID given here.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        EgretNativeAndroid engine = Game.engine(Game.start(ConnectivityManager.TYPE_WIFI).get());
        engine.callFromPage("login", "");
        return new Gson().fromJson(Game.lastToPage(engine, "loginBack"), Map.class);
    }

    @Test
    public void deviceLoginAnswersWithTheDeviceId() throws Exception
    {
        Map<?, ?> first = deviceLogin("a1b2c3");
        String[] idArr = IDUtil.getIDArr();
        assertEquals(IDUtil.getID(), first.get("openid"));
        assertEquals(IDUtil.getID(), DataMode.openid);
        assertEquals("", first.get("session_key"));
        // deviceid is the three IDUtil parts joined by plus signs, the same text getID hashes.
        assertEquals(idArr[0] + "+" + idArr[1] + "+" + idArr[2], first.get("deviceid"));
        assertEquals(IDUtil.getDeviceInfo(), first.get("deviceInfo"));

        // The UUID is name-based, so the same Android ID gives the same openid and another one
        // gives a different openid.
        assertEquals(first.get("openid"), deviceLogin("a1b2c3").get("openid"));
        assertNotEquals(first.get("openid"), deviceLogin("d4e5f6").get("openid"));
    }

    @Test
    public void quickLoginKeepsTheOpenidAndSendsTheVersion() throws Exception
    {
        EgretNativeAndroid engine = Game.engine(Game.start(ConnectivityManager.TYPE_WIFI).get());
        engine.callFromPage("quicklogin", "abc");
        assertEquals("abc", DataMode.openid);
        // The page is also told the app version, 1.0 here.
        assertEquals("1.0", Game.lastToPage(engine, "updateAppVersion"));
    }

    @Test
    public void sharesAWebpageToAChat() throws Exception
    {
        MainActivity activity = Game.start(ConnectivityManager.TYPE_WIFI).get();
        List<BaseReq> sent = Game.recordWeChat(activity);
        Game.engine(activity).callFromPage("shareMessage", "{\"title\":\"Come\",\"imgurl\":\"x.png\",\"path\":\"a=1&b=2\"}");

        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        // The share link is an OAuth authorize link whose redirect_uri is the callback page plus
        // the encoded ?path: a=1&b=2 becomes %3Fa%3D1%26b%3D2.
        assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + DataMode.gzAppID + "&redirect_uri="
                + DataMode.callBackUrl + "%3Fa%3D1%26b%3D2&response_type=code&scope=snsapi_userinfo&state=STATE#wechat_redirect",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Come", req.message.title);
        assertEquals("", req.message.description);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        // The thumbnail sent for this share is 150 by 150, with this colour at its centre.
        assertEquals(Color.rgb(33, 150, 243), thumb.getPixel(75, 75));
        // Scene 0 is a chat with one contact or group rather than Moments.
        assertEquals(0, req.scene);
        assertTrue(req.transaction.startsWith("webpage"));

        byte[] image = {1, 2, 3};
        activity.share2("Again", image, "c=3");
        req = (SendMessageToWX.Req) sent.get(1);
        // share2's bytes go out unchanged as the thumbnail, and its title text shows up as the
        // description.
        assertArrayEquals(image, req.message.thumbData);
        assertEquals("Again", req.message.description);

        // Without a path the call throws and nothing more is sent, so the count stays at two.
        assertThrows(NullPointerException.class,
                () -> Game.engine(activity).callFromPage("shareMessage", "{\"title\":\"Come\",\"imgurl\":\"x.png\"}"));
        assertEquals(2, sent.size());
    }
}
