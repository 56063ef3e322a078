package ru.torrobex.sip.core.bindings;

import java.util.List;
import java.util.Map;

/**
 * This class allows you to manage or query calls
 */
public final class CallController {
  /**
   * The only instance state. Every method here is static native and so never reads it; calls work
   * without constructing an instance.
   */
  public String name;

  /**
   * Only stores the name. Native calls do not need an instance.
   */
  public CallController(final String name) {
    this.name = name;
  }

  // ---------------------------
  // Native methods
  // ---------------------------

  /**
   * Place a call
   *
   * @param accountId The account ID to place the call from
   * @param to The user's remote sip address
   */
  public static native String placeCall(final String accountId, final String to);

  /**
   * Like placeCall, but passes a media list, one map per stream. The list and maps go to the
   * native layer unchanged, and the returned string comes straight from it.
   */
  public static native String placeCallWithMedia(final String account_id, final String to,
    final List<Map<String, String>> mediaList);

  /**
   * Send a texting message
   *
   * @param localId The account Id sending the message
   * @param to The remote account's id
   * @param message A hash map. The key is the content-type and the value is the
   * message
   * @param deliver_now Deliver the message immediately or send it later
   */
  public static native void sendTextMessage(final String localId, final String to,
    final Map<String, String> message, final boolean deliver_now);

  /**
   * Accept an incoming call
   *
   * @param accountId The account ID receiving the call
   * @param callId The call ID to accept
   * @return true if the call was accepted
   */
  public static native boolean accept(final String accountId, final String callId);

  /***
   * Accept an incoming call with media
   *
   * @param accountId The account ID receiving the call
   * @param callId The call ID to accept
   * @param mediaList The media to accept the call with
   * @return true if the operation is successful
   */
  public static native boolean acceptWithMedia(final String accountId, final String callId,
    final List<Map<String, String>> mediaList);

  /**
   * Refuse an incoming call
   *
   * @param accountId The account ID refusing the call
   * @param callId The call ID to refuse
   * @return true if the call was refused successfully
   */
  public static native boolean refuse(final String accountId, final String callId);

  /**
   * Hang up a call
   *
   * @param accountId The account ID hanging up the call
   * @param callId The call ID to hang up
   * @return true if the call was hung up successfully
   */
  public static native boolean hangUp(final String accountId, final String callId);

  /**
   * Hold a call
   *
   * @param accountId The account ID holding the call
   * @param callId The call ID to hold
   * @return true if the call was placed on hold
   */
  public static native boolean hold(final String accountId, final String callId);

  /**
   * Join two participants in a call
   *
   * @param accountId The account ID to use
   * @param callId_1 The call ID to join
   * @param callId_2 The second call ID to join
   * @return true if the participants were joined
   */
  public static native boolean joinConference(final String accountId, final String confId, final String callId_1,
    final String callId_2);

  /**
   * Add a participant to a conference
   *
   * @param accountId The account ID to use
   * @param participant The sip address of the participant
   * @return true if the participant was successfully added
   */
  public static native boolean addParticipant(final String accountId, final String confId, final String participant,
    final String accountUri);

  /**
   * Add the main participant
   *
   * @param participant The sip address of the participant
   * @return true if the main participant was successfully added
   */
  public static native boolean addMainParticipant(final String accountId, final String participant);

  /**
   * Unhold a call
   *
   * @param accountId The account ID holding the call
   * @param callId The call ID to unhold
   * @return true if the call was placed off hold
   */
  public static native boolean unhold(final String accountId, final String callId);

  /**
   * Hold a conference
   *
   * @param accountId The account ID holding the call
   * @param confId The conference ID to hold
   * @return true if the conference was placed on hold
   */
  public static native boolean holdConference(final String accountId, final String confId);

  /**
   * Unhold a conference
   *
   * @param accountId The account ID holding the call
   * @param confId The conference ID to unhold
   * @return true if the conference was placed off hold
   */
  public static native boolean unholdConference(final String accountId, final String confId);

  /**
   * Get the details of a call
   *
   * @param accountId The account ID to query
   * @param callId The call ID to query
   * @return the call details
   */
  public static native Map<String,String> getCallDetails(final String accountId, final String callId);

  /**
   * Get the current calls for an account
   *
   * @param accountId The account ID to query
   * @return An array of Call IDs
   */
  public static native List<String> getCallList(final String accountId);

  /**
   * Transfer a call to another call
   *
   * @param accountId The account ID to use
   * @param sourceCallId The call ID of the call to transfer
   * @param targetCallId The call ID of the call to receive the transfer
   * @return true if success
   */
  public static native boolean attendedTransfer(final String accountId, final String sourceCallId,
    final String targetCallId);

