/*
 * Walks every installed package with its requested permissions and keeps those that ask for
 * INTERNET, each paired with its display label.
 */
package com.belvetec.ang.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.belvetec.ang.dto.AppInfo

object AppManagerUtil {
    /** Installed apps that request the INTERNET permission, labelled by the package manager. */
    fun loadNetworkAppList(context: Context): ArrayList<AppInfo> {
        val pm = context.packageManager
        val apps = ArrayList<AppInfo>()
        for (pkg in pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            // A package that requests no permissions gives null here, and null != true skips it as
            // well.
            if (pkg.requestedPermissions?.contains(Manifest.permission.INTERNET) != true) continue
            // The package name stands in when there is no applicationInfo.
            val label = pkg.applicationInfo?.loadLabel(pm)?.toString() ?: pkg.packageName
            apps.add(AppInfo(label, pkg.packageName))
        }
        return apps
    }
}
