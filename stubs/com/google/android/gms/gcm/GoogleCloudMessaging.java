/*
 * Stand-in for Google's push service client (play-services-gcm is not served and the push
 * service can't be had here). It makes a registration id per sender and keeps it, and tells the
 * type of a received push intent. A push is delivered by sending the broadcast
 * com.google.android.c2dm.intent.RECEIVE with the extras message, type, add_param, add_param2.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final SharedPreferences ids;

    private GoogleCloudMessaging(Context context) {
        ids = context.getApplicationContext().getSharedPreferences("push_service_stand_in", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String sender = String.join(",", senderIds);
        String id = ids.getString(sender, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            ids.edit().putString(sender, id).commit();
        }
        return id;
    }

    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    public void close() {
    }
}
