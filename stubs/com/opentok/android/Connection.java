// Stand-in for the OpenTok video service SDK, whose core no registry serves: one client's connection to a session.
package com.opentok.android;

public final class Connection {

    private final String connectionId;

    Connection(String connectionId) {
        this.connectionId = connectionId;
    }
}
