/*
 * Exposes video device, capture, decoding and encoding acceleration, native window, local
 * recording and shared-memory sink controls as static native methods. Native windows are handled
 * as long values: acquireNativeWindow turns an Android Surface into one, and
 * setNativeWindowGeometry and releaseNativeWindow take it. Camera frames and encoded packets enter
 * through captureVideoFrame and captureVideoPacket, each with a rotation per call. As in the other
 * controllers, the constructor only stores name.
 */
package ru.torrobex.sip.core.bindings;

import android.media.Image;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public final class VideoController {	
	public VideoController(String name) {
		this.name = name;
	}
	public String name;
	public static native long acquireNativeWindow(Surface nativeWindow);
	public static native boolean closeVideoInput(String path);
	/**
	 * The callback is passed as a long; unregisterVideoCallback takes the same id and long pair.
	 */
	public static native boolean registerVideoCallback(String id, long videoCallback);
	public static native String startLocalMediaRecorder(String id, String filepath);
	public static native void setDeviceOrientation(String id, int angle);
	public static native void setDecodingAccelerated(boolean state);
	public static native String getDefaultDevice();
	public static native void addVideoDevice(String node);
	public static native void captureVideoFrame(String id, Image frame, int rotation);
	public static native void setDefaultDevice(String device);
	public static native void startAudioDevice();
	public static native void startShmSink(String shmPath, boolean start);
	public static native Map<String, String> getRenderer(String id);
	public static native boolean getEncodingAccelerated();
	public static native void captureVideoPacket(String id, ByteBuffer buffer, int bufferSize, int rotation, boolean isKeyFrame, long presentationTime, int playerIndex);
	public static native void setNativeWindowGeometry(long nativeWindow, int width, int height);
	public static native void applySettings(String name, Map<String, String> settings);
	public static native String openVideoInput(String param);
	public static native void unregisterVideoCallback(String id, long videoCallback);
	public static native void removeVideoDevice(String node);
	public static native boolean getDecodingAccelerated();
	public static native void stopAudioDevice();
	public static native void setEncodingAccelerated(boolean state);
	public static native void releaseNativeWindow(long nativeWindow);
	public static native void stopLocalRecorder(String path);
	/**
	 * Returns a map nested two levels deep, keyed by strings at each level, with lists of strings
	 * at the bottom.
	 */
	public static native Map<String, Map<String, List<String>>> getCapabilities(String name);
	public static native List<String> getDeviceList();
	public static native Map<String, String> getSettings(String name);
};
