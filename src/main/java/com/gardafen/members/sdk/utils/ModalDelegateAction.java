package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import java.util.HashMap;

/**
 * Told when a modal screen it presented is dismissed, with the modal's result (null when the modal
 * gives none).
 */
public interface ModalDelegateAction {

    void onModalDismissed(BaseViewController modalController, HashMap<String, Object> result);
}
