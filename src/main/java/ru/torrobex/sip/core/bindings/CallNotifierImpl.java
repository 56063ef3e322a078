/*
 * Implements CallNotifier entirely with native methods over a handle held by NativeBase, so each
 * callback invoked on it runs in native code rather than in Java. The constructor gives NativeBase
 * the handle and a Disposer that frees it through the static disposeNativeHandle. Several
 * parameter names differ from the interface, but Java matches them by position, so the argument
 * order the interface declares is what reaches native code.
 */
package ru.torrobex.sip.core.bindings;

import java.util.List;
import java.util.Map;

import ru.torrobex.sip.core.internal.NativeBase;

/**
 * Native implementation of CallNotifier backed by a native handle.
 */
class CallNotifierImpl extends NativeBase implements CallNotifier {

    /**
     * The invoker argument is neither stored nor passed on. Only the handle and the disposer go to
     * NativeBase.
     */
    protected CallNotifierImpl(final long handle, final Object invoker) {
        super(handle, // handle in native
                new Disposer() { // disposer (inherited by NativeBase)
                    public void disposeNative(final long handle) {
                        disposeNativeHandle(handle);
                    }
                });
    }

    /**
     * Static, so the anonymous Disposer can call it with just the handle, needing no instance.
     */
    private static native void disposeNativeHandle(final long handle);

    @Override
    public native void incomingCall(final String accountId, final String callId, final String from);

    /**
     * Named accountId, from, message here, but the interface calls these positions accountId,
     * callId, from. Callers must follow the interface order.
     */
    @Override
    public native void incomingCallWithMedia(final String accountId, final String from, final String message, final List<Map<String, String>> mediaList);

    @Override
    public native void callStateChanged(final String accountId, final String callId, final String callState, int detailCode);

    @Override
    public native void conferenceChanged(final String accountId, final String confId, final String state);
    @Override
    public native void conferenceCreated(final String accountId, final String confId);
    @Override
    public native void conferenceRemoved(final String accountId, final String confId);

    @Override
    public native void incomingMessage(final String accountId, final String fromCall, final String from,
      final Map<String, String> messages);

    @Override
    public native void voiceMailNotify(final String accountId, final int newMsgCount, final int inboxMessageCount,
      final int oldMessageCount);

    @Override
    public native void transferSucceeded();

    @Override
    public native void transferFailed();

    @Override
    public native void peerHold(final String accountId, final boolean holding);

    @Override
    public native void audioMuted(final String accountId, final boolean muted);

    @Override
    public native void videoMuted(final String accountId, final boolean muted);

    @Override
    public native void newCall(final String accountId, final String callId, final String newCallId);

    @Override
    public native void recordingStateChanged(final String accountId, final int state);

    @Override
    public native void recordPlaybackStopped(final String accountId);

    @Override
    public native void updatePlaybackScale(final String accountId, final int Scale, final int position);

    @Override
    public native void recordStateChange(final String accountId, final int Scale);

    @Override
    public native void remoteRecordingChanged(final String accountId, final String peerNumber, final boolean state);

    @Override
    public native void mediaChangeRequested(final String accountId, final String callId, final List<Map<String, String>> mediaList);

    @Override
    public native void mediaNegotiationStatus(final String accountId, final String callId, final List<Map<String, String>> mediaList);

    @Override
    public native void recordPlaybackFilepath(final String accountId, final String filename);

    @Override
    public native void onConferenceInfosUpdated(final String confId, final List<Map<String, String>> infos);

    @Override
    public native void onRtcpReportReceived(final String callId, final Map<String, Integer> stats);

    /**
     * The interface names the int deviceId, this override names it accountState. It is the same
     * position either way.
     */
    @Override
    public native void connectionUpdate(final String accountId, final int accountState);
    @Override
    public native void videoSenderNatResolved(final String accountId);
};
