// Stand-in for the OpenTok video service SDK, whose core no registry serves: a subscriber to another client's stream, shown in a View.
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
