/*
 * Runs a four-digit PIN pad screen that either checks an entered PIN against the current user's
 * stored one or lets the user choose a new PIN and type it again to confirm. Digits go first into
 * pinNumber and then into pinConfirmationNumber. When an entry is complete, the mode flags and the
 * screen name pick the branch: verify, change, first-time setup or sign-in. blockPinPad makes the
 * pad ignore taps while header fades or a delayed check are pending. A fingerprint path builds an
 * AES key in the Android Key Store and hands a cipher to FingerprintUiHelper. Results reach the
 * screen's delegate through PinScreenActions, or continue the screen flow after ACTION_DELAY.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FingerprintUiHelper;
import com.gardafen.members.sdk.utils.KeyStoreUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.PinButtonDrawable;
import com.gardafen.members.sdk.views.PinInputIcons;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * Reads members from BaseViewController, such as header, fields, screenItemsContainer, mainAct,
 * activity and screenData, so setupScreenWithData must run before any key handling or sizing.
 */
public final class PinScreenViewController extends BaseViewController {

    //region Fields

    private static int ACTION_DELAY = 225;
    /**
     * Alias of the key store entry for fingerprint sign in; mKeyName starts with this value, so
     * promptFingerprint and createKey refer to the same entry.
     */
    private static final String DEFAULT_KEY_NAME = "default_key";
    /**
     * The delegate hears pinScreenValidatedUser through dissmissPinScreenSuccessfully,
     * pinScreenCanceledByUser on close or pop transition, and pinScreenLogOutUser after the user
     * confirms the sign out alert.
     */
    public interface PinScreenActions {
        void pinScreenValidatedUser();
        void pinScreenCanceledByUser();
        void pinScreenLogOutUser();
    }

    /**
     * Public mode flags. Any one of them makes isFromPinSettings true, which moves wrong-entry
     * counting to the unsaved pinAttempts. checkPinNumber sets isSettingNew once the old PIN
     * passes in change mode.
     */
    public boolean isSettingNew, isChangingPin, isVerifying;
    private ViewGroup pinNumpad;
    private PinInputIcons pinInputIcons;
    private Field logoutLabelField, headerField, logoutButton, skipLink, logoField;
    /**
     * Each holds at most four digits. pinConfirmationNumber fills only while pinNumber stays at
     * four, which happens only on the setup and new-PIN paths; the check path clears or blocks
     * right after the fourth digit.
     */
    private StringBuilder pinNumber = new StringBuilder(), pinConfirmationNumber = new StringBuilder();
    private String confirmMessage = "Type your PIN again to confirm";
    private String tryAgainMessage = "Please try setting your PIN again";
    private String tryAgainDescription = "Seems like the pin numbers do not match. Please try again";
    /**
     * Captured from the header after base setup, and restored when backing out of the confirmation
     * step outside isSettingNew.
     */
    private String originalHeaderMessage;
    private String newPinMessage = "Please enter your new PIN";
    /**
     * Filled in digit order 0 to 9 by setupPinNumbers, so a button's list index equals its digit.
     */
    private ArrayList<Button> pinButtons = new ArrayList<>();
    /**
     * Shared by showPinIcons and hidePinIcons, so starting one fade can cancel the other's running
     * fade first.
     */
    private ValueAnimator pinCirclesAnim;
    public Field pinInstructionsField = null;
    /**
     * While true, pinButtonsListener returns at once for every key, including delete and
     * fingerprint.
     */
    private boolean blockPinPad;
    /**
     * attemptsLeft is this minus the count of misses. For example, the tenth stored miss gives 10
     * - 10 = 0, which logs the user out.
     */
    private int maximumAttempts = 10;
    /**
     * In-memory miss counter used only when isFromPinSettings is true; unlike
     * User.wrongPinAttempts it is never saved and starts at 0 for each controller.
     */
    private int pinAttempts;
    private ImageButton fingerprintButton;
    /**
     * Size in scaled pixels before multiplying by ApiInstance.scaledDensity. onSizeChanged sets
     * it, so it is 0 until the first size callback.
     */
    private float buttonTextSize;
    /**
     * Empty cell that keeps the numpad grid shape when the fingerprint button is removed; only one
     * of the two stays in the row.
     */
    private View fingerPrintButtonPlaceholder;
    private ImageButton backButton;
    /**
     * Created anew on each promptFingerprint call, and stopped by dismissFingerprintPrompt.
     */
    private FingerprintUiHelper mFingerprintUiHelper;
    /**
     * Both are assigned only in promptFingerprint, and createKey uses them, so createKey needs a
     * prior promptFingerprint call on this instance.
     */
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private String mKeyName = DEFAULT_KEY_NAME;
    // Set when a new fingerprint enrollment invalidated the key; the key is made again only after
    // the PIN is entered.
    private boolean fingerprintKeyInvalidated;
    /**
     * At most one prompt dialog is kept; promptFingerprint dismisses any earlier one before making
     * a new one.
     */
    private Dialog fingerprintDialog;
    //endregion

    //region PUBLIC METHODS
    public boolean checkFingerprint() {
        // Reads the user through ApiInstance.data.currentUser(). The result is true only when a
        // user exists, has a non-null pin and has fingerprint sign in turned on.
        User currentUser = ApiInstance.data.currentUser();
        boolean fingerPrintSI = false;
        boolean hasPin = false;

        if (currentUser != null) {
            fingerPrintSI = currentUser.getFingerprintSI();
            hasPin = currentUser.pin != null;
        }

        // Turn fingerprint sign in off if the device can no longer use it
        if (fingerPrintSI && !Misc.canUseFingerprintSI(activity)) {
            // currentUser is non-null here because fingerPrintSI can only become true inside the
            // null check above. The off state is saved so later checks see it too.
            currentUser.setFingerprintSI(false);
            currentUser.save();
            fingerPrintSI = false;
        }

        // A user with fingerprint sign in on but no PIN still gets false, so the fingerprint key
        // is never offered without a PIN to fall back to.
        return hasPin && fingerPrintSI;
    }

