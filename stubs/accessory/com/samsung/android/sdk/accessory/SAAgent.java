/*
 * Keeps one socket per connected peer in a map. An accepted request builds the socket class by
 * reflection and links it to the peer, while a repeat request from an already connected peer is
 * answered with CONNECTION_ALREADY_EXIST and no socket. Incoming data and lost connections are
 * routed by peer; a loss unlinks the socket, so its later sends fail, and then reports the peer
 * unavailable. Search results go through the handler made in onCreate, and findingPeers blocks a
 * new search until the current one is answered.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.os.Handler;
import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the accessory SDK's agent: a Service that accepts connections from peers (the
 * watch), makes one socket of the agent's socket class for each, and hears of peers through the
 * PeerCallback it hands to its adapter.
 */
public abstract class SAAgent extends Service {
    static final String TAG = "SAAgent";
    public static final int CONNECTION_ALREADY_EXIST = 1029;

    Handler handler;
    private final Class<? extends SASocket> socketClass;
    private final SAAdapter adapter = new SAAdapter(new PeerCallback(this));
    private final Map<SAPeerAgent, SASocket> connections = new HashMap<SAPeerAgent, SASocket>();
    private boolean findingPeers;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    public void findPeerAgents() {
        if (!findingPeers) {
            findingPeers = true;
            adapter.findPeerAgents();
        }
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        if (connections.containsKey(peerAgent)) {
            onServiceConnectionResponse(peerAgent, null, CONNECTION_ALREADY_EXIST);
            return;
        }
        SASocket socket = newSocket();
        socket.peer = peerAgent;
        connections.put(peerAgent, socket);
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    protected void authenticatePeerAgent(SAPeerAgent peerAgent) {
        onAuthenticationResponse(peerAgent, peerAgent.getAuthenticationToken(), 0);
    }

    // The socket class may be an inner class of the agent: its constructor then takes the agent.
    private SASocket newSocket() {
        try {
            Constructor<?> constructor = socketClass.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Object socket = constructor.getParameterTypes().length == 0 ? constructor.newInstance() : constructor.newInstance(this);
            return (SASocket) socket;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + socketClass, e);
        }
    }

    void peerAvailable(SAPeerAgent peerAgent) {
        adapter.peerAvailable(peerAgent);
    }

    void receive(SAPeerAgent peerAgent, int channelId, byte[] data) {
        SASocket socket = connections.get(peerAgent);
        if (socket != null) {
            socket.onReceive(channelId, data);
        }
    }

    void connectionLost(SAPeerAgent peerAgent) {
        SASocket socket = connections.remove(peerAgent);
        if (socket != null) {
            socket.peer = null;
            socket.onServiceConnectionLost(SASocket.CONNECTION_LOST);
        }
        adapter.peerUnavailable(peerAgent);
    }

    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
        Log.d(TAG, "peer agent " + (result == SAAdapter.PEER_AGENT_AVAILABLE ? "available" : "unavailable"));
    }

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error);

    protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int errorCode);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    // Hands the adapter's peer results on to the agent.
    private static final class PeerCallback implements SAAdapter.PeerAgentCallback {
        final SAAgent agent;

        PeerCallback(SAAgent agent) {
            this.agent = agent;
        }

        @Override
        public final void onPeerAgentsFound(final int result, final List<SAPeerAgent> peerAgents) {
            // Delivery needs the agent's handler; without one the result is dropped.
            if (agent.handler != null) {
                agent.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The peer search is answered.
                        agent.findingPeers = false;
                        // Success sends each peer with code 0, so an empty list sends nothing; any
                        // other code sends one null peer.
                        if (result == 0) {
                            for (SAPeerAgent peerAgent : peerAgents) {
                                Log.i(SAAgent.TAG, "onFindPeerAgentResponse : PEER_AGENT_FOUND for service " + agent.getClass().getSimpleName());
                                agent.onFindPeerAgentResponse(peerAgent, 0);
                            }
                            return;
                        }
                        Log.d(SAAgent.TAG, "no matching peers found  send  null  to indicate UI");
                        agent.onFindPeerAgentResponse(null, result);
                    }
                });
            }
        }

        @Override
        public final void onPeerAgentsUpdated(int result, List<SAPeerAgent> peerAgents) {
            // Runs on the caller's thread, not the handler; other codes are ignored.
            if (result == SAAdapter.PEER_AGENT_AVAILABLE) {
                for (SAPeerAgent peerAgent : peerAgents) {
                    Log.i(SAAgent.TAG, "onPeerAgentUpdated : PEER_AGENT_AVAILABLE for service " + agent.getClass().getSimpleName());
                    agent.onPeerAgentUpdated(peerAgent, SAAdapter.PEER_AGENT_AVAILABLE);
                }

            } else if (result == SAAdapter.PEER_AGENT_UNAVAILABLE) {
                for (SAPeerAgent peerAgent : peerAgents) {
                    Log.i(SAAgent.TAG, "onPeerAgentUpdated : PEER_AGENT_UNAVAILABLE for service " + agent.getClass().getSimpleName());
                    agent.onPeerAgentUpdated(peerAgent, SAAdapter.PEER_AGENT_UNAVAILABLE);
                }
            }
        }
    }
}