  /**
   * Place a call to another user and transfer to them when they answer
   *
   * @param accountId The account ID to use
   * @param callId The call ID of the call to transfer
   * @param to The remote user's address
   * @return true if success
   */
  public static native boolean transfer(final String accountId, final String callId, final String to);

  /**
   * Play a DTMF tone
   *
   * @param code the DTMF digit
   */
  public static native void playDTMF(final String code);

  /**
   * Set if an account is recording a conversation
   *
   * @param accountId The account ID to set
   * @param callId The call ID to set
   */
  public static native void setRecording(final String accountId, final String callId);

  /**
   * Toggle the recording status of a conversation
   *
   * @param accountId The account ID to set
   * @param callId The call ID to set
   * @return if we are recording or not
   */
  public static native boolean toggleRecording(final String accountId, final String callId);

  /**
   * Get the recording status of a conversation
   *
   * @param accountId The account ID to set
   * @param callId The call ID to set
   * @return if we are recording or not
   */
  public static native boolean getIsRecording(final String accountId, final String callId);

  /**
   * Detach a conference participant
   *
   * @param accountId The account ID to use
   * @param callId the call ID to detach
   * @return true if the participant was detached
   */
  public static native boolean detachParticipant(final String accountId, final String callId);

  /**
   * Detach the participant currently on the main view
   *
   * @return true if the participant was detached
   */
  public static native boolean detachLocalParticipant();

  /**
   * Switch input on the current video call.
   * Switches camera input from camera to screen or the desktop to desktop.
   * For example if the local user is sharing a WxH desktop, the remote peer will see
   * a blank WxH screen. If then the local user switch the input to the desktop, the
   * remote will see the local user desktop.
   *
   * @param accountId
   * @param device
   * @return true if input has been switched, false otherwise
   */
  public static native boolean switchInput(final String accountId, final String callId, final String device);

  /**
   * Switch secondary input on the current video call.
   * This is designed to support multi-stream.
   *
   * @param accountId
   * @param device
   * @return true if input has been switched, false otherwise
   */
  public static native boolean switchSecondaryInput(final String accountId, final String callId, final String device);

  /**
   * Attach local video to account.
   * This will determine how the preview looks once the user is in a conference.
   *
   * @param accountId The account ID to use
   * @param callId The call ID to use
   * @param state attach or detach the local video
   */
  public static native void attachLocalVideo(final String accountId, final String callId, final boolean state);

  /**
   * @param tone Code for which a tone must be set
   * @param toneStart Frequency of the tone
   */
  public static native void startTone(final int tone, final int toneStart);

  /**
   * Returns the conference infos from callId. Querry GUI_CONF_INFOS from
   * Manager the conference list and returns their details
   *
   * @param accountId The account ID to find
   * @param callId The call ID to study
   * @return the conference infos
   */
  public static native List<Map<String, String>> getConferenceInfos(final String accountId, final String callId);

  /**
   * Set a conference to a specific layout
   *
   * @param accountId The account ID to use
   * @param callId The call ID to use
   * @param layout The layout to put this conference in
   */
  public static native void setConferenceLayout(final String accountId, final String callId, final long layout);

  /**
   * Hang up a conference
   *
   * @param accountId The account ID to use
   * @param confId The conference ID to hang up
   * @return true if the operation is successful
   */
  public static native boolean hangUpConference(final String accountId, final String confId);

  /**
   * Put a participant on raise hand mode (Or remove raise hand mode)
   *
   * @param accountId The account ID to use
   * @param confId The conference ID of the participant
   * @param uri The uri of the participant
   * @param raisedHand Set him as active or inactive
   */
  public static native void raiseParticipantHand(final String accountId, final String confId, final String uri,
    final boolean raisedHand);

  /**
   * Put a call on raise hand mode (Or remove raise hand mode)
   *
   * @param accountId The account ID to use
   * @param confId The conference ID of the participant
   * @param deviceId The device ID of the participant
   * @param uri The uri of the participant
   * @param raisedHand Set him as active or inactive
   */
  public static native void raiseHand(final String accountId, final String confId, final String deviceId,
    final String uri, final boolean raisedHand);

  /**
   * Mute a media stream
   *
   * @param accountId The account ID to use
   * @param state Mute/unmute stream
   */
  public static native void muteStream(final String accountId, final String confId, final String deviceId,
    final String sinkId, final String streamId, final boolean state);

