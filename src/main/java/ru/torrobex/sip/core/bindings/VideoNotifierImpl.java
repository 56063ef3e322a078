/*
 * Implements VideoNotifier with native methods over a native handle held by NativeBase. The only
 * Java code is the constructor, which hands NativeBase a Disposer that releases the handle through
 * disposeNativeHandle.
 */
package ru.torrobex.sip.core.bindings;

import java.util.List;

import ru.torrobex.sip.core.internal.NativeBase;

class VideoNotifierImpl extends NativeBase implements VideoNotifier
{
	protected VideoNotifierImpl(long nativeHandle, Object hintNoDispose) {
		super(nativeHandle, new NativeBase.Disposer() {
			@Override
			public void disposeNative(long nativeHandle) {
				disposeNativeHandle(nativeHandle);
			}
		});
	}

	/**
	 * Static, so the Disposer built inside the super(...) call, which has no enclosing instance,
	 * can call it with just the handle.
	 */
	private static native void disposeNativeHandle(long nativeHandle);
	public native void getCameraInfo(String camera, List<Integer> formats, List<Long> sizes, List<Long> rates);
	public native void decodingStopped(String id, String shmPath, boolean isMixer);
	public native void setBitrate(String id, int  br);
	public native void setParameters(String id, int width, int height, int rate, int bitrate);
	public native void stopCapture(String id);
	public native void startCapture(String id);
	public native void decodingStarted(String id, String shmPath, int w, int h, boolean isMixer);
	public native void requestKeyFrame(String id);

};
