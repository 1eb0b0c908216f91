/*
 * Stand-in for the push notification SDK's default notification factory
 * (com.urbanairship.push.notifications.DefaultNotificationFactory): a plain stand-in that lets the
 * app run. No push message arrives, so it only keeps the context it was made with.
 */
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {

    private final Context context;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }
}
