/*
 * Stores an outgoing envelope with its send time in epoch seconds for resend timing.
 */
package com.zaldania.matatu;

import java.util.concurrent.TimeUnit;

public class NetworkMessage {
    public long sent;
    public String body;

    public NetworkMessage(String body) {
        this.sent = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        this.body = body;
    }
}
