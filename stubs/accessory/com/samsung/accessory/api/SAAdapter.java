package com.samsung.accessory.api;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the accessory framework's adapter: it knows the peers in reach and tells the
 * agent's callback when one appears (1) or leaves (2), and which are there when asked.
 */
public class SAAdapter {
    public static final int PEER_AGENT_AVAILABLE = 1;
    public static final int PEER_AGENT_UNAVAILABLE = 2;
    public static final int PEER_AGENT_NOT_FOUND = 3;

    public interface PeerAgentCallback {
        void onPeerAgentsFound(int result, List<SAPeerAgent> peerAgents);

        void onPeerAgentsUpdated(int result, List<SAPeerAgent> peerAgents);
    }

    private final PeerAgentCallback callback;
    private final List<SAPeerAgent> peers = new ArrayList<SAPeerAgent>();

    public SAAdapter(PeerAgentCallback callback) {
        this.callback = callback;
    }

    public void findPeerAgents() {
        callback.onPeerAgentsFound(peers.isEmpty() ? PEER_AGENT_NOT_FOUND : 0, new ArrayList<SAPeerAgent>(peers));
    }

    public void peerAvailable(SAPeerAgent peer) {
        if (!peers.contains(peer)) {
            peers.add(peer);
            callback.onPeerAgentsUpdated(PEER_AGENT_AVAILABLE, Collections.singletonList(peer));
        }
    }

    public void peerUnavailable(SAPeerAgent peer) {
        if (peers.remove(peer)) {
            callback.onPeerAgentsUpdated(PEER_AGENT_UNAVAILABLE, Collections.singletonList(peer));
        }
    }
}
