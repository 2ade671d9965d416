/*
 * Test helpers shared by the Robolectric tests. start fakes the device's GL version and active
 * network before building MainActivity. engine and recordWeChat reach private fields of the
 * activity by reflection. waitFor pumps the main looper so work posted by the app's background
 * threads gets to run.
 */
package com.pelmetia.wjkk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

// Starts MainActivity as Android would, on a device with GL ES 2 and the given network.
final class Game
{
    /**
     * Network type meaning no active network at all; start then sets a null NetworkInfo.
     */
    static final int NONE = -1;

    static ActivityController<MainActivity> start(int networkType, Intent intent)
    {
        Context app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // The major version sits in the upper 16 bits, so 0x20000 means GL ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                networkType == NONE ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        networkType, 0, true, NetworkInfo.State.CONNECTED));
        // setup() carries the activity through create, start and resume, so the game is running
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> start(int networkType)
    {
        return start(networkType, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static EgretNativeAndroid engine(MainActivity activity) throws Exception
    {
        return (EgretNativeAndroid) field(activity, "nativeAndroid").get(activity);
    }

    // Puts a WeChat that takes every request in place of the activity's; what it was handed is returned.
    static List<BaseReq> recordWeChat(MainActivity activity) throws Exception
    {
        List<BaseReq> sent = new ArrayList<>();
        IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    // Booleans answer true so sendReq reports success; every other call gets null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        field(activity, "api").set(activity, api);
        return sent;
    }

    // Runs the main looper until the condition holds, while the app's own threads work.
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 1000 rounds of 10 ms, about ten seconds; it does not fail when time runs out, so
        // callers assert afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever was posted in the final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastToPage(EgretNativeAndroid engine, String name)
    {
        // The last value sent under that name wins; null when none was sent.
        String value = null;
        for (String[] call : engine.sentToPage) {
            if (call[0].equals(name)) {
                value = call[1];
            }
        }
        return value;
    }

    private static Field field(Object owner, String name) throws Exception
    {
        // Looks only at the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
