/*
 * Drives a billing form for card details. Values passed in urlRequest.params are copied into empty
 * Field text before super.setupScreenWithData runs. The built containers are then looked up under
 * either of two naming schemes, and a scan-card button is inserted beside the card-number label
 * when Misc.doesHaveCardIO() allows it. The button tracks an event, asks for camera permission on
 * API 23 and newer, and calls runCardIOIntent. The activity result callback then writes the
 * scanned number and expiry into the form. On the first push transition the same params are
 * written into the views once more, guarded by didAutoPopulate.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextLabel;

public class CreditCardController extends BaseViewController
{

    /**
     * References to the built form containers, filled by setScreenData; each stays null when
     * neither of its two field names is on the screen, and every use below checks for null first.
     */
    private FormTextFieldContainer firstName, lastName;
    private FormTextFieldContainer creditCardNumber;
    private FormTextFieldContainer creditCardMonth, creditCardYear;
    private FormTextFieldContainer address1, address2, city, state, postal;
    /**
     * Set at the end of the first onStartPushTransition so the params are applied to the views
     * only once per controller instance.
     */
    boolean didAutoPopulate;

    /**
     * Edits the Field models first, then passes them to super.setupScreenWithData, registers the
     * scan result handler and finally resolves the containers through setScreenData. The edits
     * must come before the super call for the prefilled text to be in the screen it receives.
     */
    public void setupScreenWithData(Screen screen)
    {

        //prefill billing info if it was passed in thru the params
        for(Field field : screen.fields)
        {
            // Each billing field accepts one name per naming scheme and is filled only when its
            // text is empty, so text already in the Field wins over the params; a missing param
            // leaves the field untouched.
            if(field.name.equals("billing.first_name") || field.name.equals("cc_info.first_nm"))
            {
                if(field.text.isEmpty())
                {
                    Object fieldValue = urlRequest.params.get("first_name");
                    if(fieldValue != null)
                    {
                        field.text = fieldValue.toString();
                    }
                }
            }

            if(field.name.equals("billing.last_name") || field.name.equals("cc_info.last_nm"))
            {
                if(field.text.isEmpty())
                {
                    Object fieldValue = urlRequest.params.get("last_name");
                    if(fieldValue != null)
                    {
                        field.text = fieldValue.toString();
                    }
                }
            }

            // The screen's address fields use index 2 while the params carry index 0, so for
            // example the value of addresses.0.city fills addresses.2.city or cc_info.city.
            if(field.name.equals("addresses.2.address_line_1") || field.name.equals("cc_info.address1"))
            {
                if(field.text.isEmpty())
                {
                    Object fieldValue = urlRequest.params.get("addresses.0.address_line_1");
                    if(fieldValue != null)
                    {
                        field.text = fieldValue.toString();
                    }
                }
            }

            if(field.name.equals("addresses.2.address_line_2") || field.name.equals("cc_info.address2"))
            {
                if(field.text.isEmpty())
                {
                    Object fieldValue = urlRequest.params.get("addresses.0.address_line_2");
                    if(fieldValue != null)
                    {
                        field.text = fieldValue.toString();
                    }
                }
            }

            if(field.name.equals("addresses.2.city") || field.name.equals("cc_info.city"))
            {
                if(field.text.isEmpty())
                {
                    Object fieldValue = urlRequest.params.get("addresses.0.city");
                    if(fieldValue != null)
                    {
                        field.text = fieldValue.toString();
                    }
                }
            }

            // State is a pick list, so instead of setting text, each option whose value equals the
            // param is marked selected; no empty-text check is made here.
            if(field.name.equals("addresses.2.state") || field.name.equals("cc_info.state"))
            {
                Object fieldValue = urlRequest.params.get("addresses.0.state");
                if(fieldValue != null)
                {
                    for(FieldOption option : field.options)
                    {
                        if(option.value.equals(fieldValue.toString()))
                        {
                            option.selected = true;
                        }
                    }
                }
            }

            if(field.name.equals("addresses.2.postal") || field.name.equals("cc_info.zip"))
            {
                if(field.text.isEmpty())
                {
                    Object fieldValue = urlRequest.params.get("addresses.0.postal");
                    if(fieldValue != null)
                    {
                        field.text = fieldValue.toString();
                    }
                }
            }
        }

        super.setupScreenWithData(screen);

        // The keyboard is hidden for every result, but only request code 67890 is processed, and
        // only when a helper exists.
        mainAct.setActivityResultCallback(new ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                Misc.hideSoftKeyboard(mainAct);

                if (requestCode == 67890 && ApiInstance.activityHelper != null) {

                    if (creditCardNumber != null) {
                        CreditCardScanInfo scanInfo = ApiInstance.activityHelper.getCreditCardInfo(data);

                        // A null scan result leaves the form unchanged.
                        if (scanInfo == null) {
                            return;
                        }

                        creditCardNumber.setTextValue(creditCardNumber.checkCCType(scanInfo.formattedCardNumber));

                        // Expiry is written only when the scan reports it valid and both
                        // containers exist; the month is zero-padded, so 3 becomes "03", while the
                        // year is written as its plain integer text.
                        if (scanInfo.isExpiryValid && creditCardMonth != null && creditCardYear != null) {

                            creditCardMonth.setTextValue(String.format("%02d", scanInfo.expiryMonth));
                            creditCardYear.setTextValue(scanInfo.expiryYear + "");
                        }
                    }
                }
            }
        });

        setScreenData(screen);
    }

    /**
     * Each container is looked up under its primary name and, if that is absent, under the
     * alternate one, so a form using either scheme is handled; the fields map is read only after
     * super.setScreenData has run.
     */
    public void setScreenData(Screen screen)
    {
        super.setScreenData(screen);


        firstName = (FormTextFieldContainer)fields.get("billing.first_name");
        if(firstName == null)
            firstName = (FormTextFieldContainer)fields.get("cc_info.first_nm");

        lastName = (FormTextFieldContainer)fields.get("billing.last_name");
        if(lastName == null)
            lastName = (FormTextFieldContainer)fields.get("cc_info.last_nm");

        creditCardNumber = (FormTextFieldContainer)fields.get("billing.card_number");
        if(creditCardNumber == null)
            creditCardNumber = (FormTextFieldContainer)fields.get("cc_info.masked_card_number");

        creditCardMonth = (FormTextFieldContainer)fields.get("billing.exp_month");
        if(creditCardMonth == null)
            creditCardMonth = (FormTextFieldContainer)fields.get("exp_month");

        creditCardYear = (FormTextFieldContainer)fields.get("billing.exp_year");
        if(creditCardYear == null)
            creditCardYear = (FormTextFieldContainer)fields.get("exp_year");

        address1 = (FormTextFieldContainer)fields.get("addresses.2.address_line_1");
        if(address1 == null)
            address1 = (FormTextFieldContainer)fields.get("cc_info.address1");

        address2 = (FormTextFieldContainer)fields.get("addresses.2.address_line_2");
        if(address2 == null)
            address2 = (FormTextFieldContainer)fields.get("cc_info.address2");

        city = (FormTextFieldContainer)fields.get("addresses.2.city");
        if(city == null)
            city = (FormTextFieldContainer)fields.get("cc_info.city");

        state = (FormTextFieldContainer)fields.get("addresses.2.state");
        if(state == null)
            state = (FormTextFieldContainer)fields.get("cc_info.state");

        postal = (FormTextFieldContainer)fields.get("addresses.2.postal");
        if(postal == null)
            postal = (FormTextFieldContainer)fields.get("cc_info.zip");


        // The scan button is offered when card.io is present and either the helper reports it can
        // read cards or the device runs API 23 or newer, where camera access can be requested at
        // run time.
        if (Misc.doesHaveCardIO() && (ApiInstance.activityHelper.canReadCardWithCardIO() || Build.VERSION.SDK_INT > 22))
        {
            // then let's create a button that invokes the card.io activity
            Field scanCardButton = new Field();
            scanCardButton.params.add("TDFieldOptionBold");
            scanCardButton.name = "scanCardButton";
            scanCardButton.title = "SCAN CARD";

            // The button takes the screen's bar color when one is set, otherwise the named color
            // lightBlue.
            if(!screen.barColor.isEmpty())
            {
                scanCardButton.color = screen.barColor;
            }
            else
            {
                scanCardButton.color = "lightBlue";
            }

            scanCardButton.image = "icn-camera";

            // On click the event is tracked only if a helper exists, then camera access is checked
            // or requested before the scanner is launched.
            scanCardButton.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                ActivityHelper helper = ApiInstance.activityHelper;
                if (helper != null) {
                    helper.trackEvent("Scan Credit Card", CreditCardController.this.screenData.name, "");
                }

                if (Build.VERSION.SDK_INT > 22) {
                    int permissionCheck = CreditCardController.this.mainAct.checkSelfPermission("android.permission.CAMERA");

                    // A result of 0 equals PackageManager.PERMISSION_GRANTED, so a camera already
                    // allowed launches the scanner at once.
                    if (permissionCheck == 0) {
                        runCardIOIntent();
                    } else {
                        // The callback is registered before requestPermissions is called so it is
                        // in place when the answer arrives. It clears doNotShowPinPrompt for any
                        // answer and sets it back, together with permissionFlag, only when request
                        // 23456 is granted.
                        mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                            @Override
                            public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                                CreditCardController.this.mainAct.doNotShowPinPrompt = false;

                                // 23456 matches the request code passed to requestPermissions
                                // below; a null or empty grantResults counts as denied.
                                if (requestCode == 23456 && grantResults != null && grantResults.length > 0 && grantResults[0] == 0) {
                                    CreditCardController.this.mainAct.doNotShowPinPrompt = true;
                                    CreditCardController.this.mainAct.permissionFlag  = true;
                                    CreditCardController.this.runCardIOIntent();
                                }
                            }
                        });

                        // The flag is raised before the dialog is shown; the callback above sets
                        // its final value once the answer comes back.
                        CreditCardController.this.mainAct.doNotShowPinPrompt = true;
                        CreditCardController.this.mainAct.requestPermissions(new String[]{"android.permission.CAMERA"}, 23456);
                    }
                } else {
                    // Below API 23 the camera permission is granted at install time, so the
                    // scanner starts directly.
                    CreditCardController.this.runCardIOIntent();
                }
            }
        };

        FormTextLabel scanCardButtonLabel = new FormTextLabel(mainAct, scanCardButton);
        // The icon gets an 8 dp left margin converted with the screen density, so at density 2.0
        // it is 16 px.
        if (scanCardButtonLabel.image != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = Math.round(8.0F * ApiInstance.density);
            scanCardButtonLabel.image.setLayoutParams(params);
            ((View) scanCardButtonLabel.label.getParent()).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        // The button is placed only when a card-number container exists. A new full-width
        // RelativeLayout is inserted as that container's first child and holds the button aligned
        // to its right edge.
        if (creditCardNumber != null) {

            RelativeLayout multipleRelativeLayout = new RelativeLayout(mainAct);
            multipleRelativeLayout.setId(R.id.gardafen_cell_multiple_relative_layout);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            scanCardButtonLabel.setLayoutParams(relativeLayoutParams);

            multipleRelativeLayout.setLayoutParams(layoutParams);
            multipleRelativeLayout.addView(scanCardButtonLabel);

            creditCardNumber.addView(multipleRelativeLayout, 0);

            // The existing label is detached first because an Android view may have only one
            // parent; it then shares the row with the button, at the layout's default top-left
            // position.
            if (creditCardNumber.labelView != null) {
                creditCardNumber.removeView(creditCardNumber.labelView);
                multipleRelativeLayout.addView(creditCardNumber.labelView);
            }
        }
    }
    }

    /**
     * Fills the views from urlRequest.params. A field is set only when its container exists, the
     * short key such as first_nm is absent, and the long key holds a String. Unlike the Field
     * prefill, this overwrites whatever the view already shows.
     */
    public void onStartPushTransition()
    {
        super.onStartPushTransition();

        if(didAutoPopulate){
            return;
        }

        if(firstName != null && !urlRequest.params.containsKey("first_nm") && urlRequest.params.containsKey("first_name") && (urlRequest.params.get("first_name") instanceof String))
        {
            firstName.setTextValue((String)urlRequest.params.get("first_name"));
        }

        if(lastName != null && !urlRequest.params.containsKey("last_nm") && urlRequest.params.containsKey("last_name") && (urlRequest.params.get("last_name") instanceof String))
        {
            lastName.setTextValue((String)urlRequest.params.get("last_name"));
        }

        if(address1 != null && !urlRequest.params.containsKey("address1") && urlRequest.params.containsKey("addresses.0.address_line_1") && (urlRequest.params.get("addresses.0.address_line_1") instanceof String))
        {
            address1.setTextValue((String)urlRequest.params.get("addresses.0.address_line_1"));
        }

        if(address2 != null && !urlRequest.params.containsKey("address2") && urlRequest.params.containsKey("addresses.0.address_line_2") && (urlRequest.params.get("addresses.0.address_line_2") instanceof String))
        {
            address2.setTextValue((String)urlRequest.params.get("addresses.0.address_line_2"));
        }

        if(city != null && !urlRequest.params.containsKey("city") && urlRequest.params.containsKey("addresses.0.city") && (urlRequest.params.get("addresses.0.city") instanceof String))
        {
            city.setTextValue((String)urlRequest.params.get("addresses.0.city"));
        }

        if(state != null && !urlRequest.params.containsKey("state") && urlRequest.params.containsKey("addresses.0.state") && (urlRequest.params.get("addresses.0.state") instanceof String))
        {
            state.setTextValue((String)urlRequest.params.get("addresses.0.state"));
        }

        if(postal != null && !urlRequest.params.containsKey("zip") && urlRequest.params.containsKey("addresses.0.postal") && (urlRequest.params.get("addresses.0.postal") instanceof String))
        {
            String postalVal = (String)urlRequest.params.get("addresses.0.postal");

            // A nine-character postal value is split as ZIP+4, so 123456789 becomes 12345-6789;
            // any other length is written as is.
            if(postalVal.length() == 9)
            {
                postalVal = postalVal.substring(0, 5) + "-" + postalVal.substring(5, 9);
            }

            postal.setTextValue(postalVal);
        }

        // The flag is set even when no field was filled, so later transitions skip all of this
        // work.
        didAutoPopulate = true;
    }

}
