/*
 * Implements PresenceNotifier with native methods on a handle held by NativeBase. The constructor
 * registers a Disposer that frees the handle through the static disposeNativeHandle, as the
 * configuration and video notifier classes do.
 */
package ru.torrobex.sip.core.bindings;

import ru.torrobex.sip.core.internal.NativeBase;

class PresenceNotifierImpl extends NativeBase implements PresenceNotifier
{
	protected PresenceNotifierImpl(long nativeHandle, Object hintNoDispose) {
		super(nativeHandle, new NativeBase.Disposer() {
			@Override
			public void disposeNative(long nativeHandle) {
				disposeNativeHandle(nativeHandle);
			}
		});
	}

	private static native void disposeNativeHandle(long nativeHandle);
	public native void newBuddyNotification(String accountID, String from, int status, String lineStatus);
	public native void serverError(String accountId, String error, String message);
	public native void subscriptionStateChanged(String accountID, String uri, int status);
};
