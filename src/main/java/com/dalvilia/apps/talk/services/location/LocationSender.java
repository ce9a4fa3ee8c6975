/*
 * Sends one Position to the server's /location/ endpoint as JSON on its own thread, so the caller
 * does not wait on the network. Any failure is only printed.
 */
package com.dalvilia.apps.talk.services.location;

import com.dalvilia.apps.talk.messages.Position;
import com.dalvilia.apps.talk.storage.TalkRepository;

final class LocationSender extends Thread {

	final LocationService		service;
	Position					position;
	
	public LocationSender(final LocationService service, final Position pos) {
		super();
		this.service = service;
		position = pos;
	}

	@Override
	public final void run() {
		try {
			final TalkRepository repository = TalkRepository.instance;
			repository.client.post("/location/", repository.gson.toJson(position, Position.class));
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
