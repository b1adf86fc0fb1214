package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.sdk.controllers.ConsultationSuccessViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.PaymentScreenViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.Test;

import java.util.List;

/** A visit with a cost is paid through PayPal; PayPal's return to the success path finishes the request. */
public class PaymentJobTest extends JobTestBase {

    private MainActivity activity;

    /** A member asks for a visit that costs 49.00 and taps Pay with PayPal; returns the PayPal page's web view. */
    private WebView openPaypal() {
        login("token-ada", "Ada", "Lovelace");
        backend.visitCost = "49.00";
        activity = opened(gardafen::requestConsult);
        BaseViewController request = activity.navigationController.getTopController();
        ((FormTextFieldContainer) request.fields.get("reason")).editTextView.setText("Rash");
        request.fields.get("scheduleButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof PaymentScreenViewController);
        // paypal/payments gives the PayPal page, shown in the web view modal
        activity.navigationController.getTopController().fields.get("paypalButton").performClick();
        idleUntil(() -> activity.findViewById(R.id.modal_webview) != null
                && shadowOf((WebView) activity.findViewById(R.id.modal_webview)).getLastLoadedUrl() != null);
        return activity.findViewById(R.id.modal_webview);
    }

    private static String token(WebView page) {
        return Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("token");
    }

    @Test
    public void memberPaysForAVisitWithPaypal() {
        WebView page = openPaypal();
        String token = token(page);
        assertEquals("Created", backend.payment(token).status);

        // PayPal sends the payer back to the success path: the SDK confirms it and runs the button's action
        String back = backend.baseUrl() + "/paypal/payments/success?token=" + token + "&PayerID=PAYER42";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back));
        idleUntil(() -> activity.navigationController.getTopController() instanceof ConsultationSuccessViewController);
        List<Consult> visits = backend.consults(backend.member("token-ada"));
        assertEquals(1, visits.size());
        assertEquals("Paid", visits.get(0).payment.status);
        assertEquals("PAYER42", visits.get(0).payment.payerId);
        assertEquals("49.00", visits.get(0).payment.amount);
    }

    @Test
    public void cancellingOnPaypalLeavesTheVisitUnrequested() {
        String token = token(openPaypal());

        // the modal's Cancel button: paypal/payments/cancel, and no visit is made
        activity.findViewById(R.id.modal_webview_cancel_button).performClick();
        idleUntil(() -> backend.payment(token).status.equals("Cancelled"));
        assertEquals("Cancelled", backend.payment(token).status);
        assertTrue(activity.navigationController.getTopController() instanceof PaymentScreenViewController);
        assertEquals(0, backend.consults(backend.member("token-ada")).size());
    }
}
