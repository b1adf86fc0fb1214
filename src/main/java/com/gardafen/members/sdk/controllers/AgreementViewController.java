package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ObservableWebView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.HashMap;

/**
 * The view controller to which a user is presented when he is required to review some legal
 * agreement.
 */
public final class AgreementViewController extends BaseViewController
{
    /**
     * The {@code WebView} that renders the agreement content.
     */
    private ObservableWebView webView;

    /**
     * The text view in which the title of the agreement is displayed (to be set by the agreement
     * data dictionary).
     */
    private TextView webViewTitle;

    /**
     * A reference to the button by which the user accepts/agrees to the agreement.
     */
    TDTextView acceptButton;

    /**
     * A reference to the button by which the user declines/does not agree to the agreement.
     */
    View cancelButton;

    /**
     * The raw data from which the agreement is set up and rendered.
     */
    public HashMap agreementData;

    /**
     * The name of the agreement field.
     */
    public String agreementField;

    /**
     * The view controller that presented this one (if any).
     */
    public BaseViewController presentingVC;

    /**
     * The message to be displayed to the user to make it clear that it is required to read the
     * agreement before they can accept it.
     */
    public String readRequiredHelpText;

    /**
     * The {@code View} object this view controller manipulates.
     */
    public View inflatedView;

    /**
     * Has the {@code WebView} finished loading?
     */
    private boolean webViewDidLoad;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setupScreenWithData(Screen screen)
    {
        // The base setup runs first; the views are then looked up from inflatedView.
        super.setupScreenWithData(screen);

        if (inflatedView != null)
        {
            this.cancelButton = inflatedView.findViewById(R.id.modal_webview_cancel_button);

            this.acceptButton = (TDTextView) inflatedView.findViewById(R.id.modal_webview_done_button);
            // The accept button starts disabled, and only enableAcceptButton turns it on.
            this.acceptButton.setEnabled(false);

            this.webView = (ObservableWebView) inflatedView.findViewById(R.id.modal_webview);

            this.webViewTitle = (TextView) inflatedView.findViewById(R.id.modal_webview_title);
        }

        // This runs again when loading finishes, through setDidFinishLoading(true).
        useAgreementData();
    }

    /**
     * Used to format the message informing the user that it is necessary for them to read to the
     * bottom of the agreement before the "Accept" button can be pressed.
     *
     * @return message informing the user that it is necessary for them to read to the bottom of the
     *         agreement before the "Accept" button can be pressed
     */
    public String readRequiredHelpText()
    {
        // A null or empty custom message falls back to the default text.
        if (this.readRequiredHelpText != null && !this.readRequiredHelpText.isEmpty())
        {
            return this.readRequiredHelpText;
        }
        else
        {
            return "Please review the agreement completely before accepting";
        }
    }

    /**
     * Set the raw data from which the agreement is set up and rendered.
     *
     * @param agreementData the raw data from which the agreement is set up and rendered
     */
    public void setAgreementData(HashMap agreementData)
    {
        // New data resets the loaded flag, so read-required gating waits for a fresh load. Passing
        // false does not re-run useAgreementData.
        setDidFinishLoading(false);
        if (this.acceptButton != null)
        {
            this.acceptButton.setEnabled(false);
            this.acceptButton.setTextColor(mainAct.getResources().getColor(R.color.gray_80p));  // 80% of gray.
        }
        this.agreementData = agreementData;
    }

    /**
     * Use the {@code agreementData} to fill in view data and set up the accept button.
     */
    @SuppressWarnings("unchecked")
    public void useAgreementData()
    {
        if (agreementData != null)
        {
            if (this.inflatedView != null && this.webView != null)
            {
                // The gray color is reapplied on every call, but the enabled state is left
                // unchanged here.
                acceptButton.setTextColor(mainAct.getResources().getColor(R.color.gray_80p));  // 80% of gray.
                if (isReadRequired())
                {
                    // If reading is required and the page has not loaded yet, nothing happens
                    // here. The button stays disabled until the load completes and this method
                    // runs again.
                    if (isWebViewDidLoad())
                    {
                        mainAct.hideError();
                        View scrollView = (View)this.webView.getParent();
                        // A scroll container taller than the web view means the whole agreement is
                        // already visible, so no scrolling is required.
                        if (scrollView.getHeight() > webView.getHeight())
                        {
                            enableAcceptButton();
                        }
                        else
                        {
                            // Otherwise the button is enabled only once the user scrolls to the
                            // bottom.
                            this.webView.setScrollCallback(new ObservableWebView.ScrollCallback()
                            {
                                @Override
                                public void onBottomReached()
                                {
                                    enableAcceptButton();
                                }
                            });
                        }

                        // The help text is shown in both branches, even when the button was just
                        // enabled.
                        mainAct.showError(readRequiredHelpText());
                    }
                }
                else
                {
                    enableAcceptButton();
                }
            }
            
            String fileUrl = null;
            if (agreementData.containsKey("file_url"))
            {
                fileUrl = (String) agreementData.get("file_url");
            }
            
            // A missing or empty "file_url" shows an error and enables accept, whatever the read
            // requirement.
            if (fileUrl == null || fileUrl.isEmpty())
            {
                mainAct.showError("File not found");
                enableAcceptButton();
            }            
            
            if (agreementData.containsKey("agreement_name"))
            {
                String titleStr = (String) agreementData.get("agreement_name");
                if (titleStr != null && !titleStr.isEmpty() && this.webViewTitle != null)
                {
                    this.webViewTitle.setText(titleStr);
                }   
            }
        }
    }

    /**
     * Does this agreement have to be read before it can be accepted?
     *
     * @return {@code true} if this agreement requires that it is read; else, {@code false}
     */
    @SuppressWarnings("unchecked")
    public boolean isReadRequired()
    {
        if ((this.agreementData != null) && this.agreementData.containsKey("action_code"))
        {
            String action_code = (String) agreementData.get("action_code");

            // The check is a case-sensitive substring match with both words anywhere in the code;
            // for example, "Read_Required" and "RequiredRead" both match.
            if (action_code.contains("Read") && action_code.contains("Required"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Set whether the {@code WebView} has finished loading.
     *
     * @param didFinishLoading whether the {@code WebView} has finished loading
     */
    public void setDidFinishLoading(boolean didFinishLoading)
    {
        this.webViewDidLoad = didFinishLoading;
        // Only a true value re-runs useAgreementData.
        if (this.webViewDidLoad)
        {
            this.useAgreementData();
        }
    }

    /**
     * Return whether the {@code WebView} has finished loading.
     *
     * @return {@code true} if the {@code WebView} has finished loading; else, {@code false}
     */
    public boolean isWebViewDidLoad()
    {
        return webViewDidLoad;
    }

    /**
     * Enable the button by which the user agrees/accepts the agreement
     */
    private void enableAcceptButton()
    {
        acceptButton.setTextColor(mainAct.getResources().getColor(R.color.webview_button_color));
        acceptButton.setEnabled(true);
    }
}
