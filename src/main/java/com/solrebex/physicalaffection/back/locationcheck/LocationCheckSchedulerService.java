package com.solrebex.physicalaffection.back.locationcheck;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.solrebex.physicalaffection.back.API;
import com.solrebex.physicalaffection.back.Consumer;
import com.solrebex.physicalaffection.back.Logger;
import com.solrebex.physicalaffection.back.ServiceType;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.locationsend.LocationSendJobService;
import com.solrebex.physicalaffection.back.statuscheck.StatusCheckJobService;
import com.solrebex.physicalaffection.back.statuscheck.StatusChecker;

import org.json.JSONObject;

/**
 * Runs one cycle each time it is started. Below API 21, where there are no jobs, it also sets an
 * alarm that starts the next cycle.
 */
public class LocationCheckSchedulerService extends IntentService {
    public static final long INTERVAL = 5 * 60 * 1000;

    public LocationCheckSchedulerService() {
        super("LocationCheckSchedulerService");
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, LocationCheckSchedulerService.class));
    }

    public static void stopService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context));
        context.stopService(new Intent(context, LocationCheckSchedulerService.class));
    }

    private static PendingIntent getAlarmIntent(Context context) {
        return PendingIntent.getService(context, 0,
                new Intent(context, LocationCheckSchedulerService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (runCycle(this, ServiceType.INTENT_SERVICE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            long next = Math.max(System.currentTimeMillis() + INTERVAL, new Storage(this).getUpdateTime());
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, next, getAlarmIntent(this));
        }
    }

    /**
     * One cycle, while services are enabled and the user is logged in, and not before the next
     * cycle's start that the server gave: stores the phone's location, then sends it and checks
     * the status, through jobs or at once. Returns whether the cycle goes on.
     */
    public static boolean runCycle(Context context, ServiceType type) {
        Storage storage = new Storage(context);
        boolean running = storage.areServicesEnabled() && storage.isAuthenticated();
        if (running && System.currentTimeMillis() >= storage.getUpdateTime()) {
            storage.setOwnLocation(new LocationHandler(context).getLastKnownLocation());
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("LOCATION_UPDATED"));
            if (type == ServiceType.JOB) {
                LocationSendJobService.scheduleJob(context);
                StatusCheckJobService.scheduleJob(context);
            } else {
                sendLocation(context, null);
                StatusChecker.checkStatus(context, null);
            }
        }
        return running;
    }

    /**
     * Sends the own location and stores the partner's distance and location from the answer.
     * onDone, when given, runs once the server answered or failed.
     */
    public static void sendLocation(final Context context, final Runnable onDone) {
        final Storage storage = new Storage(context);
        API.getAPI(context).updateLocation(storage.getToken(), storage.getOwnLocation(), new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject jsonObject) {
                storage.setPartnerDistance((float) jsonObject.optDouble(API.JsonConstants.DISTANCE, -1));
                Location partner = null;
                if (jsonObject.has(API.JsonConstants.PARTNER_LAT) && jsonObject.has(API.JsonConstants.PARTNER_LON)) {
                    partner = new Location("server");
                    partner.setLatitude(jsonObject.optDouble(API.JsonConstants.PARTNER_LAT));
                    partner.setLongitude(jsonObject.optDouble(API.JsonConstants.PARTNER_LON));
                    partner.setTime(System.currentTimeMillis());
                }
                storage.setPartnerLocation(partner);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("PARTNER_LOCATION_UPDATED"));
                if (onDone != null) {
                    onDone.run();
                }
            }
        }, new Consumer<Integer>() {
            @Override
            public void accept(Integer errorCode) {
                Logger.e(context, "PA//LocationSend", errorCode.toString());
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }
}
