/*
 * Told once, on connect's thread or the caller's thread, when its session first reaches the core;
 * it receives the RPC client.
 */
package com.dorteria.android.client.session;

import com.dorteria.android.client.rpc.TransmissionRPC;

public interface SessionListener
{
	void sessionReadyForUI(TransmissionRPC rpc);
}
