/*
 * Reads this app's version name and code from PackageManager, falling back to "1.0" and 1 when the
 * lookup fails.
 */
package com.raltenia.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersionHelper {
    public static String getVersionName(Context context){
        PackageInfo pi = getPackageInfo(context);
        return pi!=null?pi.versionName : "1.0";
    }
    
    public static int getVersionCode(Context context){
        PackageInfo pi = getPackageInfo(context);
        return pi!=null?pi.versionCode : 1;
    }
    
    private static PackageInfo getPackageInfo(Context context){
        PackageInfo pi=null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }
}
