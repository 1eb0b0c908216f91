/*
 * Stand-in for the push notification SDK's default notification factory
 * (com.urbanairship.push.notifications.DefaultNotificationFactory): a plain stand-in that lets the
 * app run. No push message arrives, so it does nothing with the context it is made with.
 */
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {

    public DefaultNotificationFactory(Context context) {
    }
}
