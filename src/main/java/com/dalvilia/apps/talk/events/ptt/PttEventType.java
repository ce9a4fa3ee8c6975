package com.dalvilia.apps.talk.events.ptt;

/**
 * Numbers of the PTT connection events carried by Ticket. A stop ends as a disconnection and a
 * reconnection shows as connecting, so those pairs share a number.
 */
public final class PttEventType {
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static final int DISCONNECTED = 3;
	public static final int ERROR = 4;
	/**
	 * Equal to DISCONNECTED, so a listener cannot tell a stop from a disconnection by number.
	 */
	public static final int STOPPED = DISCONNECTED;
	public static final int RECONNECTING = CONNECTING;

	private PttEventType() {
	}
}
