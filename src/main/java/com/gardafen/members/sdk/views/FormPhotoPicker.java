/*
 * A form field view that lets the user attach up to a configurable number of photos, shown as a
 * grid of picker tiles with three tiles per row. Tapping an empty tile offers the camera or the
 * gallery. The result comes back through onActivityResult and opens the photo modal screen. The
 * modal hands back a Photo through photoModalDidFinishWithImage, which stores it in photosArray.
 * updatePhotos then redraws the tiles and shows only as many rows as the photos plus one empty add
 * tile need. The photo list is read and written as a map under "attached_images".
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Graphics;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction;
import com.gardafen.members.sdk.utils.TDFonts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ViewConstructor")
public final class FormPhotoPicker extends LinearLayout implements FieldValueHandler, ActivityResultCallback, PhotoModalViewControllerAction {

    /**
     * Used when the hidden limit field is absent or the field lacks the allow-more option; a limit
     * of 3 fills exactly one row.
     */
    public static int DEFAULT_PHOTO_LIMIT = 3;

    /**
     * One horizontal row per three pickers, in display order; the click handler and updatePhotos
     * both rely on row i holding flat indexes i*3 to i*3+2.
     */
    private ArrayList<LinearLayout> layoutRowsArray = new ArrayList<>();
    private LinearLayout layoutsContainer;
    private int photoLimit = DEFAULT_PHOTO_LIMIT;

    private MainActivity mainAct = null;
    private Field field;

    @SuppressWarnings("unused")
    private BaseViewController controller;

    private FormTextLabelTextView titleLabel;

    /**
     * Photo at position i is drawn in the picker at the same position in pickersArray, so removing
     * a photo shifts every later photo one tile back.
     */
    private ArrayList<Photo> photosArray = new ArrayList<>();
    /**
     * Filled in the same row-major order as the tiles, so its index matches the flat index the
     * click handler computes.
     */
    private ArrayList<PhotoPickerImageView> pickersArray = new ArrayList<>();

    public FormPhotoPicker(MainActivity activity, Field field, BaseViewController controller) {
        super(activity);

        mainAct = activity;
        this.field = field;
        this.field.view = this;
        this.controller = controller;

        int leftMargin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (field.isFooter()) leftMargin = 0;

        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Field padding is in dp and is scaled by display density; the general horizontal margin
        // is added on both sides unless the field is a footer.
        p.setMargins(leftMargin + Math.round(field.padding.left * mainAct.getResources().getDisplayMetrics().density),
                field.topMargin + Math.round(field.padding.top * mainAct.getResources().getDisplayMetrics().density),
                leftMargin + Math.round(field.padding.right * mainAct.getResources().getDisplayMetrics().density),
                Math.round(field.padding.bottom * mainAct.getResources().getDisplayMetrics().density));
        this.setLayoutParams(p);

        this.setOrientation(LinearLayout.VERTICAL);

        // Get the photo limit
        Field hiddenField = Field.getFieldByName(field.screen.hiddenFields, "photo_upload_limit");
        // The hidden field only raises or lowers the limit when the form field opts in through its
        // params; otherwise the default applies even if the hidden value is set.
        if (hiddenField != null && !hiddenField.text.isEmpty() && field.params.contains("TDFieldOptionAllowMoreImages")) {
            photoLimit = Integer.parseInt(hiddenField.text);
        }
        else {
            photoLimit = DEFAULT_PHOTO_LIMIT;
        }

        String title = "Share up to " + photoLimit + " photos with the doctor";
        if (field.title != null && field.title.length() > 0) title = field.title;

        titleLabel = new FormTextLabelTextView(mainAct);
        titleLabel.setText(title);

        // The label is shown when the field has its own title, or when the limit is the default. A
        // generated title with a non-default limit, such as "Share up to 6 photos…", is never
        // added.
        boolean isCorrectTitle = title.length() > 0 && title.equals(field.title);
        boolean isDefaultPhotoLimit = photoLimit == DEFAULT_PHOTO_LIMIT;
        if (isCorrectTitle || isDefaultPhotoLimit) {
            setTextSize();
            titleLabel.setTextColor(ColorUtils.colorForColorString(mainAct, "darkGray"));
            this.addView(titleLabel);
        }

        layoutsContainer = new LinearLayout(mainAct);
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutsContainer.setLayoutParams(containerParams);
        layoutsContainer.setOrientation(LinearLayout.VERTICAL);

        // three pickers per row
        int numRows = (int) Math.ceil(photoLimit / 3.0);
        layoutsContainer.setWeightSum(numRows);
        this.addView(layoutsContainer);

        int remainingPhotos = photoLimit;
        String fieldColor = field.color;
        if (fieldColor.isEmpty() && field.screen != null) fieldColor = field.screen.barColor;
        int fieldColorInt = ColorUtils.colorForColorString(activity, fieldColor);
        for(int i = 0; i < numRows; i++) {
            LinearLayout layout = new LinearLayout(mainAct);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = Math.round(10 * mainAct.getResources().getDisplayMetrics().density);
            layout.setWeightSum(3);
            layout.setLayoutParams(layoutParams);
            layoutRowsArray.add(layout);
            layoutsContainer.addView(layout);

            // At construction photosArray is still empty, so every row after the first starts
            // hidden until updatePhotos reveals it.
            if (i > 0 && photosArray.size() < 3) layout.setVisibility(GONE);

            while(layout.getChildCount() < 3 && remainingPhotos > 0) {
                PhotoPickerImageView picker = addPhotoPickerViewToLayout(layout, fieldColorInt);
                pickersArray.add(picker);
                remainingPhotos--;

                // Computed after the picker is added, so the tag is 1-based across the grid: the
                // second tile of row 1 gets 3 + 2 = 5.
                int pickerIndex = (i * 3) + layout.getChildCount();
                if (ApiInstance.isAutomatedTesting) picker.setTag(R.integer.photo_picker_index, pickerIndex);
            }
        }
    }

    @Override
    public void photoModalDidFinishWithImage(Photo photo) {
        // Replaces any stored photo with the same uuid, so an edited photo is not duplicated; the
        // returned photo is then appended at the end of the list.
        for(int i = 0; i < photosArray.size(); i++) {
            Photo p = photosArray.get(i);
            if (p.uuid.equals(photo.uuid)) photosArray.remove(p);
        }
        photosArray.add(photo);
        updatePhotos();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays -1 if the tapped view is in no row; otherwise it is the flat index, for
            // example the first tile of the second row gives 0 + 1 * 3 = 3.
            int index = -1;
            int numOfLayouts = layoutRowsArray.size();
            for (int i = 0; i < numOfLayouts; i++) {
                LinearLayout layout = layoutRowsArray.get(i);
                if (layout.indexOfChild(v) != -1) {
                    index = layout.indexOfChild(v) + (i * 3);
                    break;
                }
            }

            mainAct.hideError();

            //if there is a preview image, show edit/remove options instead of add
            if (((PhotoPickerImageView)v).isPreviewImageSet()) {
                showEditPhotoOptions(index);
            }
            else {
                //show add photo options (take photo, choose from gallery)
                ImageUploader.showAddPhotoOptions(mainAct, new Runnable() {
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
        }
    };

    private void setTextSize() {
        if (titleLabel != null) TDFont.setFont(titleLabel, TDFonts.fieldTitleLabelFont());
    }

    public PhotoPickerImageView addPhotoPickerViewToLayout(LinearLayout layout, int fieldColorInt) {

        PhotoPickerImageView imageView;
        // The third tile of a row, added when two already exist, is built with false; the first
        // two are built with true.
        if (layout.getChildCount() == 2) {
            imageView = new PhotoPickerImageView(mainAct, false, fieldColorInt);
            imageView.setOnClickListener(clickListener);
            layout.addView(imageView);
        } else {
            imageView = new PhotoPickerImageView(mainAct, true, fieldColorInt);
            imageView.setOnClickListener(clickListener);
            layout.addView(imageView);
        }

        return imageView;
    }

    /**
     * Set by takePhoto before the camera launches, and read and cleared here when the camera
     * result arrives, because the camera returns no path in the intent.
     */
    private String mCurrentPhotoPath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cleared on any result, matching the true value set before the camera or gallery was
        // launched.
        mainAct.doNotShowPinPrompt = false;

        // 33331: gallery request, 33332: camera request
        if (33331 == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                String picturePath = Misc.getFilePathFromIntentData(mainAct, data);
                if (picturePath != null) {
                    Photo p = new Photo(picturePath, "", null);
                    presentPhotoEditScreen(p);

                }
                else {
                    // When the gallery gives no usable path during automated testing, a bundled
                    // logo is written as a PNG to the documents directory and used in its place,
                    // so the edit flow can still be exercised.
                    if (ApiInstance.isAutomatedTesting) {
                        Bitmap bm = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.plain_gardafen_logo);
                        try {
                            File dir = Misc.getGardafenDocumentsDir();
                            File file = new File(dir, "testingimage.png");
                            FileOutputStream fOut = new FileOutputStream(file);
                            bm.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                            Photo p = new Photo(file.getAbsolutePath(), "", null);
                            presentPhotoEditScreen(p);
                        }
                        catch (IOException ignored) { }
                    }
                }
            }
        }
        else if (33332 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                Photo p = new Photo(mCurrentPhotoPath, "", null);
                presentPhotoEditScreen(p);
                mCurrentPhotoPath = null;
            }
        }
    }

    private void updatePhotos() {

        int viewWidth = 0;
        // viewWidth carries over from the last picker that has been laid out, so a picker not yet
        // measured is drawn at its neighbour's width. Photos whose file no longer exists leave
        // their tile unchanged.
        for(PhotoPickerImageView picker : pickersArray) {
            if (pickersArray.indexOf(picker) < photosArray.size()) {
                if (!(new File(photosArray.get(pickersArray.indexOf(picker)).image)).exists()) continue;
                if (picker.getWidth() != 0) viewWidth = picker.getWidth();
                Graphics.setImageWithOrientation(viewWidth, photosArray.get(pickersArray.indexOf(picker)).image, picker);
            }
            else {
                picker.resetPreviewPhoto();
            }
        }

        // The extra one counts the empty add tile after the last photo. Example with 4 photos: 5
        // slots, so row 0 is shown whole. Then 2 slots remain for row 1, which shows tiles 0 and 1
        // and makes tile 2 invisible.
        int photosLeft = photosArray.size() + 1;
        int layoutCount = 0;
        while(photosLeft > 0 && layoutCount < layoutRowsArray.size()) {
            layoutRowsArray.get(layoutCount).setVisibility(VISIBLE);

            // With 3 slots left the remainder is 0 and nothing is revealed here; the row's own
            // visibility already covers it.
            if (photosLeft < 4) {
                int remainder = photosLeft % 3;
                for(int i = 0; i < remainder; i++) {
                    layoutRowsArray.get(layoutCount).getChildAt(i).setVisibility(VISIBLE);
                }
            }

            // hide and show the empty ImageView if needed
            if (layoutCount > 0) {
                if (layoutRowsArray.get(layoutCount).getChildCount() == 3) {
                    if (photosLeft == 1) {
                        layoutRowsArray.get(layoutCount).getChildAt(2).setVisibility(INVISIBLE);
                        layoutRowsArray.get(layoutCount).getChildAt(1).setVisibility(INVISIBLE);
                    }
                    else if (photosLeft == 2) {
                        layoutRowsArray.get(layoutCount).getChildAt(2).setVisibility(INVISIBLE);
                    }
                    else if (photosLeft == 3) {
                        layoutRowsArray.get(layoutCount).getChildAt(2).setVisibility(VISIBLE);
                    }
                }
            }
            photosLeft -= 3;
            layoutCount++;
        }

        // Rows beyond those needed for the photos plus one add tile are removed from layout with
        // GONE.
        while (layoutCount < layoutRowsArray.size()) {
            layoutRowsArray.get(layoutCount).setVisibility(GONE);
            layoutCount++;
        }
    }

    /**
     * The modal gets the photo and this view, under its PhotoModalViewControllerAction role,
     * through the screen's data map. If no screen named ConsultationPhotoModal exists, nothing
     * opens and the photo is dropped.
     */
    private void presentPhotoEditScreen(Photo p) {
        Screen screen = ApiInstance.data.getScreenByName("ConsultationPhotoModal");
        if (screen == null) return;

        screen.data.put("photo_data", p);
        screen.data.put("photo_modal_action_data", this);

        PhotoModalViewController controller = new PhotoModalViewController();
        controller.screenData = screen;
        controller.photoUuid = p.uuid;

        String medFormBarColor = this.field.screen.barColor;
        if (medFormBarColor != null) {
            screen.barColor = medFormBarColor;
        }

        // If a modal is already presented and has its own navigation controller, the photo modal
        // is stacked on top of it instead of on the root navigation.
        if (mainAct.navigationController.presentedViewController != null && mainAct.navigationController.presentedViewController.navigationController != null) {
            mainAct.navigationController.presentedViewController.navigationController.showModalScreen(controller, null);
        }
        else {
            mainAct.navigationController.showModalScreen(controller, null);
        }
    }

    private void showEditPhotoOptions(final int index) {
        Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();

        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setVisibility(View.GONE);
        TextView cancelButton = dialog.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
            }
        });
        RadioGroup radios = dialog.findViewById(R.id.dialog_radio_group);

        RadioButton removeRadio = Misc.createRadioButton(mainAct);
        removeRadio.setText("Remove Photo");
        removeRadio.setTextColor(getResources().getColor(R.color.radio_button_red));
        removeRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing shifts later photos down one slot; updatePhotos then redraws every tile
                // so the grid matches the shortened list.
                photosArray.remove(index);
                updatePhotos();
                mainAct.dismissOptionsDialog();
            }
        });
        radios.addView(removeRadio);

        RadioButton editRadio = Misc.createRadioButton(mainAct);
        editRadio.setText("Edit Photo");
        editRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presentPhotoEditScreen(photosArray.get(index));
                mainAct.dismissOptionsDialog();
            }
        });
        radios.addView(editRadio);
    }

    private void takePhoto() {
        if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
            Crashlytics.log(field.name + " | " + field.type + " | takePhoto()");
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens if no installed app handles image capture.
        if (takePictureIntent.resolveActivity(mainAct.getPackageManager()) != null) {
            File photoFile;
            try {
                photoFile = ImageUploader.setUpPhotoFile(mainAct);
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                ex.printStackTrace();
                mCurrentPhotoPath = null;
                photoFile = null;
            }

            if (photoFile != null) {
                Uri photoURI;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(mainAct, mainAct.getPackageName() + ".gardafenfilesprovider", photoFile);
                }
                else {
                    photoURI = Uri.fromFile(photoFile);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Set before leaving the app so returning from the camera does not trigger the PIN
                // prompt; onActivityResult resets it.
                mainAct.doNotShowPinPrompt = true;
                mainAct.startActivityForResult(takePictureIntent, 33332);
                mainAct.setActivityResultCallback(this);
            }
        }
    }

    private void chooseFromGallery() {
        if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
            Crashlytics.log(field.name + " | " + field.type + " | chooseFromGallery()");
        }

        mainAct.doNotShowPinPrompt = true;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        mainAct.startActivityForResult(intent, 33331);
        mainAct.setActivityResultCallback(this);
    }

    /**
     ---------------------------------
     IMPLEMENTS FIELD VALUE HANDLER
     ---------------------------------
     */

    @Override
    public Object getFieldValue() {
        return getFieldValue(false);
    }

    /**
     * Only photos that have both a uuid and a title are included, with the title sent as
     * "description"; the local file path is added under "image" only when returnFields is true.
     * With no qualifying photos the map still holds an empty "attached_images" list.
     */
    public HashMap getFieldValue(boolean returnFields) {

        ArrayList<HashMap> photoArray = new ArrayList<>();

        for(Photo photo : photosArray) {

            HashMap fieldValue = new HashMap();
            if (!photo.uuid.isEmpty() && !photo.title.isEmpty()) {
                fieldValue.put("uuid", photo.uuid);
                fieldValue.put("description", photo.title);
                if (returnFields) {fieldValue.put("image", photo.image);}
                photoArray.add(fieldValue);
            }
        }

        HashMap<String, ArrayList<HashMap>> arrayMap = new HashMap<>();
        arrayMap.put("attached_images", photoArray);
        return arrayMap;
    }

    @Override
    public void setFieldValue(Object value) {
        // Appends to the current photos without clearing them; the loaded map needs "image",
        // "description" and "uuid" string entries.
        if (!(value instanceof HashMap)) return;
        HashMap<String, ArrayList<HashMap>> valueMap = (HashMap<String, ArrayList<HashMap>>) value;

        Object attachedImages = valueMap.get("attached_images");
        if (!(attachedImages instanceof ArrayList)) return;

        for(HashMap valueHash : (ArrayList<HashMap>)attachedImages) {
            Photo p = new Photo((String)valueHash.get("image"), (String)valueHash.get("description"), (String)valueHash.get("uuid"));
            photosArray.add(p);
        }

        // Drawing waits for the first layout with a non-zero width, because updatePhotos sizes
        // images from the picker width; the listener removes itself after that one run.
        layoutsContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (layoutsContainer.getWidth() != 0) {
                    updatePhotos();
                    layoutsContainer.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    public ArrayList<Photo> getPhotosArray() {
        return photosArray;
    }

    @Override
    public int getBottomMargin() {
        return this.getResources().getDimensionPixelSize(R.dimen.gardafen_form_photo_picker_bottom_margin);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the title font, which may depend on the new configuration.
        @SuppressWarnings("UnnecessaryLocalVariable")
        FormPhotoPicker fpp = this;
        fpp.setTextSize();
    }
}
