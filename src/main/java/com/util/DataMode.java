/*
 * Static values shared by the whole app: WeChat settings, the web API base, the logged-in openid,
 * the launch query and the token deadline.
 */
package com.util;

public class DataMode
{
    // The owner's WeChat settings: placeholders, not real IDs.
    public static String wxAppID = "WX_APP_ID";
    public static String wxAppSecret = "WX_APP_SECRET";
    /**
     * Paths such as sns/userinfo are appended to this as is, so it ends with a slash.
     */
    public static String wxApiUrl = "https://api.weixin.qq.com/";
    // The official account and the page that its OAuth link returns to, for shares.
    public static String gzAppID = "GZ_APP_ID";
    public static String callBackUrl = "https://example.com/game/index.html";

    public static String openid = "";
    // The query of the launch link.
    public static String gameRunParames = "";
    // When the WeChat access token runs out, in milliseconds since 1970.
    public static long refresh_token_overtime = 0;
}
