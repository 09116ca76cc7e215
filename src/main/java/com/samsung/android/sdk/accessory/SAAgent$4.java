package com.samsung.android.sdk.accessory;

import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

import java.util.List;

final class SAAgent$4 implements SAAdapter.PeerAgentCallback
{
	final SAAgent agent;

	SAAgent$4(SAAgent agent) {
		this.agent = agent;
	}

	@Override
	public final void onPeerAgentsFound(final int result, final List<SAPeerAgent> peerAgents) {
		// Delivery needs the agent's handler; without one the result is dropped.
		if (agent.handler != null) {
			agent.handler.post(new Runnable() {
				@Override
				public final void run() {
					SAAgent.access$3100(agent);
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
		// Runs on the caller's thread, not the handler; codes other than 1 and 2 are ignored.
		if (result == 1) {
			for (SAPeerAgent peerAgent : peerAgents) {
				Log.i(SAAgent.TAG, "onPeerAgentUpdated : PEER_AGENT_AVAILABLE for service " + agent.getClass().getSimpleName());
				agent.onPeerAgentUpdated(peerAgent, 1);
			}
			
		} else if (result == 2) {
			for (SAPeerAgent peerAgent : peerAgents) {
				Log.i(SAAgent.TAG, "onPeerAgentUpdated : PEER_AGENT_UNAVAILABLE for service " + agent.getClass().getSimpleName());
				agent.onPeerAgentUpdated(peerAgent, 2);
			}
		}
	}
}
