/*
 * Uploads a photo from three starting points and checks what the backend stores: a gallery pick
 * from the upload info screen, a camera shot, and a gallery pick from the images list. Each path
 * answers the SDK's permission request and then the photo-source dialog. It hands back an 8x8 JPEG
 * and names it in the presented photo modal before tapping upload. The member's stored image must
 * keep the typed title and the exact file bytes. Results arrive over several looper turns, so the
 * tests wait with settleUntil before checking.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardafen.members.backend.BackendModel.Image;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.ImageUploadInfoViewController;
import com.gardafen.members.sdk.controllers.ImagesListViewController;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** A photo picked from the gallery is described, uploaded as multipart and listed. */
public class ImageUploadJobTest extends JobTestBase {

    /**
     * After a tap that offers to add a photo: the member grants the camera and storage permissions
     * the SDK asks for and chooses an existing photo; the gallery hands back a new photo file.
     */
    static File pickFromGallery(MainActivity activity, String name) throws Exception {
        // The request to answer is the one raised by the caller's last tap, so this helper must
        // run right after that tap.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Two granted results are passed, matching the two permissions this flow asks for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_group);
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton choice = (RadioButton) choices.getChildAt(i);
            // The option is found by its text, not by its position in the group.
            if (choice.getText().toString().equals("Choose Existing Photo")) choice.performClick();
        }
        // The pick must have been started for a result, since the answer is sent back to that same
        // intent.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(activity.getCacheDir(), name);
        // A real JPEG is written so the SDK reads an actual image file, and its bytes can be
        // compared with the upload.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The file is returned so the caller can compare its bytes with what the backend stored.
        return photo;
    }

    /** Opens the image upload screen; returns the activity that the SDK starts. */
    private MainActivity openImageUpload() {
        return opened(gardafen::imageUpload);
    }

    @Test
    public void aPickedPhotoIsUploadedAndListed() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        MainActivity activity = openImageUpload();
        BaseViewController info = activity.navigationController.getTopController();
        assertTrue(info instanceof ImageUploadInfoViewController);
        // The counter starts at zero because this member has no images yet.
        assertTrue(shownTexts(activity).contains("You have uploaded 0 images."));

        info.fields.get("addImageButton").performClick();
        File photo = pickFromGallery(activity, "rash.jpg");
        // The photo modal is presented over the current screen, not pushed, so the wait watches
        // presentedViewController.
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
        // The stored file name is the name of the picked file.
        assertEquals("rash.jpg", stored.fileName);
        // Equal byte arrays show the photo was uploaded unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), stored.bytes);

        // After the upload, the view-images button is taken from the top controller's fields.
        activity.navigationController.getTopController().fields.get("viewImagesButton").performClick();
        settleUntil(() -> activity.navigationController.presentedViewController instanceof ImagesListViewController
                && shownTexts(activity).contains("Rash on arm"));
        assertTrue(activity.navigationController.presentedViewController instanceof ImagesListViewController);
        assertTrue(shownTexts(activity).contains("Rash on arm"));
    }

    @Test
    public void aCameraPhotoIsUploaded() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // the device has its shared storage mounted and a camera app installed
        Path sdcard = Files.createDirectories(app.getCacheDir().toPath().resolve("sdcard"));
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A resolve entry for ACTION_IMAGE_CAPTURE gives the capture intent a handler. The next
        // check expects the SDK to start that intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity activity = openImageUpload();

        activity.navigationController.getTopController().fields.get("addImageButton").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_group);
        ((RadioButton) choices.getChildAt(0)).performClick();
        // The intent started next must be the capture; its output URI is read below.
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // the camera writes its picture to the file behind the SDK's provider URI ("external" is the storage root)
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".gardafenfilesprovider", output.getAuthority());
        assertTrue(output.getPath().startsWith("/external/Pictures/"));
        // The URI path is mapped onto the storage folder by dropping "/external/". For example,
        // /external/Pictures/a.jpg becomes sdcard/Pictures/a.jpg.
        File shot = new File(sdcard.toFile(), output.getPath().substring("/external/".length()));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // The result carries no data, so the SDK must read the picture from the output URI it
        // supplied.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        settleUntil(() -> activity.navigationController.presentedViewController instanceof PhotoModalViewController);
        BaseViewController modal = activity.navigationController.presentedViewController;
        ((FormTextFieldContainer) modal.fields.get("photoName")).editTextView.setText("Swollen ankle");
        modal.fields.get("addToConsultButton").performClick();
        settleUntil(() -> shownTexts(activity).contains("Your image was uploaded."));
        assertEquals(1, ada.images.size());
        assertEquals("Swollen ankle", ada.images.get(0).title);
        // The bytes written at the capture's output location are the ones uploaded.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), ada.images.get(0).bytes);
    }

    @Test
    public void photoAddedFromTheImagesListIsUploadedAndTheListShowsIt() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        MainActivity activity = openImageUpload();
        // The images list is presented as a modal from the upload screen.
        activity.navigationController.getTopController().fields.get("viewImagesButton").performClick();
        settleUntil(() -> activity.navigationController.presentedViewController instanceof ImagesListViewController);
        BaseViewController list = activity.navigationController.presentedViewController;

        // The footer button is found first, then the clickable view showing "Add Image" inside it.
        EventsJobTest.clickable(findView(list.getRootView(), FooterIconButton.class), "Add Image").performClick();
        pickFromGallery(activity, "rash.jpg");
        // Here the photo modal is presented by the list's own navigation controller, not by the
        // activity's.
        settleUntil(() -> list.navigationController.presentedViewController instanceof PhotoModalViewController);
        BaseViewController modal = list.navigationController.presentedViewController;
        ((FormTextFieldContainer) modal.fields.get("photoName")).editTextView.setText("Rash on arm");
        modal.fields.get("addToConsultButton").performClick();

        // the upload's answer lists the member's images: the list shows the new one
        settleUntil(() -> !list.navigationController.showingModalScreen() && shownTexts(activity).contains("Rash on arm"));
        assertEquals(1, ada.images.size());
        assertTrue(shownTexts(activity).contains("Rash on arm"));
        // After the upload, the images list is still the screen presented over the activity.
        assertEquals(list, activity.navigationController.presentedViewController);
    }
}
