// Stand-in for the OpenTok video service SDK, whose core no registry serves: the publisher of the device's camera and microphone.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public Publisher(Context context, String name, BaseVideoCapturer capturer) {
        super(context, name, capturer);
    }
}
