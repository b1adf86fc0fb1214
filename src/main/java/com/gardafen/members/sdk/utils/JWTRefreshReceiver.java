/*
 * Receives the refresh broadcast and, below API 26, starts JWTRefreshService under a wake lock
 * that the service releases through completeWakefulIntent when it finishes.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

public final class JWTRefreshReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            // the refresh service is not started on API level 26 and above
            return;
        }
        Intent jdtServiceIntent = new Intent(context, JWTRefreshService.class);
        startWakefulService(context, jdtServiceIntent);
    }
}
