/*
 * After the parent handles an action, launches a video consult when the screen's action data holds
 * an on-demand consult id.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.Logger;

public final class ConsultationSuccessViewController extends BaseViewController {

    @Override
    public void handleAction(Action action, Field field) {
        super.handleAction(action, field);

        String consultID = null;
        if (screenData.action != null && screenData.action.data != null) {
            consultID = screenData.action.data.optString("start_onDemand_consult_id");
        }

        Logger.TDLogI(this, "handleAction, cid: " + consultID);

        // consultID stays null only when the action or its data is missing; a missing key yields
        // an empty string from optString, which is still passed on.
        if (consultID == null) {
            return;
        }

        mainAct.findAndLaunchVideoConsult(consultID);
    }
}
