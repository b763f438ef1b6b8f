/*
 * Queries the server with the stored token and, on a positive answer, posts a notification whose
 * taps open InteractionActivity with the interaction id, the notification time and four choice
 * lists. The intent service calls it directly with no Runnable, while StatusCheckJobService passes
 * one so its job ends only after a callback. A successful reply always records the check time,
 * even when its body cannot be read.
 */
package com.solrebex.physicalaffection.back.statuscheck;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.API;
import com.solrebex.physicalaffection.back.Consumer;
import com.solrebex.physicalaffection.back.Logger;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.choice.Choices;
import com.solrebex.physicalaffection.front.interaction.InteractionActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether a questionnaire is due and, when it is, notifies the user.
 */
public class StatusChecker {
    /**
     * Fixed id, so a newer questionnaire notification replaces one still shown.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Used both to create the channel on Android 8 and up and to build the notification. Below
     * Android 8, NotificationCompat ignores it.
     */
    private static final String CHANNEL_ID = "interaction";

    /**
     * onDone, when given, runs once the server answered or failed.
     */
    public static void checkStatus(final Context context, final Runnable onDone) {
        final Storage storage = new Storage(context);
        API.getAPI(context).checkForQuestionnaire(storage.getToken(), new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) {
                // Stored before the body is parsed, so a malformed reply still counts as a check.
                storage.setStatusLastChecked(API.JsonConstants.getCurrentDateString());
                try {
                    // Both flags must be present and boolean, or getBoolean throws. That
                    // exception, and any thrown in notifyInteraction, is only logged, and no
                    // notification appears.
                    if (jsonObject.getBoolean(API.JsonConstants.SUCCESS)
                            && jsonObject.getBoolean(API.JsonConstants.START_INTERACTION)) {
                        notifyInteraction(context, jsonObject);
                    }
                } catch (JSONException e) {
                    Logger.e(context, "PA//StatusChecker", e.getMessage());
                }
                // Reached after success and after a parse error alike, so a waiting job always
                // gets finished.
                if (onDone != null) {
                    onDone.run();
                }
            }
        }, new Consumer<Integer>() {
            @Override
            public void accept(Integer errorCode) {
                Logger.e(context, "PA//StatusChecker", errorCode.toString());
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    private static void notifyInteraction(Context context, JSONObject jsonObject) throws JSONException {
        // All extras go into one base intent. The two action intents are copies with ACCEPTED
        // added, so a tap on the notification body opens the activity without any ACCEPTED extra.
        Intent intent = new Intent(context, InteractionActivity.class)
                .putExtra("START_INTERACTION_NOTIFICATION", true)
                .putExtra(API.JsonConstants.INTERACTION_ID, jsonObject.getInt(API.JsonConstants.INTERACTION_ID))
                .putExtra(API.JsonConstants.NOTIFIED_AT, API.JsonConstants.getCurrentDateString());
        // Each of the four lists must be in the reply as an array of pairs. A missing one throws
        // JSONException before anything is posted.
        for (String list : new String[]{API.JsonConstants.SLIDERS, API.JsonConstants.YESNO_QUESTIONS,
                API.JsonConstants.MANIPULATION_SLIDERS, API.JsonConstants.DECLINE_CHOICES}) {
            intent.putExtra(list, new Choices(jsonObject.getJSONArray(list)));
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run for every notification.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        // Request codes 0, 1 and 2 keep the three PendingIntents apart. They target the same
        // activity, and intents that differ only in extras would otherwise share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras for each new notification.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.notification_text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, context.getString(R.string.accept), PendingIntent.getActivity(context, 1,
                        new Intent(intent).putExtra(API.JsonConstants.ACCEPTED, true), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, context.getString(R.string.decline), PendingIntent.getActivity(context, 2,
                        new Intent(intent).putExtra(API.JsonConstants.ACCEPTED, false), PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
