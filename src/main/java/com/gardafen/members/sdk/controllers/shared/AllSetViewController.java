/*
 * Runs a short confirmation screen: on start it registers the device for push, clears
 * KinsaViewController.kinsaData and schedules screenActionRequested after 1500 ms on the activity
 * handler.
 */
package com.gardafen.members.sdk.controllers.shared;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.KinsaViewController;

public final class AllSetViewController extends BaseViewController {

    private Runnable delayedAction = new Runnable() {
        @Override
        public void run() {
            screenActionRequested();
        }
    };

    @Override
    public void onPause() {
        // Removing the pending runnable here and in onStop keeps it from firing after the screen
        // has been paused or stopped.
        mainAct.getHandler().removeCallbacks(delayedAction);
    }

    @Override
    public void onStop() {
        mainAct.getHandler().removeCallbacks(delayedAction);
    }

    @Override
    public void onStart() {
        super.onStart();

        ApiInstance.activityHelper.registerDeviceInfoForPush();

        KinsaViewController.kinsaData = null;

        mainAct.getHandler().postDelayed(delayedAction, 1500);
    }

}
