/*
 * Declares the call-event callbacks that come up from the native layer: incoming calls, call state
 * changes, conference changes, messages, voicemail counts, transfer results, recording and
 * playback, hold and mute, media negotiation, RTCP statistics and connection updates.
 * Client.loadSignals takes an implementation of it together with the configuration, presence and
 * video handlers.
 */
package ru.torrobex.sip.core.bindings;

import java.util.List;
import java.util.Map;

/**
 * Callbacks for call events coming from the native layer.
 */
public interface CallNotifier {
  public void incomingCall(final String accountId, final String callId, final String from);
  public void incomingCallWithMedia(final String accountId, final String callId, final String from,
    final List<Map<String, String>> mediaList);
  /**
   * Takes account, call, state text and an int detail code, the same order
   * SdkCall.callStateChanged takes them in.
   */
  public void callStateChanged(final String accountId, final String callId, final String state, final int code);
  public void conferenceCreated(final String accountId, final String confId);
  public void conferenceChanged(final String accountId, final String confId, final String state);
  public void conferenceRemoved(final String accountId, final String confId);
  public void newCall(final String accountId, final String confId, final String uri);
  public void incomingMessage(final String accountId, final String callId, final String from,
    final Map<String, String> messages);
  public void voiceMailNotify(final String accountId, final int newVoiceMails, final int newTotalVoiceMails,
    final int oldTotalVoiceMails);
  public void transferSucceeded();
  public void transferFailed();
  public void recordingStateChanged(final String accountId, final int state);
  public void recordPlaybackStopped(final String accountId);
  public void updatePlaybackScale(final String accountId, final int newScale, final int newPos);
  public void recordStateChange(final String accountId, final int newState);
  public void peerHold(final String accountId, final boolean state);
  public void audioMuted(final String accountId, final boolean state);
  public void videoMuted(final String accountId, final boolean state);
  public void remoteRecordingChanged(final String accountId, final String callId, final boolean state);
  /**
   * Each map in the list describes one media entry. The same list shape is used by
   * CallController.acceptWithMedia and requestMediaChange.
   */
  public void mediaChangeRequested(final String accountId, final String callId, final List<Map<String, String>> mediaList);
  public void mediaNegotiationStatus(final String accountId, final String callId, final List<Map<String, String>> mediaList);
  public void recordPlaybackFilepath(final String accountId, final String id);


  /**
   * This callback and the next are keyed only by conference or call ID and carry no account ID.
   */
  public void onConferenceInfosUpdated(final String confId, final List<Map<String, String>> conferenceInfo);
  public void onRtcpReportReceived(final String callId, final Map<String, Integer> stats);
  public void connectionUpdate(final String accountId, final int deviceId);
  public void videoSenderNatResolved(final String accountId);
}
