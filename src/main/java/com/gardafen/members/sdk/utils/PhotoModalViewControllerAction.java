/*
 * Callback receiving the Photo that a photo modal finishes with.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.data.Photo;

public interface PhotoModalViewControllerAction {
    void photoModalDidFinishWithImage(Photo photo);
}
