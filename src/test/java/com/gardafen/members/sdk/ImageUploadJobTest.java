package com.gardafen.members.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardafen.members.backend.BackendModel.Image;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.ImageUploadInfoViewController;
import com.gardafen.members.sdk.controllers.ImagesListViewController;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** J16: a photo picked from the gallery is described, uploaded as multipart and listed. */
public class ImageUploadJobTest extends JobTestBase {

    @Test
    public void aPickedPhotoIsUploadedAndListed() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        Outcome outcome = new Outcome();
        gardafen.imageUpload(outcome);
        assertEquals("ok", await(outcome));

        MainActivity activity = launched();
        BaseViewController info = activity.navigationController.getTopController();
        assertTrue(info instanceof ImageUploadInfoViewController);
        assertTrue(shownTexts(activity).contains("You have uploaded 0 images."));

        info.fields.get("addImageButton").performClick();
        // the member grants the camera and storage permissions the SDK asks for
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_group);
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton choice = (RadioButton) choices.getChildAt(i);
            if (choice.getText().toString().equals("Choose Existing Photo")) choice.performClick();
        }
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // the gallery hands back a photo file
        File photo = new File(app.getCacheDir(), "rash.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settleUntil(() -> activity.navigationController.presentedViewController != null);
        BaseViewController modal = activity.navigationController.presentedViewController;
        assertTrue(modal instanceof PhotoModalViewController);
        ((FormTextFieldContainer) modal.fields.get("photoName")).editTextView.setText("Rash on arm");
        modal.fields.get("addToConsultButton").performClick();
        settleUntil(() -> shownTexts(activity).contains("Your image was uploaded."));
        assertTrue(shownTexts(activity).contains("Your image was uploaded."));
        assertEquals(1, ada.images.size());
        Image stored = ada.images.get(0);
        assertEquals("Rash on arm", stored.title);
        assertEquals("rash.jpg", stored.fileName);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), stored.bytes);

        activity.navigationController.getTopController().fields.get("viewImagesButton").performClick();
        settleUntil(() -> activity.navigationController.presentedViewController instanceof ImagesListViewController
                && shownTexts(activity).contains("Rash on arm"));
        assertTrue(activity.navigationController.presentedViewController instanceof ImagesListViewController);
        assertTrue(shownTexts(activity).contains("Rash on arm"));
    }
}