    @TargetApi(23)
    public void promptFingerprint() {
        // Does nothing while the main activity is not resumed, so no dialog is shown over a paused
        // activity.
        if (!MainActivity.isMainActResumed) return;
        // Closes a prompt left from an earlier call before building a new one.
        if (fingerprintDialog != null) fingerprintDialog.dismiss();

        try {
            // The AndroidKeyStore provider holds the fingerprint key. A failure here is rethrown
            // unchecked, so it ends the caller instead of falling back to the PIN pad.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        try {
            // The generator belongs to the same provider, so keys it makes are stored in the key
            // store under their alias.
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        Cipher defaultCipher;
        try {
            // AES/CBC/PKCS7 matches the block mode and padding that createKey puts in the key
            // spec; a mismatch would stop initCipher from using the key.
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        try {
            // load(null) is needed before querying an AndroidKeyStore instance. A key is made only
            // when the alias is missing, so an existing key is reused across prompts.
            mKeyStore.load(null);
            if (!mKeyStore.containsAlias(mKeyName)) createKey(DEFAULT_KEY_NAME, true);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }

        // When initCipher reports failure, the flag makes the next correct PIN in checkPinNumber
        // create a new key, and the user goes back to the PIN placeholder.
        if (!KeyStoreUtils.initCipher(defaultCipher, mKeyName, mKeyStore)) {
            fingerprintKeyInvalidated = true;
            dismissFingerprintPrompt();
            return;
        }

        // Non-cancelable, so only the cancel label or a helper callback closes it; back presses
        // and outside taps do nothing.
        fingerprintDialog = new Dialog(activity, R.style.dialog);
        fingerprintDialog.setContentView(R.layout.gardafen_dialog_fingerprint_prompt);
        fingerprintDialog.setCancelable(false);
        fingerprintDialog.setCanceledOnTouchOutside(false);
        fingerprintDialog.show();

        ImageView fingerprintIcon = (ImageView) fingerprintDialog
                .findViewById(R.id.fingerprint_icon);
        TextView fingerprintStatus = (TextView) fingerprintDialog
                .findViewById(R.id.fingerprint_status);

        // Success closes the dialog, hides the PIN prompt and continues through the delayed
        // screenActionRequested. Both error outcomes return to the PIN pad the same way a cancel
        // does.
        FingerprintUiHelper.Callback callback = new FingerprintUiHelper.Callback() {
            @Override
            public void onAuthenticated() {
                fingerprintDialog.dismiss();
                mainAct.hidePinPrompt(true);
                screenActionRequested();
            }

            @Override
            public void onError() {
                dismissFingerprintPrompt();
            }

            @Override
            public void onTooManyAttempts() {
                dismissFingerprintPrompt();
            }
        };

        // Wrapping the cipher in a CryptoObject ties the fingerprint match to the key created with
        // user authentication required, so the cipher becomes usable only after a match.
        mFingerprintUiHelper = new FingerprintUiHelper(
                mainAct.getSystemService(FingerprintManager.class), fingerprintIcon, fingerprintStatus, callback);
        mFingerprintUiHelper.startListening(new FingerprintManager.CryptoObject(defaultCipher));

        TextView cancelButton = (TextView) fingerprintDialog
                .findViewById(R.id.gardafen_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFingerprintPrompt();
            }
        });
    }
    //endregion

    //region PRIVATE METHODS
    private boolean setupScreen() {
        // True only for first-time setup: not in any settings mode, and there is either no current
        // user or a user without a PIN. Example: a signed-in user with pin null on a sign-in
        // screen gets true.
        if (isFromPinSettings())
            return false;

        User currentUser = ApiInstance.currentUser;

        return currentUser == null || currentUser.pin == null;
    }

    /**
     * Called 225 ms after the fourth digit, with the pad blocked; each branch either unblocks or
     * hands off to a path that manages blockPinPad itself.
     */
    private void checkPinNumber() {
        ApiInstance.data.currentUser();
        User currentUser = ApiInstance.currentUser;

        // Compares the four typed digits as a string with the stored pin. A missing user or pin
        // counts as a mismatch and goes to requestUserToTryAgain.
        if (currentUser != null && currentUser.pin != null && currentUser.pin.equals(pinNumber.toString()))
        {
            //Successful validation
            blockPinPad = false;
            // The key is recreated only after a correct PIN, so fingerprint sign in stays
            // unavailable until the user proves the PIN once more.
            if (fingerprintKeyInvalidated) {
                createKey(DEFAULT_KEY_NAME, true);
                fingerprintKeyInvalidated = false;
            }

            // Change mode turns into new-PIN mode: both buffers and circles are cleared, the
            // header fades out, switches to newPinMessage and fades back in, and only then is the
            // pad unblocked.
            if (isChangingPin) {
                //Activate PIN Change Mode
                isSettingNew = true;
                pinNumber.setLength(0);
                pinConfirmationNumber.setLength(0);
                pinInputIcons.clearCircles();
                blockPinPad = true;

                doHeaderAnim(1, 0).addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        if (header != null) header.setText(newPinMessage);
                        doHeaderAnim(0, 1);
                        blockPinPad = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            } else{
                // Covers the verify and sign-in cases; change mode never reaches here.
                bypassPin();
            }
        }
        else{
            blockPinPad = false;
            requestUserToTryAgain();
        }
    }

    /**
     * Leaves the pad blocked on both paths, so no further digits are taken once the PIN has
     * passed.
     */
    private void bypassPin() {

        blockPinPad = true;

        // Verify mode tells the delegate and hides the modal, and skips the prompt hiding and
        // counter reset below.
        if (isVerifying){
            dissmissPinScreenSuccessfully();
            return;
        }

        // For sign in, the prompt is hidden and the stored miss counter is reset to 0 and saved,
        // so the next session starts with all ten attempts.
        mainAct.hidePinPrompt(false);
        ApiInstance.data.currentUser();

        User currentUser = ApiInstance.currentUser;

        if (currentUser != null) {
            currentUser.wrongPinAttempts = 0;
            ApiInstance.data.saveUser(ApiInstance.currentUser);
        }

    }

    @Override
    public void closeButtonPressed() {

        // Both the close button and onStartPopTransition report a cancel only when the delegate
        // implements PinScreenActions; otherwise nothing is reported.
        Object delegate = screenData.delegate;

        if (delegate != null && delegate instanceof PinScreenActions) {
            ((PinScreenActions)delegate).pinScreenCanceledByUser();
        }
    }

    @Override
    public void invokeSelector(String selectorName) {

        // Handles the two selectors this screen defines; every other name goes to the base class.
        if (selectorName.equals("skipThisPressed")) {
            this.screenActionRequested();
        } else if (selectorName.equals("logOutPressed")) {
            logOutPressed(true);
        } else {
            super.invokeSelector(selectorName);
        }
    }

    public boolean isFromPinSettings() {
        // Non-short-circuit | evaluates every operand, so screenData.name is read even when a flag
        // is already true and must not be null.
        return isSettingNew | isVerifying | isChangingPin | screenData.name.equals("SettingsPinScreen");
    }

