/*
 * Implements the core's VideoNotifier callbacks with empty bodies, so capture start and stop,
 * decoding start and stop, bitrate, key-frame, parameter and camera-info calls all return at once
 * without effect.
 */
package ru.torrobex.sdk_voip.ConfigurationNotifier;

import java.util.List;

import ru.torrobex.sip.core.bindings.VideoNotifier;

public class VideoNotifierImpl implements VideoNotifier {
    @Override
    public void startCapture(String camID) {

    }

    @Override
    public void stopCapture(String camID) {

    }

    @Override
    public void decodingStarted(String streamID, String shmPath, int width, int height, boolean isMixer) {

    }

    @Override
    public void decodingStopped(String streamID, String shmPath, boolean isMixer) {

    }

    @Override
    public void setBitrate(String deviceID, int bitrate) {

    }

    @Override
    public void requestKeyFrame(String deviceID) {

    }

    @Override
    public void setParameters(String deviceID, int format, int width, int height, int rate) {

    }

    /**
     * The three lists are left exactly as passed in, since nothing is added to them.
     */
    @Override
    public void getCameraInfo(String camID, List<Integer> formats, List<Long> supportedSizes, List<Long> supportedFPS) {

    }
}
