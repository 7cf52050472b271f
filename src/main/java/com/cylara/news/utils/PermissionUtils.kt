/*
 * Tells whether the context holds a permission, comparing checkSelfPermission with
 * PERMISSION_GRANTED.
 */
package com.cylara.news.utils

import android.content.Context
import android.content.pm.PackageManager

object PermissionUtils {
    fun hasPermission(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