    @Override
    public void setupScreenWithData(Screen newScreenData) {

        // The field list is changed before the base setup below, which is why titles, params and
        // the ignore option are set here rather than on the views.
        this.screenData = newScreenData;
        this.logoutLabelField = this.screenData.fieldForFieldName("logoutLabel");
        this.logoutButton = this.screenData.fieldForFieldName("logOutButton");

        // The label title becomes "Not First Last?" for a current user, and an empty string
        // otherwise.
        if (logoutLabelField != null) {
            if (ApiInstance.currentUser != null) {
                logoutLabelField.title = "Not " + ApiInstance.currentUser.getFirstName() + " " + ApiInstance.currentUser.getLastName() + "?";
            } else {
                logoutLabelField.title = "";
            }
        }

        // Each known field name is kept for later sizing and fading. A name that appears more than
        // once leaves the last match stored.
        for (Field field : this.screenData.fields) {

            if(field.name.equals("pinInstructions"))
            {
                pinInstructionsField = field;
                // Adds the centering option each time setup runs on the same field object, so
                // repeated setup adds it again.
                pinInstructionsField.params.add("TDFieldOptionTextAlignCenter");
            }
            else if(field.name.equals("logoutLabel")) logoutLabelField = field;
            else if(field.name.equals("welcomeHeader")) headerField = field;
            else if(field.name.equals("skipLink")) skipLink = field;
            else if(field.name.equals("gardafenLogo")) logoField = field;

            // Every field title has its line breaks replaced with spaces, so a title such as
            // "Enter\nPIN" shows as "Enter PIN".
            field.title = field.title.replace("\n", " ");
        }
        // A skipLink among the footer fields replaces one found in the main fields, because this
        // loop runs second.
        for (Field field : this.screenData.footerFields) {

            if (field.name.equals("skipLink"))
                skipLink = field;

        }

        // The authorization screen drops the ignore option from the logo field; any other screen
        // drops it from the header field. Both fields must exist for either change.
        if (headerField != null && logoField != null) {

            if (isAuthenticatingPin()) { logoField.params.remove("TDFieldOptionIgnore"); }
            else { headerField.params.remove("TDFieldOptionIgnore"); }
        }

        // The fields map is read only after this call, so header and originalHeaderMessage are
        // looked up afterwards.
        super.setupScreenWithData(newScreenData);

        // The header is taken only when the view under welcomeHeader is a TextView; otherwise
        // header keeps whatever the base class gave it.
        if (fields.containsKey("welcomeHeader") && fields.get("welcomeHeader") instanceof TextView) {
            header = (TextView) fields.get("welcomeHeader");
            originalHeaderMessage = (String)header.getText();
        }

        // For first-time setup the header loses its padding and gets room for two lines.
        if (setupScreen() && header != null) {
            header.setPadding(0, 0, 0, 0);
            header.setLines(2);
        }

        centerLogout();

        //Setup Pin Prompt Controls and Listeners

        int colorCode = ColorUtils.colorForColorString(mainAct, screenData.barColor);
        // Rebuilding the color from red, green and blue forces full opacity: Color.rgb sets alpha
        // to 255, so 0x80FF0000 becomes 0xFFFF0000.
        int red = Color.red(colorCode);
        int green = Color.green(colorCode);
        int blue = Color.blue(colorCode);
        int newColor = Color.rgb(red, green, blue);

        // The icons start invisible and appear with the first digit through showPinIcons.
        pinInputIcons = new PinInputIcons(mainAct, newColor, this);
        pinInputIcons.setVisibility(View.INVISIBLE);
        screenItemsContainer.addView(pinInputIcons);

        // The numpad is inflated after the icons, so it follows them inside screenItemsContainer.
        setupPinNumbers();

        // New-PIN mode replaces the header text at once, after originalHeaderMessage has already
        // kept the layout text.
        if (isSettingNew && header != null) {
            header.setText(newPinMessage);
        }

        // Runs last, because focus order needs the field views that the base setup made.
        setupAccessibility();

    }

    public void setupAccessibility() {

        // Moving focus down from the log out button goes to the logo view, but only when both
        // views exist.
        if(logoutButton != null && logoutButton.view != null && logoField != null && logoField.view != null) {
            logoutButton.view.setNextFocusDownId(logoField.view.getId());
        }
    }

    private boolean isAuthenticatingPin() {

        // Only the exact name AuthorizationPinScreen counts, and it decides which of logo or
        // header is shown in setup.
        return this.screenData.name.equals("AuthorizationPinScreen");
    }

