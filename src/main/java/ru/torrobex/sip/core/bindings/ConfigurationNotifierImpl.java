/*
 * Implements ConfigurationNotifier with native methods on a NativeBase that holds a native handle.
 * The only Java code is the constructor, which gives NativeBase a Disposer that frees that handle
 * through disposeNativeHandle.
 */
package ru.torrobex.sip.core.bindings;

import java.util.List;
import java.util.Map;

import ru.torrobex.sip.core.internal.NativeBase;

class ConfigurationNotifierImpl extends NativeBase implements ConfigurationNotifier
{
	protected ConfigurationNotifierImpl(long nativeHandle, Object hintNoDispose) {
		// This anonymous Disposer is created inside the super(...) call, so it has no enclosing
		// instance and can reach only static members; disposeNativeHandle is therefore static and
		// takes the handle as its argument.
		super(nativeHandle, new NativeBase.Disposer() {
			@Override
			public void disposeNative(long nativeHandle) {
				disposeNativeHandle(nativeHandle);
			}
		});
	}

	private static native void disposeNativeHandle(long nativeHandle);
	public native void volatileAccountDetailsChanged(String accountID, Map<String, String> details);
	public native void volumeChanged(String device, double value);
	public native void accountDetailsChanged(String accountID, Map<String, String> details);
	public native void getDeviceName(List<String> map);
	public native void messageSend(String message);
	public native void registrationStateChanged(String accountID, String state, int detailCode, String detailString);
	public native HardwareAudioFormat getHardwareAudioFormat();
	public native void accountMessageStatusChanged(String accountId, String to, String from, String messageId, int status);
	public native void incomingAccountMessage(String accountId, String from, String messageId, Map<String, String> payload);
	public native void mediaParametersChanged(String accountId);
	public native void audioMeter(String id, float level);
	public native void activeCallsChanged(String accountID, String convUid, List<Map<String, String>> message);
	public native void hardwareDecodingChanged(boolean state);
	public native void historyChanged();
	public native void accountsChanged();
	public native void getAppDataPath(String name, List<String> ret);
	public native void hardwareEncodingChanged(boolean state);
};
