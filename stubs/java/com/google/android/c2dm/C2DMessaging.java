/*
 * Stand-in for the push service client, which no package serves. It does the push service's part
 * on this device: register() answers the app with a REGISTRATION broadcast carrying a new
 * "registration_id"; unregister() answers with the extra "unregistered".
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {

    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public static void register(Context context, String senderId) {
        Intent answer = answer(context);
        answer.putExtra("registration_id", senderId + ":" + UUID.randomUUID());
        context.sendBroadcast(answer);
    }

    public static void unregister(Context context) {
        Intent answer = answer(context);
        answer.putExtra("unregistered", context.getPackageName());
        context.sendBroadcast(answer);
    }

    private static Intent answer(Context context) {
        Intent intent = new Intent(REGISTRATION);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
