/*
 * Exposes presence controls as static native methods: subscribing to buddies and events, reading
 * and setting subscriptions, answering server requests and publishing a status with a note. The
 * constructor only stores name.
 */
package ru.torrobex.sip.core.bindings;

import java.util.List;
import java.util.Map;

public final class PresenceController {	
	public PresenceController(String name) {
		this.name = name;
	}
	public String name;
	public static native void subscribeBuddy(String accountID, String uri, boolean flag);
	public static native List<Map<String, String>> getSubscriptions(String accountID);
	public static native void answerServerRequest(String uri, boolean flag);
	public static native void setSubscriptions(String accountID, List<String> uris);
	public static native void subscribeToEvents(String accountID, String eventType, String uri, boolean flag);
	public static native void publish(String from, boolean status, String note);
};
