package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.os.Handler;
import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the accessory SDK's agent: a Service that accepts connections from peers (the
 * watch), makes one socket of the agent's socket class for each, and hears of peers through an
 * SAAgent$4 handed to its adapter. It has no anonymous class, as javac would name one SAAgent$4.
 */
public abstract class SAAgent extends Service {
    static final String TAG = "SAAgent";
    public static final int CONNECTION_ALREADY_EXIST = 1029;

    Handler handler;
    private final Class<? extends SASocket> socketClass;
    private final SAAdapter adapter = new SAAdapter(new SAAgent$4(this));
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

    // The peer search is answered.
    static void access$3100(SAAgent agent) {
        agent.findingPeers = false;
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
}
