/*
 * Server reply to the version check; the response code picks the update kind, 1 for forced and 2
 * for optional. An optional update is offered again only 48 hours after the user last chose
 * "later", a time kept in shared preferences. AppInfo holds the package details mapped from JSON.
 */
package cn.lorvezo.mydoctor.updater;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.common.sharepref.SharedPref;

import com.google.gson.annotations.SerializedName;

public class UpdateResult extends BaseResponse<UpdateResult.AppInfo> {
    /**
     * Returns 0 if the package can't be found, and that 0 is what the server then receives.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public boolean needsUpdate() {
        return isForceUpdate() || canPostpone();
    }

    public boolean isForceUpdate() {
        return getCode() == 1;
    }

    /**
     * True only for an optional update whose postponement has lapsed; a forced update gives false.
     */
    public boolean canPostpone() {
        return getCode() == 2 && isLaterExpired();
    }

    public boolean isOptionalUpdate() {
        return getCode() == 2;
    }

    public void recordLaterUpdate() {
        SharedPref.putLong("last_later_update", System.currentTimeMillis());
    }

    public long getLastLaterUpdate() {
        return SharedPref.getLong("last_later_update", 0L);
    }

    public boolean isLaterExpired() {
        // 48 hours is 172,800,000 ms, which fits in an int. With no stored time the default 0
        // makes this true, so the first offer is never held back.
        return System.currentTimeMillis() - getLastLaterUpdate() > 1000 * 60 * 60 * 48;
    }

    public static class AppInfo {
        @SerializedName(value = "updateVer")
        public String version;
        @SerializedName(value = "pkgUrl")
        public String apkUrl;
        @SerializedName(value = "pkgMd5")
        public String pkgMd5;
        @SerializedName(value = "pkgSize")
        public String size;
        @SerializedName(value = "pkgDesc")
        public String description;
    }
}
