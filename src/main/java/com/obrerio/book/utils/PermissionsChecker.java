/*
 * Reports whether the app still lacks any of a set of Android runtime permissions, checking each
 * one through ContextCompat against the application context kept from construction.
 */
package com.obrerio.book.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsChecker {

    private final Context mContext; //上下文对象

    /**
     * @param context 应用上下文
     */
    public PermissionsChecker(Context context) {
        // The application context is kept instead of the caller's, so this object does not hold an
        // activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * 判断是否缺少某个权限
     *
     * @param permission 权限
     * @return 如果未授权，返回true，否则返回false
     */
    private boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext,permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * 同时检查多个权限
     *
     * @param permissions 权限集
     * @return 若有 权限未通过，则true，否则false
     */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission; an empty argument list returns false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }


}
