// Stand-in for OneSignal 3 (com.onesignal.OneSignal), the push-notification service. The served
// 3.16.1 AAR cannot start here: its background threads need the android.support libraries, which no
// registry this project reaches serves. The stand-in keeps the settings the app gives; there is no
// push server behind it, so nothing is registered and no notification arrives from it.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    static Builder settings;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        final Context context;
        OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        boolean unsubscribeWhenDisabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        public void init() {
            settings = this;
        }
    }
}