    private void centerLogout() {

        // Both the label and the button must be present, or nothing is realigned and no
        // description is set.
        if (!fields.containsKey("logoutLabel") || !fields.containsKey("logOutButton")) {
            return;
        }

        // The test-only description is set only when the label view is not null.
        View logoutLabel = fields.get("logoutLabel");

        if (ApiInstance.isAutomatedTesting && logoutLabel != null)
            logoutLabel.setContentDescription("Log Out");

        // The parent is centered only when it carries a container_key tag and is a RelativeLayout.
        View logoutLabelParent = (View) logoutLabel.getParent();

        // Align label and button in the center
        if (logoutLabelParent.getTag(R.id.container_key) != null && logoutLabelParent instanceof RelativeLayout) {
            RelativeLayout relativeLayout = (RelativeLayout) logoutLabelParent;
            // Gravity on the RelativeLayout centers the label and the button as one horizontal
            // group.
            relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    private void setupPinNumbers() {

        // With attachToRoot true, inflate returns the root, so numbers is screenItemsContainer and
        // the lookups below search the whole container.
        ViewGroup numbers = (ViewGroup)(mainAct.getLayoutInflater().inflate(R.layout.gardafen_pin_numpad, this.screenItemsContainer, true));
        this.pinNumpad = (ViewGroup)(numbers.findViewById(R.id.pin_numpad));
        // Order matters: the list index must equal the digit, from pin_numpad_0 to pin_numpad_9.
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_0)));
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_1)));
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_2)));
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_3)));
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_4)));
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_5)));
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_6)));
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_7)));
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_8)));
        this.pinButtons.add((Button)(numbers.findViewById(R.id.pin_numpad_9)));

        // The pad uses pinColor, not the opaque bar color the icons get, so "clear" and empty bar
        // colors show as white keys.
        int colorCode = ColorUtils.colorForColorString(activity, pinColor());

        // Backgrounds are replaced before the listeners are set; text size is applied later once
        // onSizeChanged has set buttonTextSize.
        setPinPadButtonsColor(numbers, colorCode);

        // The delete key shares the digit listener and is told apart by its id.
        backButton = (ImageButton)(numbers.findViewById(R.id.pin_numpad_back));
        backButton.setOnClickListener(this.pinButtonsListener);
        backButton.setContentDescription("Delete button. Double tap to activate");
        // Both the button and the placeholder come from the inflated numpad; one of them is
        // removed from their shared parent below.
        fingerprintButton = (ImageButton)(numbers.findViewById(R.id.pin_numpad_fingerprint));
        fingerPrintButtonPlaceholder = (View)(numbers.findViewById(R.id.pin_numpad_fingerprint_placeholder));

        // Parent of the fingerprint button, used below to remove either the button or the
        // placeholder.
        ViewGroup viewGroup = ((ViewGroup)fingerprintButton.getParent());

        // The fingerprint key appears only for a user with a PIN and fingerprint sign in on, and
        // never during first-time setup.
        if(checkFingerprint() && !setupScreen()){

            // Removing the placeholder leaves the button in its cell, so each row keeps the same
            // number of children.
            viewGroup.removeView(fingerPrintButtonPlaceholder);

            fingerprintButton.setOnClickListener(this.pinButtonsListener);
            fingerprintButton.setContentDescription("Fingerprint button. Double tap to activate.");

        }else {
            // Otherwise the placeholder stays and the button is removed; onStartPushTransition
            // relies on getParent returning null in this case.
            viewGroup.removeView(fingerprintButton);
        }


        // Sets each digit's drawable text size, which is 0 before the first size callback, along
        // with its listener and spoken label.
        for (Button button : this.pinButtons) {

            setPinButtonTextSize(button);

            button.setOnClickListener(this.pinButtonsListener);

            // Test runs get short ids like "pin_5"; normal runs get labels like "5 button. Double
            // tap to activate."
            if (ApiInstance.isAutomatedTesting)
                button.setContentDescription("pin_" + button.getText());
            else
                button.setContentDescription(button.getText() + " button. Double tap to activate.");
        }
    }

    private void setPinButtonTextSize(Button button) {

        // Size is applied only when the background is a PinButtonDrawable, so keys without one are
        // left alone.
        if (button.getBackground() instanceof PinButtonDrawable) {

            ((PinButtonDrawable)button.getBackground()).setTextSize(buttonTextSize * ApiInstance.scaledDensity);
        }
    }

    /**
     * Walks the tree depth first and restyles leaves: each Button gets a drawable carrying its
     * label, and each ImageButton gets a drawable plus a tint.
     */
    private void setPinPadButtonsColor(ViewGroup layout, int color) {

        for (int i = 0; i < layout.getChildCount(); i++) {

            View child = layout.getChildAt(i);

            // ViewGroup is tested first so nested rows are entered before leaf types are checked.
            if (child instanceof ViewGroup) {
                setPinPadButtonsColor(((ViewGroup)child), color);
            } else if (child instanceof Button) {
                // The drawable takes the button text at this moment, so the label must already be
                // set in the layout.
                child.setBackground(new PinButtonDrawable(activity, color, ((Button)child).getText().toString()));
            } else if (child instanceof ImageButton) {
                // ImageButton is not a Button subclass, so this branch is reached for delete and
                // fingerprint keys.
                child.setBackground(new PinButtonDrawable(activity, color, false));
                ((ImageButton)child).setColorFilter(color);
            }
        }
    }

    private String pinColor() {

        // "clear" and an empty bar color both become "white"; any other value is used as given.
        // Example: "red" stays "red".
        if (!screenData.barColor.isEmpty()) {

            return screenData.barColor.equals("clear") ? "white" : screenData.barColor;
        } else {

            return "white";
        }
    }

    /**
     * Cross-fades from the instructions to the circles over 250 ms. The animator runs 1 to 0, so
     * at fraction 0.25 the circles have alpha 0.25 and the instructions 0.75.
     */
    private void showPinIcons() {

        // Made visible first so the fade-in can be seen.
        pinInputIcons.setVisibility(View.VISIBLE);

        if (pinCirclesAnim != null && pinCirclesAnim.isRunning()) {

            pinCirclesAnim.cancel();
        }

        // Holder array so the anonymous listener can record a cancel; Android's cancel also calls
        // onAnimationEnd, and the flag skips the end work then.
        final boolean[] cancelled = {false};
        // Replaces the shared animator, so a later hide can cancel this show.
        pinCirclesAnim = ValueAnimator.ofFloat(1, 0);
        pinCirclesAnim.setDuration(250);
        pinCirclesAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // The fraction runs 0 to 1 while the value runs 1 to 0, so the two views move in
                // opposite directions.
                pinInputIcons.setAlpha(animation.getAnimatedFraction());

                if (pinInstructionsField != null && pinInstructionsField.view != null) {

                    // The instructions fade out by the animated value.
                    pinInstructionsField.view.setAlpha((float) animation.getAnimatedValue());
                }
            }
        });

        // The listener is added after start; its end handler still runs, because the animation
        // ends on a later frame.
        pinCirclesAnim.start();
        pinCirclesAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // Skips the final state when a newer fade took over, so its end state is not
                // overwritten.
                if (cancelled[0]) return;

                if (pinInstructionsField != null && pinInstructionsField.view != null) {

                    pinInstructionsField.view.setVisibility(View.INVISIBLE);
                }

                pinInputIcons.setAlpha(1.0f);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

                cancelled[0] = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Reverse cross-fade: the instructions are made visible first, fade in by fraction while the
     * circles fade out by value, and the circles are hidden at the end unless cancelled.
     */
    private void hidePinIcons() {

        // Visible before the fade starts, so the fade-in can be seen.
        if (pinInstructionsField != null && pinInstructionsField.view != null) {

            pinInstructionsField.view.setVisibility(View.VISIBLE);
        }

        if (pinCirclesAnim != null && pinCirclesAnim.isRunning()) {

            pinCirclesAnim.cancel();
        }

        final boolean[] cancelled = {false};
        // Same 1 to 0 animator as showPinIcons, with the roles of fraction and value swapped
        // between the two views.
        pinCirclesAnim = ValueAnimator.ofFloat(1, 0);
        pinCirclesAnim.setDuration(250);
        pinCirclesAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                if (pinInstructionsField != null && pinInstructionsField.view != null) {

                    pinInstructionsField.view.setAlpha(animation.getAnimatedFraction());
                }

                pinInputIcons.setAlpha((float) animation.getAnimatedValue());
            }
        });

        pinCirclesAnim.start();
        pinCirclesAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // A cancelled hide leaves visibility to the animation that replaced it.
                if (cancelled[0]) return;

                pinInputIcons.setVisibility(View.INVISIBLE);

                if (pinInstructionsField != null && pinInstructionsField.view != null) {

                    pinInstructionsField.view.setAlpha(1.0f);
                    pinInstructionsField.view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

                cancelled[0] = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Fades the header alpha from one value to another over 250 ms and returns the started
     * animator, so callers can add an end listener. Callers use it as fade out, change text, fade
     * in.
     */
    private ValueAnimator doHeaderAnim(float from, float to) {

        // Example: doHeaderAnim(1, 0) takes the header from fully shown to hidden, and
        // doHeaderAnim(0, 1) brings it back.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(250);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                if (header != null) {

                    header.setAlpha((float)(animation.getAnimatedValue()));
                }
            }
        });

        valueAnimator.start();

        return valueAnimator;
    }

    /**
     * Counts a miss in one of three ways, blocks the pad, shakes and clears the entry, then either
     * logs out at zero remaining or restores the prompt.
     */
    private void requestUserToTryAgain() {

        int attemptsLeft;

        // Settings modes count in memory: the fourth miss gives 10 - 4 = 6 left.
        if (isFromPinSettings()){

            pinAttempts++;
            // Decreases by one per miss, starting from maximumAttempts.
            attemptsLeft = (maximumAttempts - pinAttempts);
        } else if (setupScreen()) {

            // Confirmation did not match while setting up a new PIN
            attemptsLeft = 1;
        } else{

            // The sign-in branch updates the saved counter, so misses add up across screens and
            // launches until a correct PIN or a logout resets it.
            ApiInstance.data.currentUser();
            ApiInstance.currentUser.wrongPinAttempts += 1;
            ApiInstance.data.saveUser(ApiInstance.currentUser);
            attemptsLeft = (maximumAttempts - ApiInstance.currentUser.wrongPinAttempts);
        }

        // Blocked before the shake; each later branch unblocks when it is done.
        blockPinPad = true;

        shakePinIcons();

        // Both buffers and all circles are cleared, so the next digit starts a fresh PIN,
        // including during setup.
        pinNumber.setLength(0);
        pinConfirmationNumber.setLength(0);
        pinInputIcons.clearCircles();

        // Only an exact zero triggers logout; first-time setup always has 1 left, so it never logs
        // out.
        if (attemptsLeft == 0) {

            // The alert is shown before the logout and is closed by its own Okay button.
            showLoggedOutAlert();
            ApiInstance.data.currentUser();

            User currentUser = ApiInstance.currentUser;

            if (currentUser != null) {

                // The saved counter goes back to 0 before logout, so the next user session starts
                // with ten attempts.
                currentUser.wrongPinAttempts = 0;
                ApiInstance.data.saveUser(ApiInstance.currentUser);
            }

            // false skips the confirmation popup and logs out at once.
            logOutPressed(false);
        } else {

            // Setup and new-PIN flows go back to the start: the circles fade out and the header
            // fades to the retry text. Sign-in and verify just unblock.
            if (setupScreen() || isSettingNew) {

                hidePinIcons();

                doHeaderAnim(1, 0).addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The retry text is announced only when the header exists.
                        if (header != null) {

                            header.setText(tryAgainMessage);
                            pinInputIcons.announceForAccessibility(tryAgainMessage);
                        }

                        pinInputIcons.clearCircles();

                        if (pinInstructionsField != null && pinInstructionsField.view != null) {

                            if (pinInstructionsField.view instanceof FormTextLabelTextView) {

                                // A non-zero current height is pinned before the longer retry
                                // description is set, so the text swap does not change the view's
                                // height.
                                if (pinInstructionsField.view.getHeight() != 0) {

                                    // The height is set on the layout params directly, without a
                                    // setLayoutParams call.
                                    pinInstructionsField.view.getLayoutParams().height = pinInstructionsField.view.getHeight();
                                }

                                ((FormTextLabelTextView)(pinInstructionsField.view)).setText(tryAgainDescription);
                            }
                        }

                        doHeaderAnim(0, 1);
                        blockPinPad = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            } else {

                // The shake and clear already ran; unblocking lets the user retype at once.
                blockPinPad = false;
            }
        }
    }

    /**
     * Shows a one-button alert; Okay only closes it, since logout is done by the caller.
     */
    public void showLoggedOutAlert() {

        ArrayList<Field> defaultButton = new ArrayList<>();
        Field okButton = new Field();

        okButton.title = "Okay";
        // The button color follows the top controller's bar color, with empty or "white" replaced
        // by "lightBlue".
        okButton.color = navigationController.getTopController().screenData.barColor;

        // An empty string or "white" is changed; every other value is kept.
        if (okButton.color.isEmpty() || okButton.color.equals("white")) {

            okButton.color = "lightBlue";
        }

        okButton.image = "icn-ok";
        okButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {

                mainAct.dismissAlertView(true);
            }
        };

        defaultButton.add(okButton);
        mainAct.showAlertView("Too many tries", null, "You've been logged out for security reasons", null, defaultButton, false, null);
    }

    private void shakePinIcons() {
        // Shakes the circles and announces the miss for accessibility users on every wrong entry.
        Animation shake = AnimationUtils.loadAnimation(mainAct, R.anim.gardafen_shake);
        pinInputIcons.startAnimation(shake);

        pinInputIcons.announceForAccessibility("PIN Incorrect. Please try again.");
    }

    /**
     * Saves the matched PIN to the current user and continues after migrateToDbAsync completes.
     * Without a current user nothing is saved and no flow continues.
     */
    private void savePinNumber() {

        ApiInstance.data.currentUser();

        User currentUser = ApiInstance.currentUser;

        if (currentUser != null) {

            // The first buffer is saved; by now it equals the confirmation.
            currentUser.pin = pinNumber.toString();
            ApiInstance.data.saveUser(ApiInstance.currentUser);
            
            // The next step waits for migration to finish, and its callback posts the work to the
            // main activity's handler before touching views.
            ApiInstance.dataManager.migrateToDbAsync(new DataManager.OnCompleteListener() {
                @Override
                public void complete() {
                    // Posting runs the branch on the handler's thread, whichever thread calls
                    // complete.
                    mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // New-PIN mode ends with the delegate's validated callback. First-time
                            // setup goes on to the fingerprint offer on API 23 and above, and to
                            // the next screen below that.
                            if (isSettingNew) {
                                dissmissPinScreenSuccessfully();
                            } else {
                                // The fingerprint offer needs API 23, where the fingerprint and
                                // key store classes used here exist.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    askToActivateFingerprintSI();
                                } else {
                                    screenActionRequested();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onSizeChanged(int contentWidth, int contentHeight) {

        // Chooses one of two size classes from the content size in dp, sizes the numpad, and
        // centers or scrolls the whole stack.
        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)(pinNumpad.getLayoutParams());
        final float pinIndicatorFontSize;
        final int numpadVerticalSpacing, numpadHorizontalSpacing, numpadButtonDimension;
        // XL needs both height over 670 dp and width over 420 dp. Example: 1080x1920 px at density
        // 2.625 is about 411x731 dp, so the width fails and the normal class applies.
        if ((((float)contentHeight) / ApiInstance.density) > 670 && (((float)contentWidth) / ApiInstance.density) > 420) {

            pinIndicatorFontSize = 20;
            if (pinInstructionsField != null && pinInstructionsField.view != null) ((ViewGroup.MarginLayoutParams)pinInstructionsField.view.getLayoutParams()).topMargin = Math.round(pinIndicatorFontSize * ApiInstance.density);
            marginLayoutParams.bottomMargin = Math.round(0 * ApiInstance.density);
            numpadButtonDimension = Math.round(85 * ApiInstance.density);
            buttonTextSize = 47.5f;
            numpadVerticalSpacing = Math.round(24 * ApiInstance.density);
            numpadHorizontalSpacing = Math.round(37 * ApiInstance.density);
            backButton.setImageResource(R.drawable.icn_pin_back_blue_xl);
            fingerprintButton.setImageResource(R.drawable.icn_touchid_xl);
            pinInputIcons.setSizeXL();
        }
        else {

            pinIndicatorFontSize = 20;
            if (pinInstructionsField != null && pinInstructionsField.view != null) ((ViewGroup.MarginLayoutParams)pinInstructionsField.view.getLayoutParams()).topMargin = Math.round(pinIndicatorFontSize * ApiInstance.density);
            marginLayoutParams.bottomMargin = Math.round(8 * ApiInstance.density);
            // Normal class: button size is the content height in dp divided by 8.85. Example: 600
            // dp gives 67.8 dp.
            float buttonSize = ((float)contentHeight) / 8.85f / ApiInstance.density;
            // Clamped to 45..72 dp: 731 dp tall gives 82.6, which becomes 72.
            buttonSize = buttonSize > 72 ? 72 : buttonSize;
            buttonSize = buttonSize < 45 ? 45 : buttonSize;
            numpadButtonDimension = Math.round(buttonSize * ApiInstance.density);
            // Text and gaps scale with the button. For 67.8 dp: text 36.65, vertical gap 15.95 dp,
            // horizontal gap 24.65 dp.
            buttonTextSize = buttonSize / 1.85f;
            numpadVerticalSpacing = Math.round(ApiInstance.density * (buttonSize / 4.25f));
            numpadHorizontalSpacing = Math.round(ApiInstance.density * (buttonSize / 2.75f));
            backButton.setImageResource(R.drawable.icn_pin_back_blue);
            fingerprintButton.setImageResource(R.drawable.icn_touchid);
            pinInputIcons.setSizeNormal();
        }

        // Sum of the heights of every stacked part, used to center the content or scroll it.
        int computedHeight = 0;

        if (logoField != null && logoField.view != null) {
            computedHeight += Misc.getVerticalSpaceForView(logoField.view);
        }
        if (headerField != null && headerField.view != null) {
            computedHeight += Misc.getVerticalSpaceForView(headerField.view);
        }
        if (pinInstructionsField != null && pinInstructionsField.view != null) {
            
            // 12 dp separates the instructions/circles slot from the numpad.
            int verticalSpacing = Math.round(12 * ApiInstance.density);
            computedHeight += Misc.getVerticalSpaceForView(pinInstructionsField.view);
            ViewGroup.MarginLayoutParams instructionsMarLayoutParams = (ViewGroup.MarginLayoutParams) pinInputIcons.getLayoutParams();
            // A negative top margin equal to the circles' measured height pulls them up over the
            // instructions, so both share one slot for the cross-fades.
            instructionsMarLayoutParams.topMargin = -pinInputIcons.getMeasuredHeight();
            instructionsMarLayoutParams.bottomMargin = verticalSpacing;
            computedHeight += verticalSpacing;
        }

        // Numpad height is four rows of buttons plus three gaps plus its margins. Example for 67.8
        // dp keys: 271.2 + 47.85 = 319.05 dp before margins.
        computedHeight += numpadButtonDimension * 4 + numpadVerticalSpacing * 3 + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;

        // The label is checked for null but its view is passed to getVerticalSpaceForView as is.
        if (logoutLabelField != null) {
            computedHeight += Misc.getVerticalSpaceForView(logoutLabelField.view);
        }
        if (logoutButton != null && logoutButton.view != null) {
            computedHeight += Misc.getVerticalSpaceForView(logoutButton.view);
        }

        // Footer padding is counted because the footer shares the same content height.
        computedHeight += (footerItemsContainer.getPaddingTop() + footerItemsContainer.getPaddingBottom());

        if (skipLink != null && skipLink.view != null) {
            computedHeight += Misc.getVerticalSpaceForView(skipLink.view);
        }

        TableLayout.LayoutParams row1LayoutParams;
        ViewGroup.MarginLayoutParams rowLineParams;

        // Each row after the first gets the vertical gap as top margin; every cell except the last
        // gets the horizontal gap; every cell is made square at the computed size.
        for (int j = 0; j < pinNumpad.getChildCount(); j++) {

            TableRow row = (TableRow)pinNumpad.getChildAt(j);

            // Row 0 gets no top margin, so there are three gaps for four rows.
            if (j != 0) {

                row1LayoutParams = (TableLayout.LayoutParams)(row.getLayoutParams());
                row1LayoutParams.topMargin = numpadVerticalSpacing;
            }

            for (int i = 0; i < row.getChildCount(); i++) {

                View v = row.getChildAt(i);
                rowLineParams = ((ViewGroup.MarginLayoutParams)(v.getLayoutParams()));

                // The last cell in a row gets no right margin, so gaps fall only between keys.
                if (i < row.getChildCount() - 1){
                    rowLineParams.rightMargin = numpadHorizontalSpacing;
                }

                rowLineParams.width = numpadButtonDimension;
                rowLineParams.height = numpadButtonDimension;

                // Text sizes are set again here because buttonTextSize just changed.
                if (v instanceof Button) setPinButtonTextSize(((Button)v));
            }
        }

        // Holder array so the posted runnable can read the final value.
        final int[] topSpacing = {0};

        // When the stack fits, half the spare space becomes top padding: content 700 px and stack
        // 600 px gives 50 px.
        if (contentHeight > computedHeight) {

            // Rounds half of the spare space to whole pixels.
            topSpacing[0] = Math.round((contentHeight - computedHeight) / 2.0f);
        }
        else {

            // When the stack is taller, the scroll view moves to the bottom minus 7.5 dp, which
            // keeps the numpad in view.
            rootScrollView.scrollTo(0, computedHeight - contentHeight - Math.round(7.5f * ApiInstance.density));
        }

        // Layout params and padding are applied in a posted runnable, after this callback returns.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                PinScreenViewController.this.pinNumpad.setLayoutParams(marginLayoutParams);
                PinScreenViewController.this.screenItemsContainer.setPadding(0, topSpacing[0], 0, 0);
            }
        });
    }

    @SuppressLint("NewApi")
    private void askToActivateFingerprintSI() {

        // Asks the platform KeyguardManager for the lock screen state.
        KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);

        // The offer appears only when the device can use fingerprint sign in and has a secure lock
        // screen; otherwise the flow moves on at once.
        if (Misc.canUseFingerprintSI(activity) && keyguardManager.isKeyguardSecure()) {

            showEnableFingerPrintDialog();
        } else {

            screenActionRequested();
        }
    }

    private void showEnableFingerPrintDialog() {

        // Non-cancelable dialog. Both answers close it and continue the flow, and only "yes" turns
        // on and saves fingerprint sign in.
        final Dialog dialog = new Dialog(activity, R.style.dialog);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.gardafen_dialog_fingerprintsi);
        dialog.show();

        TextView yesButton = (TextView)dialog.findViewById(R.id.gardafen_dialog_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // A missing user only skips saving the setting; the flow still continues.
                User currentUser = ApiInstance.data.currentUser();

                if (currentUser != null) {

                    currentUser.setFingerprintSI(true);
                    currentUser.save();
                }

                screenActionRequested();
            }
        });

        // "no" leaves the user's fingerprint setting unchanged.
        TextView noButton = (TextView)dialog.findViewById(R.id.gardafen_dialog_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                screenActionRequested();
            }
        });
    }

    @Override
    public void onActivityPaused() {

        // Pausing closes any prompt and stops the sensor listener, so no scan waits while the
        // activity is in the background.
        dismissFingerprintPrompt();
    }

    public void dismissFingerprintPrompt() {

        // The listener is stopped and the dialog closed even when paused; only the placeholder
        // restore below needs a resumed activity.
        if (mFingerprintUiHelper != null) mFingerprintUiHelper.stopListening();
        if (fingerprintDialog != null) fingerprintDialog.dismiss();

        // Leaves the main activity's views alone when it is not resumed.
        if (!MainActivity.isMainActResumed) return;

        mainAct.pinPromptShowing = true;
        mainAct.pinScreenPlaceholder.setVisibility(View.VISIBLE);
        mainAct.pinScreenPlaceholder.setAlpha(1.0f);
        mainAct.pinScreenPlaceholder.bringToFront();
        ApiInstance.userInteractionEnabled = true;
    }

    @Override
    public void onStartPushTransition() {

        // Settings flows never show the fingerprint key: on push it is swapped for the placeholder
        // at index 0 of its row.
        if (isFromPinSettings()) {

            ViewGroup containerGroup = (ViewGroup)fingerprintButton.getParent();

            if (containerGroup != null) {

                // getParent is null when setupPinNumbers already removed the button, and then
                // nothing is swapped.
                containerGroup.removeView(fingerprintButton);
                containerGroup.addView(fingerPrintButtonPlaceholder, 0);
            }
        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated.
     * @param keyName the name of the key to be created
     * @param invalidatedByBiometricEnrollment if {@code false} is passed, the created key will not
     *                                         be invalidated even if a new fingerprint is enrolled.
     *                                         Only applied on API level 24 and above.
     */
    @TargetApi(23)
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // load(null) is needed before the generator can store a key; mKeyStore and
            // mKeyGenerator must already be set by promptFingerprint.
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constraints (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            // Require the user to authenticate to authorize every use
                            // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // setInvalidatedByBiometricEnrollment is only available on API level 24 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 23 the setting is skipped, leaving the platform default for enrollment
                // changes.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // Generating under keyName puts the key into the key store, where promptFingerprint
            // finds it by alias.
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }
    //endregion

    //region Event Handlers
    private void logOutPressed(boolean showPopup) {

        // Without a popup the modal is hidden and the user logged out at once. With a popup, a
        // PinScreenActions delegate is needed, or the press does nothing.
        if (!showPopup) {

            mainAct.navigationController.hideModalScreen();
            mainAct.logOutUser(false);
        } else {

            Object delegate = screenData.delegate;
    
            // The alert text stays null for a user without a PIN.
            if (delegate != null && delegate instanceof PinScreenActions) {

                String text = null;
                User currentUser = ApiInstance.data.currentUser();

                // The warning mentions resetting the PIN only for a user with one, and adds the
                // fingerprint part only when fingerprint sign in is on.
                if (currentUser != null && currentUser.pin != null) {
                    text = "Due to security reasons, signing out will reset your PIN";

                    // Example: a user with a PIN and fingerprint on sees "signing out will reset
                    // your PIN and deactivate fingerprint sign in".
                    if (currentUser.getFingerprintSI()) {
                        text += " and deactivate fingerprint sign in";
                    }
                }

                ArrayList<Field> defaultButton = new ArrayList<>();
                Field okButton = new Field();

                okButton.title = "Sign Out";
                // Same color rule as showLoggedOutAlert: an empty or white bar color becomes
                // lightBlue.
                okButton.color = navigationController.getTopController().screenData.barColor;

                if (okButton.color.isEmpty() || okButton.color.equals("white")) {
                    okButton.color = "lightBlue";
                }

                okButton.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {

                        // The alert is closed before the delegate runs the logout.
                        mainAct.dismissAlertView(true);
                        ((PinScreenActions)(screenData.delegate)).pinScreenLogOutUser();
                    }
                };

                defaultButton.add(okButton);

                // The cancel button uses the platform's localized "Cancel" string and only closes
                // the alert.
                mainAct.showAlertView("Are you sure", null, text, mainAct.getResources().getString(android.R.string.cancel), defaultButton, false, null);
            }
        }
    }

    /**
     * Reached from verify mode in bypassPin and from new-PIN mode after saving. The delegate hears
     * of success before the modal is hidden.
     */
    private void dissmissPinScreenSuccessfully() {

        Object delegate = screenData.delegate;

        if (delegate != null && delegate instanceof PinScreenActions) {

            ((PinScreenActions)delegate).pinScreenValidatedUser();
        }

        // The modal is hidden even without a PinScreenActions delegate.
        mainAct.navigationController.hideModalScreen();
    }

    @Override
    public void onStartPopTransition() {

        // Popping the screen counts as a user cancel, the same as closeButtonPressed.
        Object delegate = screenData.delegate;

        if (delegate != null && delegate instanceof PinScreenActions) {

            ((PinScreenActions)delegate).pinScreenCanceledByUser();
        }
    }

    //endregion

    //region Listeners

    private View.OnClickListener pinButtonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // One listener serves the ten digit keys, delete and fingerprint, and all of them are
            // ignored while blocked.
            if (blockPinPad) return;

            // The delete key's behavior depends on which buffer is being filled.
            if (view.getId() == R.id.pin_numpad_back) {
                // While the first PIN has fewer than four digits, delete removes its last digit
                // and circle, and the circles hide once it is empty.
                if (pinNumber.length() < 4) {//Is Setting Pin
                    if (pinNumber.length() > 0) {

                        int index = pinNumber.length() - 1;
                        pinNumber.deleteCharAt(index);
                        pinInputIcons.clearCircle(index);
                    }

                    // Also true when delete is pressed with nothing entered, which fades the
                    // circles out again.
                    if (pinNumber.length() == 0) {
                        hidePinIcons();
                    }
                } else if (pinConfirmationNumber.length() < 4) { //Is Confirming Pin
                    // Deletes within the confirmation; when the confirmation is empty, delete
                    // steps back to the first PIN instead.
                    if (pinConfirmationNumber.length() > 0) {
                        
                        int index = pinConfirmationNumber.length() - 1;
                        pinConfirmationNumber.deleteCharAt(index);
                        pinInputIcons.clearCircle(index);
                    } else if (pinConfirmationNumber.length() == 0) {
                        // Stepping back is blocked until the header fade finishes and the first
                        // PIN's last digit is removed.
                        blockPinPad = true;

                        doHeaderAnim(1, 0).addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                if (header != null) {
                                    header.setText(isSettingNew ? newPinMessage : originalHeaderMessage);
                                }
                                
                                // Example: after 1234 with an empty confirmation, delete makes
                                // pinNumber 123, so the next digit goes back into pinNumber.
                                int index = pinNumber.length() - 1;
                                pinNumber.deleteCharAt(index);
                                pinInputIcons.clearCircle(index);

                                doHeaderAnim(0, 1);
                                blockPinPad = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                }

                // The count is read before the stepping-back deletion, which runs after the fade.
                if (getPinNumberLength() < 4) {

                    view.announceForAccessibility("Deleted. " + getPinNumberLength() + " of 4 values entered");
                } else{

                    view.announceForAccessibility("Deleted. " + getPinConfirmationNumberLength() + " of 4 values entered");
                }

            }
            else if (view.getId() == R.id.pin_numpad_fingerprint) {
                // The fingerprint key only asks the main activity to switch the prompt; the scan
                // flow is started there.
                mainAct.switchPinPromptToFingerprint();
            }
            else {
                // The digit is the button's label, so the stored PIN is the labels in tap order.
                String clickedDigit = ((Button)view).getText().toString();
                if (pinNumber.length() < 4) {//Is Setting Pin
                    // The index to fill is the count before appending: the first digit fills
                    // circle 0, the fourth fills circle 3.
                    pinInputIcons.fillInCirclesFromBegining(pinNumber.length());
                    pinNumber.append(clickedDigit);

                    // The first digit shows the circles; later digits find them visible already.
                    if (pinInputIcons.getVisibility() != View.VISIBLE) {
                        showPinIcons();
                    }

                    if (pinNumber.length() == 4) {
                        // Setup and new-PIN modes move to confirmation. The header height is
                        // pinned to its measured height so the confirm text does not resize it,
                        // and focus is sent for screen readers.
                        if (setupScreen() || isSettingNew) {
                            blockPinPad = true;

                            doHeaderAnim(1, 0).addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    pinInputIcons.clearCircles();

                                    if (header != null) {

                                        // The measured height is stored in the layout params,
                                        // before the text changes.
                                        header.getLayoutParams().height = header.getMeasuredHeight();
                                        header.setText(confirmMessage);
                                        header.setContentDescription(confirmMessage);
                                        headerField.accessibilityLabel = confirmMessage;
                                        header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                    }

                                    doHeaderAnim(0, 1);
                                    blockPinPad = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        } else {
                            // Sign-in, verify and change modes block the pad and check after
                            // ACTION_DELAY (225 ms), once the fourth circle is filled.
                            blockPinPad = true;

                            // Runs on the main activity's handler, which checkPinNumber needs for
                            // its view updates.
                            mainAct.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    checkPinNumber();
                                }
                            }, ACTION_DELAY);
                        }
                    }

                } else if (pinConfirmationNumber.length() < 4) {//Is Confirming Pin

                    pinInputIcons.fillInCirclesFromBegining(pinConfirmationNumber.length());
                    pinConfirmationNumber.append(clickedDigit);

                    if (pinConfirmationNumber.length() == 4) {

                        // Exact string match with the first entry saves the PIN; any mismatch goes
                        // to retry, which clears both buffers.
                        if (pinConfirmationNumber.toString().equals(pinNumber.toString())) {
                            savePinNumber();
                        } else {

                            requestUserToTryAgain();

                        }
                    }
                }
            }
        }
    };

    @Override
    public void screenActionRequested() {

        // Every forward step goes through here and waits ACTION_DELAY (225 ms) before calling the
        // base method, including the fingerprint and dialog paths.
        mainAct.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PinScreenViewController.super.screenActionRequested();
            }
        }, ACTION_DELAY);
    }
    
    //endregion

    //region Overrides
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        // Text sizes are set again after a configuration change, because setPinButtonTextSize
        // reads ApiInstance.scaledDensity each time it runs.
        for (int j = 0; j < pinNumpad.getChildCount(); j++) {
            TableRow row = (TableRow)pinNumpad.getChildAt(j);

            for (int i = 0; i < row.getChildCount(); i++) {
                View v = row.getChildAt(i);

                if (v instanceof Button) setPinButtonTextSize(((Button)v));
            }
        }
    }
    //endregion

    public int getPinNumberLength() {

        // Both lengths feed the spoken "N of 4 values entered" messages for the delete key.
        return pinNumber.length();
    }

    public int getPinConfirmationNumberLength() {

        return pinConfirmationNumber.length();
    }
}
