/*
 * Shows a modal where a photo is previewed and named. It then either hands an already uploaded
 * photo back to its picker, or uploads the photo with a multipart call while a bar inside the
 * submit button shows progress. setupScreenWithData reads the Photo from "photo_data", fills the
 * name field and builds or reuses the progress overlay. handleAction and invokeSelector both lead
 * to addPhotoToConsult, which starts PhotoUploadTask unless the photo already has a uuid. The task
 * turns off global user interaction, uploads on a background thread and widens the overlay as
 * progress arrives. Its result goes to the photo picker handler, to the back navigation or to the
 * calling controller's upload listener, and the button is restored at the end.
 */
package com.gardafen.members.sdk.controllers;

import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.ImageUploadRequestBody;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormImagePreview;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoModalViewController extends BaseViewController {

    /**
     * Receives the response's screen data through onUploadComplete when it implements
     * ImageUploader.OnPhotoUploadCompleteListener.
     */
    public BaseViewController callingController;
    private CallToActionButton submitButton;
    private Photo photo;
    /**
     * When set, the button reads "Save changes" and addPhotoToConsult skips the upload and uses
     * this uuid. It must be set before setupScreenWithData for the label to change.
     */
    public String photoUuid;
    /**
     * Grows from zero width to the button's full width as the upload goes on; found again by its
     * tag if it already exists.
     */
    public View progressOverlay;
    private Field nameField;
    private static final String PHOTO_UPLOAD_ERROR = "Photo Failed to Upload";

    @Override public void setupScreenWithData(Screen screen) {
        // The name field gets its text and color before super.setupScreenWithData; after that call
        // the code reads the created views from each Field.view.
        photo = (Photo) screen.data.get("photo_data");
        nameField = Field.getFieldByName(screen.fields, "photoName");
        if (photo != null && nameField != null) {
            nameField.text = photo.title;
            nameField.color = screen.barColor;
        }
        super.setupScreenWithData(screen);

        Field photoPreviewField = Field.getFieldByName(screen.fields, "photoPreview");
        if (photo != null && photoPreviewField != null) {
            View view = photoPreviewField.view;
            if (view != null && view instanceof FormImagePreview) {
                ((FormImagePreview)view).setPreviewImage(photo.image);
                photoPreviewField.view.setContentDescription("Image Preview");
            }
        }
        Field button = Field.getFieldByName(screen.fields, "addToConsultButton");
        if (button != null) {
            View view = button.view;
            if (view != null && view instanceof CallToActionButton) {
                submitButton = (CallToActionButton) view;
                // If here from edit image
                if (photoUuid != null) {
                    submitButton.setText("Save changes");
                }
                submitButton.setBackgroundColor(barColor);
                // Looking the overlay up by its tag keeps a repeated setup from adding a second
                // one. A new overlay starts at zero width, takes the parent's height and is
                // inserted at index 0, so the button's other children draw over it.
                if (submitButton.getField().view.findViewWithTag("image_upload_progress_indicator") == null) {
                    progressOverlay = new RelativeLayout(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    progressOverlay.setLayoutParams(params);
                    progressOverlay.setTag("image_upload_progress_indicator");
                    progressOverlay.setBackgroundColor(barColor);
                    submitButton.addView(progressOverlay, 0);
                } else {
                    progressOverlay = submitButton.getField().view.findViewWithTag("image_upload_progress_indicator");
                }
            }
        }
        // No Photo file found in screen data? Show an error
        if (photo == null || photo.image == null || photo.image.isEmpty()) {
            activity.getHandler().postDelayed(new Runnable() {
                @Override public void run() {
                    activity.navigationController.hideModalScreen();
                    activity.showError("Photo Download Error");
                }
            }, 500);
        }
    }

    /**
     * Returns null when there is no name field or its view is not a text field container; every
     * caller checks for this.
     */
    private FormTextFieldContainer getNameFieldView() {
        if (nameField != null && nameField.view != null && nameField.view instanceof FormTextFieldContainer) {
            return (FormTextFieldContainer) nameField.view;
        }
        return null;
    }

    @Override public void handleAction(Action action, Field field) {
        // Form upload
        if (action.value.equals("/photo_uploads")) {
            addPhotoToConsult();
        } else {
            super.handleAction(action, field);
        }
    }

    @Override public void invokeSelector(String selector) {
        if(selector.equals("addPhotoToConsult")) {
            addPhotoToConsult();
        } else {
            super.invokeSelector(selector);
        }
    }

    private void addPhotoToConsult() {
        // Edit path: with a uuid already known and a FormPhotoPicker as the action data, there is
        // no upload. The title is updated, the photo is handed back and the modal goes back.
        if (photoUuid != null
                && screenData.data.get("photo_modal_action_data") instanceof FormPhotoPicker) {
            PhotoModalViewControllerAction result = (PhotoModalViewControllerAction) screenData.data.get("photo_modal_action_data");
            photo.uuid = photoUuid;
            if (getNameFieldView() != null)photo.title = getNameFieldView().getFieldValue();
            result.photoModalDidFinishWithImage(photo);
            activity.onBackPressed();
            return;
        }
        // Only the screen named "PhotoModal" adds its field params to urlRequest before uploading;
        // those params go with the multipart call.
        if (screenData.name.equals("PhotoModal")) {
            addParamsToUrlRequest(urlRequest);
        }
        new PhotoUploadTask().execute();
    }

    @Override public void setLastFieldActionGo() {
        if (getNameFieldView() != null && getNameFieldView().editTextView != null)
            getNameFieldView().editTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private class PhotoUploadTask extends AsyncTask<HashMap, Integer, Boolean> {

        /**
         * Filled by doInBackground and read by onPostExecute. first tells whether the call
         * succeeded and second holds the JSON.
         */
        Pair<Boolean, ?> response;
        File file;
        long totalSize;
        /**
         * Starts at -1 so the first reported percentage is always applied.
         */
        int lastUpdate = -1;
        int buttonSize;

        @Override protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (lastUpdate != values[0] && progressOverlay != null) {
                lastUpdate = values[0];
                // With buttonSize 300 and 42 percent the width is 42 × 3.0 = 126; at 100 the full
                // width is used so rounding cannot leave a gap.
                int w = lastUpdate == 100 ? buttonSize : (int)(lastUpdate*(buttonSize/100d));
                progressOverlay.getLayoutParams().width = w;
                progressOverlay.setMinimumWidth(w);
                progressOverlay.invalidate();
            }
        }

        @Override protected void onPreExecute() {
            // User interaction stays disabled for the whole upload and is re-enabled in
            // onPostExecute, or at once when there is no photo to upload.
            ApiInstance.userInteractionEnabled = false;
            super.onPreExecute();
            // Cancels and closes the modal when there is no image path; doInBackground repeats the
            // same check and returns false.
            if (photo == null || photo.image == null || photo.image.isEmpty()) {
                ApiInstance.userInteractionEnabled = true;
                this.cancel(true);
                activity.navigationController.hideModalScreen();
                activity.showError("Photo Upload Error");
                return;
            }
            buttonSize = 0;
            if (submitButton != null) {
                submitButton.setClickable(false);
                // Width measured once at the start. A button not yet laid out gives 0, and the
                // overlay then stays at zero width.
                buttonSize = submitButton.getField().view.getWidth();
                submitButton.getField().view.setBackgroundColor(barColor);
                // Alpha 155 dims the button during the upload; onPostExecute sets it back to 255.
                submitButton.getField().view.getBackground().setAlpha(155);
                submitButton.startActivityIndicatorView();
            }
            if (getNameFieldView() != null) photo.title = getNameFieldView().getFieldValue();

            file = new File(photo.image);
            // The file size is the denominator for every progress percentage.
            totalSize = file.length();
        }

        @Override  protected Boolean doInBackground(HashMap... params) {
            Thread.currentThread().setName("td__PhotoUploadTask");
            if (photo == null || photo.image == null || photo.image.isEmpty()) {
                return false;
            }
            // Upload images to server
            String resource = screenData.action.value;
            // A missing or empty action value falls back to the "photo_uploads" resource.
            if (resource == null || resource.isEmpty()) {
                resource = "photo_uploads";
            }
            response = ApiInstance.gardafenAPI.makeMultiPartApiCall(resource, photo, urlRequest.params, new ImageUploadRequestBody.ProgressListener() {
                @Override public void transferred(long num) {
                    // For example 512000 of 1024000 bytes gives 50.
                    int progress = (int) ((num / (float) totalSize) * 100);
                    publishProgress(progress);
                }
            });
            // True only means the call was made; success is judged later from response.first.
            return true;
        }

        @Override  protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            ApiInstance.userInteractionEnabled = true;
            if (progressOverlay != null) progressOverlay.announceForAccessibility("Upload complete");
            // A FormPhotoPicker handler gets the photo with the uuid from data.uuid. A failed
            // response shows an error and keeps the modal open.
            if (result && screenData.data.get("photo_modal_action_data") instanceof FormPhotoPicker) {
                PhotoModalViewControllerAction resultHandler = (PhotoModalViewControllerAction) screenData.data.get("photo_modal_action_data");
                if (response != null && response.first && response.second != null) {
                    try {
                        photo.uuid = ((JSONObject) response.second).getJSONObject("data").getString("uuid");
                        if (getNameFieldView() != null)photo.title = getNameFieldView().getFieldValue();
                        resultHandler.photoModalDidFinishWithImage(photo);
                    } catch (JSONException e) {
                        Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                        activity.showError(PHOTO_UPLOAD_ERROR);
                    }
                    activity.onBackPressed();
                } else {
                    activity.showError(PHOTO_UPLOAD_ERROR);
                }
            } else if (result) {
                if (response != null && response.first && response.second != null) {
                    // A response with "data" only sets the uuid and title on the photo and goes
                    // back.
                    if (((JSONObject)response.second).has("data")) {
                        // Just return the photo data
                        try {
                            photo.uuid = ((JSONObject) response.second).getJSONObject("data").getString("uuid");
                            if (getNameFieldView() != null)photo.title = getNameFieldView().getFieldValue();
                        } catch (JSONException e) {
                            Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                            activity.showError(PHOTO_UPLOAD_ERROR);
                        }
                        activity.onBackPressed();
                    } else {
                        // Without "data" the response should carry screens[0].data, which is
                        // passed to the calling controller when it is a listener; otherwise the
                        // modal just goes back.
                        JSONObject responseData = null;
                        try {
                            if (callingController instanceof ImageUploader.OnPhotoUploadCompleteListener) {
                                responseData = ((JSONObject) response.second).getJSONArray("screens").getJSONObject(0).getJSONObject("data");
                            }
                        } catch (Exception e) {
                            Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                            activity.showError(PHOTO_UPLOAD_ERROR);
                        }
                        if (responseData != null) {
                            ((ImageUploader.OnPhotoUploadCompleteListener) callingController).onUploadComplete(responseData);
                        } else {
                            activity.onBackPressed();
                        }
                    }
                } else {
                    activity.showError(PHOTO_UPLOAD_ERROR);
                }
            } else {
                activity.showError(PHOTO_UPLOAD_ERROR);
            }
            // Runs on every outcome to restore the button when submitButton was found during
            // setup.
            if (submitButton != null) {
                submitButton.getField().view.setBackgroundColor(barColor);
                submitButton.getField().view.getBackground().setAlpha(255);
                submitButton.setClickable(true);
                submitButton.stopActivityIndicatorView();
            }
        }
    }
}
