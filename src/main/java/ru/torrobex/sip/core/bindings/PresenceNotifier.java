/*
 * Declares presence callbacks for buddy notifications, server errors and subscription state
 * changes, with statuses passed as ints.
 */
package ru.torrobex.sip.core.bindings;

public interface PresenceNotifier
{
	void newBuddyNotification(String accountID, String from, int status, String lineStatus);
	void serverError(String accountId, String error, String message);
	void subscriptionStateChanged(String accountID, String uri, int status);
};
