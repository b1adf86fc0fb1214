package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Screen for writing a reply in a message center thread. The reply is sent by the screen's own
 * action; once it has gone through, the screen closes and the member is back in the thread, which
 * the response refreshes on the stack.
 */
public final class MessageCenterReplyViewController extends BaseViewController {

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        // Read before the base completion, which may already close a modal.
        boolean isModal = isThisAModalScreen();

        super.actionSuccessCompletion(response);

        // A response that carries an error was shown by the base completion and keeps the reply
        // open for another try. So does a response that opens a screen of its own. With
        // TDScreenOptionActionDismiss the base completion has closed the screen already.
        if (response.hasError() || response.shouldShowScreens()
                || screenData.params.contains("TDScreenOptionActionDismiss")) {
            return;
        }

        if (isModal) {
            mainAct.navigationController.hideModalScreen();
        } else {
            navigationController.popScreen(true, false, null);
        }
    }
}