  /***
   *
   * @param accountId The account ID to use
   * @param confId The conference ID of the participant
   * @param uri The participant uri
   * @param state mute or unmute audio
   */
  public static native void muteParticipant(final String accountId, final String confId, final String uri,
    final boolean state);

  /**
   *
   * @param accountId The account ID to use
   * @param confId The conference ID of the participant
   * @param uri The participant uri
   * @param state mute or unmute audio
   */
  public static native boolean muteLocalMedia(final String accountId, final String confId, final String uri,
    final boolean state);

  /**
   * Set a participant as the active one
   *
   * @param accountId The account ID to use
   * @param confId The conference ID of the participant
   * @param deviceId The device ID of the participant
   */
  public static native void setActiveParticipant(final String accountId, final String confId, final String deviceId);

  /**
   * Set a stream as active for a conference participant
   *
   * @param accountId The account ID to use
   * @param confId The conference ID of the participant
   * @param deviceId The device ID of the participant
   * @param participantId The participant
   */
  public static native void setActiveStream(final String accountId, final String confId, final String deviceId,
    final String participantId, final String sinkId, final boolean state);

  /***
   * Get a list of participants for a conference
   *
   * @param accountId The account ID to use
   * @param confId The conference ID to use
   * @return a list of contacts for this conference
   */
  public static native List<String> getParticipantList(final String accountId, final String confId);

  /***
   * Get a list of conferences for an account
   *
   * @param accountId The account ID to use
   * @return a list of the conferences
   */
  public static native List<String> getConferenceList(final String accountId);

  /**
   * Get the conference ID this call is in, if any
   *
   * @param callId tho call ID to ask
   * @return a conference ID
   */
  public static native String getConferenceId(final String accountId, final String callId);

  /**
   * Takes the same account and call pair as getConferenceId; the answer comes straight from the
   * native layer.
   */
  public static native boolean isConferenceParticipant(final String accountId, final String callId);

  /**
   * Returns details as a string map, like getCallDetails does for calls; the native side defines
   * the keys.
   */
  public static native Map<String, String> getConferenceDetails(final String accountId, final String confId);

  /**
   * send start/stop for video rtp
   *
   * @param callId the call ID
   * @param mediaLabel the id of the media in the call
   * @param control start or stop the receiver
   */
  public static native void controlRTPReceiver(final String accountId, final String callId, final String mediaLabel,
    final boolean control);

  /**
   * Play a wav or opus file
   *
   * @param path the path of the file
   * @return if we could play it or not
   */
  public static native boolean startRecordedFilePlayback(final String path);

  /***
   * Stop the current playback
   */
  public static native void stopRecordedFilePlayback();

  /***
   * Seek the read head of the current playback
   *
   * @param time time in seconds
   */
  public static native void recordPlaybackSeek(final double time);

  /**
   * @param mediasList send changes for media change request
   */
  public static native boolean requestMediaChange(final String accountId, final String callId,
    final List<Map<String, String>> mediasList);

  /**
   * @param mediasList send answer for media change request
   */
  public static native boolean answerMediaChangeRequest(final String accountId, final String callId,
    final List<Map<String, String>> mediasList);

  /***
   * Get the current media list
   */
  public static native List<Map<String, String>> currentMediaList(final String accountId, final String callId);

  /**
   * Create a conference from a list of participants
   *
   * @param participantList the list of participants
   */
  public static native void createConfFromParticipantList(final String accountId, final List<String> participantList);

  /**
   * join a participant to a conference
   *
   * @param accountId The account to use
   * @param sipId the id of the participant
   * @param confId the id of the conference
   * @param callId the callId of the participant
   * @param audioOnly if we start the call audio only
   * @return true if we can connect the participant
   */

  public static native boolean joinParticipant(final String accountId, final String sipId, final String confId,
    final String callId, final boolean audioOnly, final boolean mute_state);

  /**
   * state is passed through as the on/off flag for peerId in confId. There is no return value, so
   * the caller cannot tell whether it took effect.
   */
  public static native void setModerator(final String accountId, final String confId, final String peerId,
    final boolean state);
  
  /**
   * Hang up a participant from a conference
   */
  public static native void hangupParticipant(final String accountId, final String confId, final String peerUri,
    final String deviceId);
  
  /**
   * Start sending SMART_INFO events
   * @param infoRate Time interval, in ms, at which events get fired
   */
  public static native void startSmartInfo(final long infoRate);
  
  /**
   * Stop sending SMART_INFO events
   */
  public static native void stopSmartInfo();
}
