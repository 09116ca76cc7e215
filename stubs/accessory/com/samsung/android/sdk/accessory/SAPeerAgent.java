package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the accessory SDK's peer agent, which is also the watch's side: it asks an agent
 * for a connection, sends messages, reads what the phone sent and drops the connection.
 */
public class SAPeerAgent {
    // what a peer with no certificate offers
    public static final int CERT_TYPE_NONE = 1547;

    private final SAAuthenticationToken token = new SAAuthenticationToken(CERT_TYPE_NONE, null);
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private SAAgent agent;

    SAAuthenticationToken getAuthenticationToken() {
        return token;
    }

    /** The watch comes in reach of the agent and asks it for a connection. */
    public void requestServiceConnection(final SAAgent agent) {
        this.agent = agent;
        agent.peerAvailable(this);
        agent.handler.post(() -> agent.onServiceConnectionRequested(this));
    }

    /** The watch sends a message; it reaches the socket on the agent's handler. */
    public void send(final int channelId, String message) {
        final byte[] data = message.getBytes();
        agent.handler.post(() -> agent.receive(this, channelId, data));
    }

    /** The watch loses the connection and goes out of reach. */
    public void dropConnection() {
        agent.handler.post(() -> agent.connectionLost(this));
    }

    /** The next message the phone sent, waiting up to timeoutMs for it; null if none came. */
    public String nextMessage(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    void deliver(int channelId, byte[] data) {
        received.add(new String(data));
    }
}
