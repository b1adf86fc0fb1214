package com.gardafen.members.sdk.controllers.shared;

import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Screen controller that reads the "cost" field and wires the "paypalButton" field to start a
 * PayPal checkout in a web view modal. The returned token is then sent with this screen's
 * requests.
 */
public final class PaymentScreenViewController extends BaseViewController {
	
	private String price = "";
	private View paypalButton;
	private Field paypalButtonField;
	private String paypalToken = "";


	/**
	 * Overrides setupScreen in BaseViewController in order to check
	 * some special fields like cost and paypal buttons.
	 */
	public void setupScreenWithData(Screen screen) {
		super.setupScreenWithData(screen);
		
		// price stays "" unless a "cost" field exists and its value is a String; that value is
		// sent as the payment amount.
		View priceView = fields.get("cost");
		if(priceView != null &&
			priceView instanceof FieldValueHandler) {
			Object value = ((FieldValueHandler)priceView).getFieldValue();
			if(value != null && value instanceof String)
				this.price = (String)value;
		}
		
		this.paypalButton = fields.get("paypalButton");
		if(paypalButton != null &&
			paypalButton instanceof FieldValueHandler) {
			Field buttonField = ((FieldValueHandler)paypalButton).getField();
			this.paypalButtonField = buttonField;
			if(buttonField != null) {
				buttonField.setOnActionListener(new ClickActionListener() {
					
					public void onFieldClicked(Field sender) {
						showPaypal();
					}
				});
			}
		}

		// paypal_token and cc_info.masked_card_number are stripped each time the screen is set up
		// and before every action, so they are never carried over from earlier requests.
		voidPaymentKeys();
	}
	
	
	/**
	 * Looks up the Paypal payment page and shows it in a web view modal, with listeners for a successful
	 * or cancelled payment.
	 */
	public void showPaypal() {
		HashMap<String, Object> paymentParams = new HashMap<String, Object>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		HashMap<String, String> popupEvent = new HashMap<String, String>();
		popupEvent.put("on_start", "tmp");
		popupEvent.put("on_complete", "tmp");
		
		paymentParams.put("amount", price);
		paymentParams.put("digital", "true");
		paymentParams.put("mobile", "true");
		paymentParams.put("recurring", "false");

		paymentParams.put("popup","false");
		paymentParams.put("popup_event",popupEvent);
		
		// member_id is forwarded only when the current request already carries it.
		if(urlRequest.params.containsKey("member_id")) {
			paymentParams.put("member_id", urlRequest.params.get("member_id"));
		}
		if (ApiInstance.currentUser != null) {
			paymentParams.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
		}
		
		params.put("payment", paymentParams);
		params.put("commit", "Pay");
		
		// The lookup runs off the main thread; onPreExecute starts the button's activity indicator
		// first.
		new InitialPaypalLookupTask().execute(params);

	}
	
	
	/**
	 * Overrides handleAction in the base class in order to stop the paypal
	 * button's activity indicator and remove the payment keys from the request.
	 */
	public void handleAction(Action action, Field sender) {
		// Keys are removed before the base class builds the request: the request it starts reads
		// urlRequest.params on its own thread, so removing them afterwards strips the one in flight.
		voidPaymentKeys();
		super.handleAction(action, sender); 
		if(this.paypalButton != null && this.paypalButton instanceof CallToActionButton)
			((CallToActionButton)this.paypalButton).stopActivityIndicatorView();
	}


	@Override
	public URLRequest buildURLRequest() {
		URLRequest req = super.buildURLRequest();
		// Every request built here carries paypal_token, which is "" until a lookup succeeds and
		// again after a cancel.
		if(this.paypalToken != null) {
			req.params.put("paypal_token", this.paypalToken);
		}
		return req;
	}

	
	/*
	 * Light weight class to perform initial API call to retrieve the Paypal Payment url before loading the WebView.
	 */
	protected class InitialPaypalLookupTask extends AsyncTask<HashMap,Void, Pair<Boolean,?>> {
		
		@Override
		protected void onPreExecute() {
			if(paypalButton != null && paypalButton instanceof CallToActionButton)
				((CallToActionButton)paypalButton).startActivityIndicatorView();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Pair<Boolean, ?> doInBackground(HashMap... params) {
			
			Thread.currentThread().setName("td__InitialPaypalLookupTask");
			
			String call = "paypal/payments";
			Pair<Boolean,?> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, call, params[0], false);

			return result;
			
		}
		
