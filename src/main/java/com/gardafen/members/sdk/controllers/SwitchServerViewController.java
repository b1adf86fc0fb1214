package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/**
 * Modal screen for choosing the API server. It persists the choice and reloads screen data when
 * the server changes.
 */
public final class SwitchServerViewController extends BaseViewController {

    /**
     * Sets up the SwitchServer's screen with the given data
     *
     * @param screen_ Screen object containing the data to setup the screen with
     */
    @Override
    public void setupScreenWithData(Screen screen_) {

        Field currentServerField = Field.getFieldByName(screen_.fields, "currentServer");
        if (currentServerField != null) {
            currentServerField.title = "Current Server: " + GardafenAPI.tasBaseUrl;
        }

        super.setupScreenWithData(screen_);
    }


    /**
     * Invokes the actions associated with the given selector.
     *
     * @param selector_ Name of the selector to invoke
     */
    @Override
    public void invokeSelector(String selector_) {
        // selector_ must not be null, because equals is called on it.
        if (selector_.equals("switchServer")) {
            switchServer();
        } else {
            super.invokeSelector(selector_);
        }
    }

    private void switchServer() {
        View view2_ = fields.get("environment");
        if (view2_ != null) {
            if (view2_ instanceof FieldValueHandler) {
                // The picker value is either a server URL itself or one of the three "Other"
                // markers handled below.
                String serverUrl = ((FieldValueHandler) view2_).getFieldValue().toString();

                if (serverUrl.equals("Other")) {
                    // we are other, so lets check for a server url
                    view2_ = fields.get("other_server");
                    if (view2_ != null) {
                        if (view2_ instanceof FormTextFieldContainer) {
                            // The text field value is used as the full URL, unchanged.
                            serverUrl = ((FormTextFieldContainer)view2_).getFieldValue();
                        }
                    }
                } else if (serverUrl.equals("Other-Cervalis")) {

                    // build the server url from the entered value
                    view2_ = fields.get("other_cervalis_server");
                    if (view2_ != null && view2_ instanceof FormTextFieldContainer) {
                        serverUrl = ((FormTextFieldContainer)view2_).getFieldValue();
                        serverUrl = "https://mobile-api-" + serverUrl + ".telehealth.example/";
                    }
                } else if (serverUrl.equals("Other-Cervalis-VPN")) {

                    // build the server url from the entered value
                    view2_ = fields.get("other_cervalis_vpn_server");
                    if (view2_ != null && view2_ instanceof FormTextFieldContainer) {
                        serverUrl = ((FormTextFieldContainer)view2_).getFieldValue();
                        serverUrl = "https://" + serverUrl + "-mobile-api.dev.us3.telehealth.example/";
                    }
                }

                // Nothing is stored or reloaded when the chosen URL equals the current one.
                if (!serverUrl.equals(GardafenAPI.tasBaseUrl)) {
                    GardafenAPI.tasBaseUrl = serverUrl;

                    ApiInstance.setPref("pref_server", serverUrl);
                    // The tracker is set to null so a new server does not keep using the old
                    // instance.
                    ApiInstance.piwikTracker = null;

                    // Invalidate timers here.
                    ApiInstance.setPref("pref_last_screens_retrieval", -1L);
                    ApiInstance.setPref("pref_last_screens_logged_in__retrieval", -1L);

                    // Reload all the screen data, since we're hitting a new server.
                    mainAct.backgroundDownload();

                }
            }

        }
        // The modal closes in every case, including an unchanged URL or missing fields.
        mainAct.navigationController.hideModalScreen();
    }

}
