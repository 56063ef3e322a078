/*
 * Declares callbacks for account, registration, message, audio level, media setting, hardware
 * codec and history events. Most methods return nothing. getHardwareAudioFormat returns a value,
 * while getDeviceName and getAppDataPath return void and take a List, so any answer they give has
 * to be added to that list.
 */
package ru.torrobex.sip.core.bindings;

import java.util.List;
import java.util.Map;

public interface ConfigurationNotifier
{
	void volatileAccountDetailsChanged(String accountID, Map<String, String> details);
	void volumeChanged(String device, double value);
	void accountDetailsChanged(String accountID, Map<String, String> details);
	void getDeviceName(List<String> map);
	void messageSend(String message);
	void registrationStateChanged(String accountID, String state, int detailCode, String detailString);
	HardwareAudioFormat getHardwareAudioFormat();
	void accountMessageStatusChanged(String accountId, String to, String from, String messageId, int status);
	void incomingAccountMessage(String accountId, String from, String messageId, Map<String, String> payload);
	void mediaParametersChanged(String accountId);
	void audioMeter(String id, float level);
	void activeCallsChanged(String accountID, String convUid, List<Map<String, String>> message);
	void hardwareDecodingChanged(boolean state);
	void historyChanged();
	void accountsChanged();
	void getAppDataPath(String name, List<String> ret);
	void hardwareEncodingChanged(boolean state);
};
