/*
 * Declares video callbacks for capture start and stop, decoder start and stop, bitrate and
 * parameter changes and key-frame requests. getCameraInfo returns void, so its results go into the
 * three lists it takes.
 */
package ru.torrobex.sip.core.bindings;

import java.util.List;

public interface VideoNotifier
{
	void getCameraInfo(String camera, List<Integer> formats, List<Long> sizes, List<Long> rates);
	void decodingStopped(String id, String shmPath, boolean isMixer);
	void setBitrate(String id, int  br);
	void setParameters(String id, int width, int height, int rate, int bitrate);
	void stopCapture(String id);
	void startCapture(String id);
	void decodingStarted(String id, String shmPath, int w, int h, boolean isMixer);
	void requestKeyFrame(String id);

};
