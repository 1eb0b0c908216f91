/*
 * Stand-in for the push notification SDK's push manager (com.urbanairship.push.PushManager): a
 * plain stand-in that lets the app run. It takes the settings the app makes without using them
 * and reports a channel id that is made once and kept in the device's SharedPreferences, so later
 * starts report the same id. No push service is contacted.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.UUID;

public class PushManager {

    private static final String PREFERENCES = "com.urbanairship.push";
    private static final String CHANNEL_ID_KEY = "channel_id";

    private final Context context;

    public PushManager(Context context) {
        this.context = context;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
    }

    public void setNotificationFactory(DefaultNotificationFactory factory) {
    }

    /** The channel id of this installation, made on the first call and kept afterwards. */
    public synchronized String getChannelId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String channelId = preferences.getString(CHANNEL_ID_KEY, null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString(CHANNEL_ID_KEY, channelId).commit();
        }
        return channelId;
    }
}
