package com.dalvilia.apps.talk.services.ptt;

/**
 * The push-to-talk state shared by PTTService, its socket and audio threads, and the PTT screen.
 */
public final class PttState {

	/**
	 * The one instance, with a private constructor, so the service, its socket and audio threads
	 * and the screen all read and write the same fields.
	 */
	public static final PttState INSTANCE = new PttState();

	/**
	 * The running service, or null while it is stopped.
	 */
	public PTTService service;
	public boolean running;
	/**
	 * The server sent its configuration and the audio stream runs.
	 */
	public boolean connected;
	public boolean receiving;
	public String sender;
	public String destination;
	/**
	 * The voice being received is addressed to this user.
	 */
	public boolean personal;
	/**
	 * The selected channel: a group id or a username.
	 */
	public String channel;
	/**
	 * The floor was asked for and not yet released or refused.
	 */
	public boolean tryTalking;
	/**
	 * The server granted the floor and the capture loop sends.
	 */
	public boolean talking;
	public boolean twoWay;
	public boolean echoCancellationEnabled;

	/**
	 * Private so that INSTANCE is the only state there is.
	 */
	private PttState() {
	}
}
