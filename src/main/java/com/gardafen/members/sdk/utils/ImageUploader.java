/*
 * Builds the photo-source chooser for an ActivityBase and creates the JPEG file that a captured
 * photo is written to. showAddPhotoOptions fills an options dialog with "Take Photo" and "Choose
 * Existing Photo" buttons that run the caller's Runnables. On API 23 and above it shows the dialog
 * only after camera and storage permissions have been checked or requested. While the dialog or a
 * permission request is up, MainActivity's doNotShowPinPrompt flag is held true; cancel and the
 * permission result reset it. setUpPhotoFile relies on getAlbumDir for its target folder.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class ImageUploader {

    public static final int EV_GALLERY_REQUEST = 33331;
    public static final int EV_CAPTURE_REQUEST = 33332;

    public static final String JPEG_FILE_PREFIX = "IMG_";
    public static final String JPEG_FILE_SUFFIX = ".jpg";
    public static final String PHOTO_DATA_KEY = "photo_data";
    public static final String PHOTO_MODAL_ACTION_KEY = "photo_modal_action_data";

    public interface OnPhotoUploadCompleteListener {
        void onUploadComplete(JSONObject response);
    }

    /**
     * The radio buttons are added to the group only on the branch that shows the dialog, so which
     * choices appear depends on the permissions held. Each choice runs its Runnable first and then
     * dismisses the dialog, leaving the PIN flag true across whatever the Runnable starts. The
     * lint suppression covers setButtonTintList, checkSelfPermission and requestPermissions, which
     * are reached only behind the SDK checks below.
     */
    @SuppressLint("NewApi")
    public static void showAddPhotoOptions(final ActivityBase activity, final Runnable takePhoto, final Runnable choosePhoto) {
        // The dialog comes from the activity, and every dismissal below goes back through
        // activity.dismissOptionsDialog rather than through the Dialog object.
        final Dialog dialog =  activity.createOptionsDialog();
        // show custom photo modal
        final boolean isMain = activity instanceof MainActivity;
        if (isMain) {
            ((MainActivity)activity).doNotShowPinPrompt = true;
        }
        RadioGroup radiolist;
        // The title view is hidden, so the dialog shows only the buttons and the cancel control.
        TextView tvBadge = dialog.findViewById(R.id.dialog_title);
        tvBadge.setVisibility(View.GONE);
        TextView cancel = dialog.findViewById(R.id.dialog_cancel);
        // Cancel is the only path here that closes the dialog without running a choice, and it
        // clears the flag that each showing path sets.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uncheck opening PIN prompt due to Main Activity onPause/onResume
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).doNotShowPinPrompt = false;
                }
                activity.dismissOptionsDialog();
            }
        });

        radiolist = dialog.findViewById(R.id.dialog_radio_group);
        final RadioButton buttonTakePhoto = Misc.createRadioButton(activity);
        buttonTakePhoto.setText("Take Photo");
        buttonTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto.run();
                activity.dismissOptionsDialog();
            }
        });
        final RadioButton buttonChooseExisting = Misc.createRadioButton(activity);
        buttonChooseExisting.setText("Choose Existing Photo");
        buttonChooseExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto.run();
                activity.dismissOptionsDialog();
            }
        });

        // HACK for lollipop -> change the radiogroup radiobutton tints
        final int sdk = android.os.Build.VERSION.SDK_INT;
        // setButtonTintList exists from API 21 onwards, which is why the tint is applied only from
        // Lollipop.
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            // ColorStateList takes the first spec that matches, so pressed must come before
            // enabled; a pressed, enabled button then gets the pressed colour. The negated
            // attribute means "not enabled".
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_enabled} // enabled
            };
            int[] colors = new int[] {
                    activity.getResources().getColor(R.color.brandPurpleColorPressed),
                    activity.getResources().getColor(R.color.brandPurpleColor),
                    activity.getResources().getColor(R.color.brandPurpleColor)
            };
            // One list is shared by both buttons; only the pressed state gets a different colour.
            ColorStateList list = new ColorStateList(states, colors);

            buttonTakePhoto.setButtonTintList(list);
            buttonTakePhoto.invalidate();
            buttonChooseExisting.setButtonTintList(list);
            buttonChooseExisting.invalidate();
        }

        // android 6.0 runtime permissions check
        if (sdk > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Runtime permissions start at API 23, the first level above LOLLIPOP_MR1 (22). Below
            // that, the else branch shows both choices at once.
            boolean storagePermissionGranted = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean cameraPermissionGranted = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            // Only permissions not yet held are requested. For example, with the camera missing
            // and storage held, the array is just {CAMERA}.
            List<String> permissionsToRequest = new ArrayList<>();
            if (!cameraPermissionGranted) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
            }
            if (!storagePermissionGranted) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            final String[] permissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
            final RequestPermissionResultCallback callback = new RequestPermissionResultCallback() {
                @Override
                public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                    // reset the do not show prompt flag
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).doNotShowPinPrompt = false;
                    }
                    // 23456 must match the request code passed to requestPermissions below; any
                    // other code leaves the dialog unshown.
                    switch (requestCode) {
                        case 23456:
                            // Both permissions are read again from the activity instead of from
                            // grantResults, so a permission granted before the request still
                            // counts. With camera denied and storage granted, only "Choose
                            // Existing Photo" is offered.
                            boolean storagePermissionGranted = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                            boolean cameraPermissionGranted = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                            // When storage is denied, an error is shown and the dialog stays
                            // hidden, so neither Runnable can run.
                            if (!storagePermissionGranted) {
                                // storage permission denied
                                activity.showError("Permission denial error");
                            } else if (!cameraPermissionGranted) {
                                // indicate to the pin prompt not to show on return from requesting permission
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).doNotShowPinPrompt = true;
                                }
                                // show only the existing photo choice
                                radiolist.addView(buttonChooseExisting);
                                dialog.show();
                            } else {
                                // indicate to the pin prompt not to show on return from requesting permission
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).doNotShowPinPrompt = true;
                                }
                                radiolist.addView(buttonTakePhoto);
                                radiolist.addView(buttonChooseExisting);
                                dialog.show();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

            // An empty array means both permissions were already granted, so the dialog opens
            // without a request.
            if (permissions.length == 0) {
                // indicate to the pin prompt not to show on return from requesting permission
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).doNotShowPinPrompt = true;
                }
                radiolist.addView(buttonTakePhoto);
                radiolist.addView(buttonChooseExisting);
                dialog.show();
            } else {
                // indicate to the pin prompt not to show on return from requesting permission
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).doNotShowPinPrompt = true;
                }
                // The callback is registered before the request so the activity has it when the
                // result arrives.
                activity.setOnRequestPermissionResultCallback(callback);
                activity.requestPermissions(permissions, 23456);
            }
        } else {
            // indicate to the pin prompt not to show on return from requesting permission
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).doNotShowPinPrompt = true;
            }
            radiolist.addView(buttonTakePhoto);
            radiolist.addView(buttonChooseExisting);
            dialog.show();
        }
    }

    /**
     * The name is "IMG_" plus the local time as yyyyMMdd_HHmmss plus "_". createTempFile appends a
     * unique number and ".jpg" and creates the empty file in the album folder. If getAlbumDir
     * returns null, createTempFile falls back to the system temporary directory. An IOException is
     * thrown when the file cannot be created.
     */
    public static File setUpPhotoFile(Activity activity) throws IOException {
        File albumF = getAlbumDir(activity);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
        return imageF;
    }
    /**
     * Returns the app-named folder under the public Pictures directory. mkdirs also returns false
     * when the folder already exists, so exists() tells the two cases apart. Null is returned only
     * when storage is mounted and the folder neither exists nor could be made. When storage is not
     * mounted, the path is still returned and the problem is only logged.
     */
    public static File getAlbumDir(Activity activity) {
        File storageDir = null;
        storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.gardafen_app_name));
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (!storageDir.mkdirs()) {
                if (!storageDir.exists()) {
                    Logger.TDLogE(ImageUploader.class, "failed to create directory");
                    return null;
                }
            }
        } else {
            Logger.TDLogE(ImageUploader.class, "External storage is not mounted READ/WRITE.");
        }
        return storageDir;
    }

}
