package com.samsung.android.sdk.accessory;

import java.io.IOException;

/**
 * Stand-in for the accessory SDK's socket: one connection between the agent and a peer (the
 * watch). What the agent sends goes straight to the peer; what the peer sends arrives in onReceive
 * on the agent's handler.
 */
public abstract class SASocket {
    public static final int CONNECTION_LOST = 1;

    // the connected peer; null once the connection is lost
    volatile SAPeerAgent peer;

    protected SASocket(String name) {
    }

    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent to = peer;
        if (to == null) {
            throw new IOException("not connected");
        }
        to.deliver(channelId, data);
    }

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onError(int channelId, String errorString, int error);

    protected abstract void onServiceConnectionLost(int errorCode);
}
