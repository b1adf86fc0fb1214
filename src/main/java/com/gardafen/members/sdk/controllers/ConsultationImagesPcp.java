package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormPhotoPicker;

/**
 * Image step of a general medical (primary care) visit request. Unlike the dermatology image
 * step ("ConsultationDermImages"), whose photo is required by BaseViewController's validation,
 * images are optional here: without any photo in the "attached_images" picker the request carries
 * no "attached_images" entry, so the step can be passed with nothing attached.
 */
public final class ConsultationImagesPcp extends BaseViewController {

    @Override
    public URLRequest buildURLRequest() {
        URLRequest request = super.buildURLRequest();

        Field attachedImages = Field.getFieldByName(screenData.fields, "attached_images");
        if (attachedImages != null && attachedImages.view instanceof FormPhotoPicker) {
            FormPhotoPicker photoPicker = (FormPhotoPicker) attachedImages.view;
            if (photoPicker.getPhotosArray() == null || photoPicker.getPhotosArray().isEmpty()) {
                request.params.remove("attached_images");
            }
        }

        return request;
    }
}
