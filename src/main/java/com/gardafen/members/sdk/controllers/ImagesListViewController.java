/*
 * Lists uploaded images and lets the user add one. setDataRows turns each JSON object in
 * recentDataArray into a display row showing its description and creation time, getListData reads
 * the "images" array out of the screen data, and the footer button opens the camera-or-gallery
 * choice. A picked or captured file is wrapped in a Photo and handed to the PhotoModal screen
 * together with this controller; mCurrentPhotoPath carries the camera file path from takePhoto to
 * the result callback. onUploadComplete goes back, reloads the list with the returned data and
 * scrolls to the top.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Misc;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImagesListViewController extends ListViewController
        implements ImageUploader.OnPhotoUploadCompleteListener {

    /**
     * Path of the camera output file, filled in takePhoto before launch, null if the file could
     * not be created, and cleared after a successful capture.
     */
    private String mCurrentPhotoPath;

    @Override
    public void setDataRows() {
        // With no data the old rows are kept, because the clear below is never reached.
        if (this.recentDataArray == null) {
            return;
        }

        // Rows are rebuilt from scratch on each call, so calling this again does not add duplicate
        // rows.
        this.tableRows.clear();
        for (int i = 0; i < this.recentDataArray.length(); i++) {
            JSONObject obj = this.recentDataArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than producing empty rows.
            if (obj == null) {
                continue;
            }

            String date = Misc.fullDateTimeFormatWithTimeZonePlus(null, obj.optString("created_at"));
            // A formatted value of the form "<date> at <time>" becomes two lines, date then time;
            // a value without " at " is left unchanged.
            date = date.replace(" at ", "\n");

            String desc = obj.optString("description");
            TableRowData data = new TableRowData(desc, date, obj, this);
            data.showCarrot = false;
            data.enabled = false;
            // optInt returns 0 when a key is missing or not numeric, so rows without ids carry 0
            // for each.
            data.memberID = obj.optInt("member_id");
            data.attachmentID = obj.optInt("member_attachment_id");
            this.tableRows.add(data);
        }
    }

    @Override
    public JSONArray getListData() {
        Object screenDataObj = this.screenData.data.get("screen_data");
        // Unless screen_data is a JSONObject the list is null; optJSONArray also gives null when
        // "images" is missing or not an array.
        if (screenDataObj != null && screenDataObj instanceof JSONObject) {
            JSONObject obj = (JSONObject)screenDataObj;
            return obj.optJSONArray("images");
        }

        return null;
    }

    @Override
    public String listTitle(boolean forPicker) {
        // Only the screen named ImagesList shows its own title; any other name falls back to the
        // base title logic.
        if (this.screenData.name.equals("ImagesList")) {
            return this.screenData.title;
        } else {
            return super.listTitle(forPicker);
        }
    }

    @Override
    public String footerAddText() {
        // A footer_text value is used only when it is a String; a missing or non-string value
        // gives "Add Image".
        Object object = Misc.screenDataObject(this.screenData, "footer_text");
        if (object instanceof String) {
            return (String)object;
        }

        return "Add Image";
    }

    @Override
    public void onFooterButtonTapped() {
        // present the add photo options
        ImageUploader.showAddPhotoOptions(activity, new Runnable() {
            @Override
            public void run() {
                takePhoto();
            }
        }, new Runnable() {
            @Override
            public void run() {
                chooseFromGallery();
            }
        });
    }

    private void presentPhotoEditScreen(Photo photo) {
        Screen screenData = ApiInstance.data.getScreenByName("PhotoModal");
        // Without a PhotoModal screen definition the picked photo is dropped and nothing is shown.
        if (screenData == null) {
            return;
        }

        // The photo and this controller are stored in the modal screen's data map so the modal can
        // reach both later.
        screenData.data.put("photo_data", photo);
        screenData.data.put("photo_modal_action_data", this); // pass this object to the modal screen for use later

        PhotoModalViewController photoEdit = new PhotoModalViewController();
        photoEdit.screenData = screenData;
        screenData.barColor = this.screenData.barColor;
        photoEdit.callingController = this;

        // copy params from this Screen to the modal screen
        screenData.params = this.screenData.params;
        // member_id reaches the modal's request only when this screen's request carries one.
        if (this.buildURLRequest().params.containsKey("member_id")) {
            photoEdit.urlRequest.params.put("member_id", this.buildURLRequest().params.get("member_id"));
        }

        // present the photo edit screen modally
        if (this.mainAct.navigationController.presentedViewController != null && this.mainAct.navigationController.presentedViewController.navigationController != null) {
            this.mainAct.navigationController.presentedViewController.navigationController.showModalScreen(photoEdit, null);
        } else {
            this.mainAct.navigationController.showModalScreen(photoEdit, null);
        }
    }

    private void chooseFromGallery() {
        // Raised before leaving the app so the return from the gallery skips the pin prompt; the
        // callback lowers it on any result.
        mainAct.doNotShowPinPrompt = true;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 33331 marks the gallery pick; the callback registered next branches on it.
        mainAct.startActivityForResult(intent, 33331);
        mainAct.setActivityResultCallback(new ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Lowered first, whatever the request code or result, so a cancelled pick still
                // restores the pin prompt.
                mainAct.doNotShowPinPrompt = false;

                if (33331 == requestCode) {
                    // handle image chosen from gallery
                    if (Activity.RESULT_OK == resultCode && data != null) {
                        // A null path, when the returned data cannot be resolved to a file, opens
                        // nothing.
                        String filePath = Misc.getFilePathFromIntentData(activity, data);
                        if (filePath != null) {
                            Photo photo = new Photo(filePath, "", null);
                            presentPhotoEditScreen(photo);
                        }
                    }
                } else if (33332 == requestCode) {
                    // handle taking a picture
                    if (Activity.RESULT_OK == resultCode) {
                        Photo photo = new Photo(mCurrentPhotoPath, "", null);
                        presentPhotoEditScreen(photo);
                        // Cleared so that a later result cannot reuse the same capture file.
                        mCurrentPhotoPath = null;
                    }
                }
            }
        });
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no app able to capture images, nothing happens and the pin flag stays unchanged.
        if (takePictureIntent.resolveActivity(mainAct.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // If the file cannot be created, photoFile stays null and the camera is not
                // launched.
                photoFile = ImageUploader.setUpPhotoFile(mainAct);
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                ex.printStackTrace();
                mCurrentPhotoPath = null;
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".gardafenfilesprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
                // skip the pin prompt when returning from the camera
                mainAct.doNotShowPinPrompt = true;
                // Request code 33332 marks the camera capture; the image lands in the EXTRA_OUTPUT
                // file, which is why the callback reads mCurrentPhotoPath instead of the result
                // data.
                mainAct.startActivityForResult(takePictureIntent, 33332);
                mainAct.setActivityResultCallback(new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        mainAct.doNotShowPinPrompt = false;

                        if (33331 == requestCode) {
                            // handle image chosen from gallery
                            if (Activity.RESULT_OK == resultCode && data != null) {
                                String filePath = Misc.getFilePathFromIntentData(activity, data);
                                if (filePath != null) {
                                    Photo photo = new Photo(filePath, "", null);
                                    presentPhotoEditScreen(photo);
                                }
                            }
                        } else if (33332 == requestCode) {
                            // handle taking a picture
                            if (Activity.RESULT_OK == resultCode) {
                                Photo photo = new Photo(mCurrentPhotoPath, "", null);
                                presentPhotoEditScreen(photo);
                                mCurrentPhotoPath = null;
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onUploadComplete(JSONObject data) {
        // Going back comes first, then the list is reloaded with the upload response and scrolled
        // to the top so the refreshed content is in view.
        activity.onBackPressed();

        // refresh the list with the uploaded data
        super.reloadWithData(data);
        this.rootScrollView.scrollTo(0,0);
    }
}
