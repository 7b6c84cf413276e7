/*
 * Keeps the object that raised an event and returns it unchanged.
 */
package com.dralatec.events;

public class DralatecEvent {
	private Object sender;

	public DralatecEvent(Object sender) {
		this.sender = sender;
	}

	public Object getSender() {
		return sender;
	}
}
