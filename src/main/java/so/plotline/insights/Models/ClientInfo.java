/*
 * Holds client details: user id, app version and Android version, each with a getter and setter.
 * The SDK version and platform fields are preset and have getters but no setters, though all the
 * fields are public and can be assigned directly.
 */
package so.plotline.insights.Models;

public class ClientInfo {
    public String userId;
    public String appVersion;
    public String androidVersion;
    public String sdkVersion = "3.6.3";
    public String platform = "Android";

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }
}