		@Override
		protected void onPostExecute(Pair<Boolean,?> result) {
			
			if(paypalButton != null && paypalButton instanceof CallToActionButton)
				((CallToActionButton)paypalButton).stopActivityIndicatorView();
			
			// On a failed lookup the indicator is already stopped, and no web view or message is
			// shown.
			if(!result.first) {
				return;
			}
			
			JSONObject paypalResponse = (JSONObject)result.second;
			String paypalWebViewPath = paypalResponse.optString("request_url");
			// The cancel and success calls read the token from this field, so it must be stored
			// before the modal opens.
			paypalToken = paypalResponse.optString("token");
			
			if(ApiInstance.activityHelper != null){
				ActivityHelper ah = ApiInstance.activityHelper;
				ah.trackScreen("Paypal");
			}
			
			navigationController.showWebViewModal(paypalWebViewPath, new NavigationController.WebViewHandler() {
				
				public void onViewInflated(View root) {
					View cancelButton = root.findViewById(R.id.modal_webview_cancel_button);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							paypalCancelPaymentWithToken();
							navigationController.hideModalScreen();
							paypalToken = "";
						}
					});
				}

				// Only URLs carrying a PayerID query value are intercepted. Those return true, so
				// the web view does not load them even when the path is neither success nor
				// cancel. Other URLs, and any that throw while parsing, load normally.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						URL theURL = new URL(url);
						UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);

						String payerID = sanitizer.getValue("PayerID");
						if (payerID == null) {
							return false;
						}
						// contains() matches the route anywhere in the path, including after a
						// prefix.
						boolean isSuccess = theURL.getPath().contains("paypal/payments/success");
						boolean isCancel = theURL.getPath().contains("paypal/payments/cancel");

						if(isSuccess) {
							paypalSuccessPaymentWithToken(payerID);
						} else if(isCancel) {
							paypalCancelPaymentWithToken();
							navigationController.hideModalScreen();
							paypalToken = "";
						}
						return true;
					} catch(Exception e) {
						Logger.TDLogE(this, " error in webview callback: " + e.getMessage());
					}
					return false;
				}
				
			});
		}
		
	}

	/**
	 * Fire-and-forget GET on its own thread; the result is ignored.
	 */
	private void paypalCancelPaymentWithToken() {
		// read now: the cancel button clears paypalToken right after this call
		final String token = paypalToken;
		new Thread(new Runnable() {

			@SuppressWarnings("unchecked")
			public void run() {
				
		        HashMap<String, Object> postData = new HashMap<String, Object>();
		        postData.put("token", token);
				ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "paypal/payments/cancel", postData, false);
				
			}
			
		}, "td__paypalCancelPaymentWithToken").start();

	}
	
	
	private void paypalSuccessPaymentWithToken(final String payerID) {
		
		new Thread(new Runnable() {
			
			@SuppressWarnings("unchecked")
			public void run() {
				
				HashMap<String, Object> postData = new HashMap<String, Object>();
				postData.put("token", paypalToken);
				postData.put("PayerID", payerID);
				final Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, 
                    "paypal/payments/success", postData, false);
				
				// The API call runs on this worker thread, and the UI work is posted back to the
				// activity's handler.
				activity.getHandler().post(new Runnable() {
					
					public void run() {

						navigationController.hideModalScreen();
						
						if(result.first) {
							// Load the next screen through the paypal button's action
							if(paypalButton != null && paypalButton instanceof CallToActionButton)
								((CallToActionButton)paypalButton).startActivityIndicatorView();
							// Reusing the button's own action loads the next screen as a button
							// tap would; paypalButtonField is set in setup whenever this flow can
							// start.
							handleAction(paypalButtonField.action, paypalButtonField);
						} else {
							activity.showError("Something went wrong with Paypal. Please try again later or select a different payment method.");
						}
					}
					
				});
				
			}
			
		}, "td__paypalSuccessPaymentWithToken").start();
		
	}
	
	/**
	 * Removes the payment keys from the url request params.
	 */
	private void voidPaymentKeys() {
		if(urlRequest.params.containsKey("paypal_token")) {
			urlRequest.params.remove("paypal_token");
		}
		if(urlRequest.params.containsKey("cc_info.masked_card_number")) {
			urlRequest.params.remove("cc_info.masked_card_number");
		}
		
	}


}
