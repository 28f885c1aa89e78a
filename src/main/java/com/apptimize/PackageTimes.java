/*
 * Returns the package's first install time in epoch milliseconds.
 */
package com.apptimize;

import android.content.pm.PackageInfo;

class PackageTimes {

    public static long getFirstInstallTime(PackageInfo packageInfo) {
        return packageInfo.firstInstallTime;
    }

}
