/*
 * Exposes account, messaging, codec, audio device, recording, moderator and network settings to
 * Java as static native methods, so the methods keep no Java-side state between calls. Results
 * come back as strings, numbers, lists and String-to-String maps. Values that one call returns,
 * such as message IDs and codec IDs, are passed into other calls. The constructor only stores
 * name, and none of the static methods read it.
 */
package ru.torrobex.sip.core.bindings;

import java.util.List;
import java.util.Map;

public final class ConfigurationController {	
	public ConfigurationController(String name) {
		this.name = name;
	}
	public String name;
	/**
	 * Declared native, so its body comes from a linked native library; calling this or any other
	 * method here before that library is loaded throws UnsatisfiedLinkError.
	 */
	public static native Map<String, String> getVolatileAccountDetails(String accountID);
	public static native void setAccountActive(String accountID, boolean active);
	public static native Map<String, String> getAccountDetails(String accountID);
	/**
	 * The messageId is a long, the type that sendTextMessage returns; getMessageStatus takes the
	 * same pair of account ID and message ID.
	 */
	public static native boolean cancelMessage(String accountID, long messageId);
	/**
	 * Passes the Transport enum constant itself to native code, not its int value field.
	 */
	public static native boolean switchTransport(String accountId, Transport transport);
	public static native void setDefaultModerator(String accountID, String peerURI, boolean state);
	public static native void muteCapture(boolean mute);
	public static native void muteDtmf(boolean mute);
	public static native void mutePlayback(boolean mute);
	public static native double getVolume(String device);
	public static native void connectivityChanged();
	public static native void setAllModerators(String accountID, boolean allModerators);
	public static native void setAudioMeterState(String id, boolean state);
	public static native List<String> getAudioOutputDeviceList();
	public static native List<String> getAudioPluginList();
	/**
	 * Codec IDs are long values here, as in getCodecList, getCodecDetails, setCodecDetails and
	 * setActiveCodecList.
	 */
	public static native List<Long> getActiveCodecList(String accountID);
	public static native void startAudio();
	public static native List<Map<String, String>> getCredentials(String accountId);
	public static native boolean isAgcEnabled();
	public static native void setAccountsOrder(String order);
	public static native String getAddrFromInterfaceName(String interfaceName);
	public static native int getHistoryLimit();
	public static native boolean isPlaybackMuted();
	public static native void setIsAlwaysRecording(boolean isAlwaysRecording);
	/**
	 * Selects an input device by int index; getAudioInputDeviceIndex maps a device name to an int,
	 * and getAudioInputDeviceList returns names as strings.
	 */
	public static native void setAudioInputDevice(int index);
	public static native void setRecordPreview(boolean enable);
	public static native int getAudioOutputDeviceIndex(String name);
	public static native boolean isCaptureMuted();
	public static native List<Integer> getCurrentAudioDevicesIndex();
	public static native void setVolume(String device, double value);
	public static native String getEchoCancellerState();
	public static native void setEchoCancellerState(String state);
	public static native void setRingingTimeout(int timeout);
	public static native boolean isLocalModeratorsEnabled(String id);
	public static native boolean isDtmfMuted();
	public static native int getRingingTimeout();
	public static native void setVADState(boolean state);
	public static native boolean isRingtoneMuted();
	public static native void setAgcState(boolean state);
	public static native boolean setAudioManager(String api);
	public static native void sendRegister(String accountID, boolean expire);
	/**
	 * Returns a long message ID; cancelMessage and getMessageStatus take a long message ID
	 * together with an account ID.
	 */
	public static native long sendTextMessage(String accountID, String to, Map<String, String> payloads);
	public static native void monitor(boolean continuous);
	public static native int getRecordQuality();
	public static native int getMessageStatus(String accountID, long messageId);
	public static native List<String> getSupportedAudioManagers();
	public static native List<String> getAudioInputDeviceList();
	public static native Map<String, String> getCodecDetails(String accountID, long codecId);
	public static native void setAccountDetails(String accountID, Map<String, String> details);
	public static native void setCredentials(String accountID, List<Map<String, String>> credentials);
	public static native void setRecordPath(String recPath);
	public static native String getRecordPath();
	public static native String getCurrentAudioOutputPlugin();
	public static native String applicationProxy();
	public static native void setRecordQuality(int quality);
	public static native boolean isVADEnabled();
	public static native void registerAllAccounts();
	public static native void removeAccount(String accountID);
	public static native List<String> getAllIpInterface();
	public static native List<String> getAllIpInterfaceByName();
	public static native void setAudioOutputDevice(int index);
	public static native List<Long> getCodecList();
	public static native void setAudioPlugin(String audioPlugin);
	/**
	 * Takes a String-to-String details map, the same shape getAccountTemplate returns for an
	 * account type, and returns a String; removeAccount and the other account calls take account
	 * IDs as Strings.
	 */
	public static native String addAccount(Map<String, String> details, String accountType);
	public static native Map<String, String> getAccountTemplate(String accountType);
	public static native int getAudioInputDeviceIndex(String sinkName);
	public static native List<String> getDefaultModerators(String accountID);
	/**
	 * The parameter is named days; getHistoryLimit returns the limit as an int.
	 */
	public static native void setHistoryLimit(int days);
	public static native boolean setCodecDetails(String accountID, long codecId, Map<String, String> details);
	public static native void setActiveCodecList(String accountID, List<Long> list);
	public static native List<String> getAccountList();
	public static native void setNoiseSuppressState(String state);
	public static native boolean isAudioMeterActive(String id);
	public static native String getHomePath();
	public static native void setAudioRingtoneDevice(int index);
	public static native boolean getRecordPreview();
	public static native void muteRingtone(boolean mute);
	public static native String getNoiseSuppressState();
	public static native boolean getIsAlwaysRecording();
	public static native void enableLocalModerators(String accountID, boolean localModeratorsEnabled);
	public static native String getAudioManager();
	public static native boolean isAllModerators(String accountID);
};
