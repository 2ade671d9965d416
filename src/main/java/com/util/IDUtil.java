/*
 * Builds a device ID from the Android ID, maker plus model, and build fingerprint; init must run
 * before getIDArr or getID.
 */
package com.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class IDUtil
{
    private static String[] idArr;

    public static void init(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a missing Android ID into the text null rather than a null entry.
        idArr = new String[] {String.valueOf(androidId), Build.MANUFACTURER + Build.MODEL, Build.FINGERPRINT};
    }

    public static String[] getIDArr()
    {
        return idArr;
    }

    // The same parts give the same ID on every launch.
    public static String getID()
    {
        // A name-based UUID of the three parts joined by plus signs.
        return UUID.nameUUIDFromBytes(TextUtils.join("+", idArr).getBytes()).toString();
    }

    public static String getDeviceInfo()
    {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
