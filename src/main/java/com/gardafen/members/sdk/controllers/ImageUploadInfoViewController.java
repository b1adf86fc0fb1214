/*
 * Drives a screen where the user adds an image: the click action wired up in setupScreenWithData
 * opens a choice between camera and gallery, and either path starts an external activity and
 * registers a result callback on the host activity. That callback wraps the resulting file path in
 * a Photo and opens the PhotoModal screen modally, passing this controller along in the screen
 * data. mCurrentPhotoPath is shared state: takePhoto fills it before the camera launches, and the
 * result callback reads and clears it. When onUploadComplete is called, this screen is left and
 * the ImageUploadComplete screen is pushed.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class ImageUploadInfoViewController extends BaseViewController
        implements ImageUploader.OnPhotoUploadCompleteListener {

    /**
     * Absolute path of the file the camera writes into; it is set before the camera starts, null
     * if the file could not be created, and cleared after a successful capture result.
     */
    private String mCurrentPhotoPath;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        View addImageButton = fields.get("addImageButton");
        // Only a view that is also a FieldValueHandler carries a Field, so a missing or plain view
        // leaves the button without a click action.
        if (addImageButton != null && addImageButton instanceof FieldValueHandler) {
            Field field = ((FieldValueHandler) addImageButton).getField();
            // Assigning the listener replaces whatever click action the field had, so a tap always
            // opens the picker.
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    showPhotoPicker();
                }
            };
        }
    }

    private void showPhotoPicker() {
        // The first runnable is the camera path and the second the gallery path; the order must
        // match the parameters of showAddPhotoOptions.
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

    private void showUploadCompleteScreen() {
        BaseViewController complete = Screen.loadScreenByName(activity, "ImageUploadComplete");
        // When the completion screen cannot be loaded, going back still leaves this screen, so the
        // user is not stuck on a finished upload.
        if (complete == null) {
            // screen is missing, log the error and go back
            Logger.TDLogE(this, "showUploadCompleteScreen error: ImageUploadComplete not found");
            activity.onBackPressed();
            return;
        }

        // Back is pressed before the push, so this screen is left first and the completion screen
        // then comes in through the navigation controller.
        activity.onBackPressed();
        navigationController.pushViewController(complete, true);
    }

    private void presentPhotoEditScreen(Photo photo) {
        // Without a PhotoModal screen definition the method returns and the picked photo is
        // dropped silently.
        Screen screenData = ApiInstance.data.getScreenByName("PhotoModal");
        if (screenData == null) {
            return;
        }

        // The photo and this controller go into the data map of the screen object fetched above,
        // so the modal built from that screen can reach both.
        screenData.data.put("photo_data", photo);
        screenData.data.put("photo_modal_action_data", this); // pass this object to the modal screen for use later

        PhotoModalViewController photoEdit = new PhotoModalViewController();
        photoEdit.screenData = screenData;
        screenData.barColor = this.screenData.barColor;
        photoEdit.callingController = this;

        // copy params from this Screen to the modal screen
        screenData.params = this.screenData.params;
        // member_id is forwarded to the modal's request only when this screen's request has one;
        // otherwise the modal request keeps its own params.
        if (this.buildURLRequest().params.containsKey("member_id")) {
            Logger.TDLogI(this, "adding, member_id to params: " + this.buildURLRequest().params.get("member_id"));
            photoEdit.urlRequest.params.put("member_id", this.buildURLRequest().params.get("member_id"));
        }

        // present the photo edit screen modally
        if (this.mainAct != null) {
            // If a modal is already presented and has its own navigation controller, the photo
            // modal is shown from it so it stacks on top; otherwise the main controller shows it,
            // and with no mainAct nothing is shown.
            if (this.mainAct.navigationController.presentedViewController != null && this.mainAct.navigationController.presentedViewController.navigationController != null) {
                this.mainAct.navigationController.presentedViewController.navigationController.showModalScreen(photoEdit, null);
            } else {
                this.mainAct.navigationController.showModalScreen(photoEdit, null);
            }
        }
    }

    @Override
    public void onUploadComplete(JSONObject data) {
        showUploadCompleteScreen();
    }

    private void chooseFromGallery() {
        if (mainAct != null) {
            // The flag is raised before leaving the app so that returning from the picker skips
            // the pin prompt; the callback lowers it again.
            mainAct.doNotShowPinPrompt = true;
        }

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 33331 marks the gallery pick, and the callback set just after it checks
        // that code to choose the branch.
        activity.startActivityForResult(intent, 33331);
        activity.setActivityResultCallback(new ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // The flag is lowered first on every result, including a cancelled one, so later
                // returns to the app prompt again.
                if (mainAct != null) {
                    mainAct.doNotShowPinPrompt = false;
                }

                if (33331 == requestCode) {
                    // handle image chosen from gallery
                    if (Activity.RESULT_OK == resultCode && data != null) {
                        // A path that cannot be resolved from the returned data yields null, and
                        // then no edit screen opens.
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
                        // Clearing the path after use means a later result cannot reuse an old
                        // capture file.
                        mCurrentPhotoPath = null;
                    }
                }
            }
        });
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no app handles image capture, and then the method does
        // nothing, leaving the pin flag untouched.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // On an IOException both photoFile and the path stay null, which skips the launch
                // below.
                photoFile = ImageUploader.setUpPhotoFile(activity);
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
                if (mainAct != null) {
                    mainAct.doNotShowPinPrompt = true;
                }
                // Request code 33332 marks the camera capture; the camera writes into the file
                // given as EXTRA_OUTPUT, so the result data is not read and the stored path is
                // used instead.
                activity.startActivityForResult(takePictureIntent, 33332);
                activity.setActivityResultCallback(new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (mainAct != null) {
                            mainAct.doNotShowPinPrompt = false;
                        }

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
}
