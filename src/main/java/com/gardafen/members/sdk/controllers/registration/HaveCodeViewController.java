package com.gardafen.members.sdk.controllers.registration;

import android.os.Build;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

public class HaveCodeViewController extends BaseViewController {

    /**
     * Subclass extending the creation of the screen to remove the Scan Health Card button
     * if we're below API 17
     *
     * @param screenData the screen data to be used for construction of this controller's views
     */
    @Override
    public void setupScreenWithData(Screen screenData) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below API 17 the scan button is taken out of the field list itself, so the base setup
        // never builds a view for it.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Field field = Field.getFieldByName(screenData.fields, "scanHealthCardButton");
            if (field != null) {
                screenData.fields.remove(field);
            }
        }
        // Must run after the removal above, since views are built from screenData.fields here.
        super.setupScreenWithData(screenData);
    }

    /**
     * Subclass custom non-protocol selectors :
     * - toggleLoginActivate
     * - didPressScanHealthIDCardButton
     *
     * @param selector String <b>non-URL</b> selector
     */
    @Override
    public void invokeSelector(String selector){
        // Unknown selectors fall through to the base class.
        switch (selector){
            case "toggleLoginActivate":
                toggleLoginActivate();
                break;
            case "didPressScanHealthIDCardButton":
                didPressScanHealthIDCardButton();
                break;
            default:
                super.invokeSelector(selector);
        }
    }

    /**
     * Flip between the ActivationCallType and AuthorizationLogin screen
     *
     * The intent here is to have toggle-able buttons between the two screens
     */
    private void toggleLoginActivate()
    {
        // On any other screen name this does nothing. Each toggle pushes a new controller; nothing
        // is popped here.
        if (screenData.name.equals("ActivationCallType"))
        {
            BaseViewController baseViewController = Screen.loadScreenByName(activity, "AuthorizationLogin");
            navigationController.pushViewController(baseViewController, true);
        }
        else if (screenData.name.equals("AuthorizationLogin"))
        {
            BaseViewController baseViewController = Screen.loadScreenByName(activity, "ActivationCallType");
            navigationController.pushViewController(baseViewController, true);
        }
    }

    /**
     * Presents the Camera screen after the user presses the Scan Health Card button
     */
    private void didPressScanHealthIDCardButton() {
        BaseViewController baseViewController = Screen.loadScreenByName(activity, "ActivationScanHealthCard");
        // When the screen cannot be loaded the press is ignored.
        if (baseViewController != null) {
            navigationController.pushViewController(baseViewController, true);
        }
    }
}
