/*
 * Stand-in for WeChat's web API (a sign-in service, not rebuilt): a small HTTP server on 127.0.0.1
 * that answers sns/oauth2/access_token and sns/userinfo. issueCode(openid) plays WeChat's app, which
 * hands the app a login's code for the user with that openid; the code is good for one token. A code
 * or token that it did not give gets WeChat's error form {errcode, errmsg}.
 */
package wechat;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WeChatWebApi
{
    private final String appId;
    private final String secret;
    private final HttpServer server;
    // code -> openid, and access token -> openid, for what this server gave
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    public WeChatWebApi(String appId, String secret) throws IOException
    {
        this.appId = appId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sns/oauth2/access_token", this::accessToken);
        server.createContext("/sns/userinfo", this::userInfo);
        server.start();
    }

    // The base address that DataMode.wxApiUrl points at.
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized String issueCode(String openid)
    {
        String code = UUID.randomUUID().toString();
        codes.put(code, openid);
        return code;
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void accessToken(HttpExchange exchange) throws IOException
    {
        Map<String, String> q = query(exchange);
        String openid = codes.remove(q.get("code"));
        Map<String, Object> answer = new HashMap<>();
        if (openid == null || !appId.equals(q.get("appid")) || !secret.equals(q.get("secret"))
                || !"authorization_code".equals(q.get("grant_type")))
        {
            // WeChat answers a wrong appid or secret with its own codes (40013, 40125); this stub
            // gives 40029 for those too, and the code removed above is spent even then.
            answer.put("errcode", 40029);
            answer.put("errmsg", "invalid code");
        }
        else
        {
            String token = UUID.randomUUID().toString();
            // Tokens here never expire despite expires_in, unlike WeChat's, and the refresh token
            // is kept nowhere, so it cannot be exchanged.
            tokens.put(token, openid);
            answer.put("access_token", token);
            answer.put("expires_in", 7200);
            answer.put("refresh_token", UUID.randomUUID().toString());
            answer.put("openid", openid);
            answer.put("scope", "snsapi_userinfo");
        }
        send(exchange, answer);
    }

    private synchronized void userInfo(HttpExchange exchange) throws IOException
    {
        Map<String, String> q = query(exchange);
        String openid = tokens.get(q.get("access_token"));
        Map<String, Object> answer = new HashMap<>();
        if (openid == null || !openid.equals(q.get("openid")))
        {
            answer.put("errcode", 40001);
            answer.put("errmsg", "invalid credential, access_token is invalid or not latest");
        }
        else
        {
            // WeChat's userinfo also returns fields such as sex, city, country and privilege; this
            // stub sends only these three and ignores lang.
            answer.put("openid", openid);
            answer.put("nickname", "user " + openid);
            answer.put("headimgurl", "");
        }
        send(exchange, answer);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException
    {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    private static void send(HttpExchange exchange, Map<String, Object> answer) throws IOException
    {
        byte[] body = new Gson().toJson(answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
