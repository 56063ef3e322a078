/*
 * Turns a user quality level, scaled by a signal percentage, into a level from 0 to 4 and picks
 * the matching signal-strength drawable.
 */
package ru.torrobex.mobilelk.helper;

import ru.torrobex.mobilelk.R;

public class SignalQuality {
	
	private int fps = 0;
	private int packetLost = 0;
	private int bitrate = 0;
	
	private int userQuality = 4;
	/**
	 * Stays 0 until calcQuality or choseQualityImgRes runs.
	 */
	private int qualityImgRes;

	private int signalQualityPercent = 100;
	private int signalQuality = 4;
	
	public SignalQuality() {	
	}
	
	public void calcQuality() {
		// Integer arithmetic truncates: userQuality 4 at 60 percent gives 240 / 100 = 2, which is
		// shown as signal_quality_3.
		signalQuality = (userQuality * signalQualityPercent) / 100;
		choseQualityImgRes();
	}
	
	public void choseQualityImgRes() {
		
		// Levels 0 to 4 map to images 1 to 5, one higher than the level; any other level shows
		// image 1.
		switch (signalQuality) {
		case 0:
			qualityImgRes = R.drawable.signal_quality_1;
			break;

		case 1:
			qualityImgRes = R.drawable.signal_quality_2;
			break;

		case 2:
			qualityImgRes = R.drawable.signal_quality_3;
			break;

		case 3:
			qualityImgRes = R.drawable.signal_quality_4;
			break;

		case 4:
			qualityImgRes = R.drawable.signal_quality_5;
			break;

		default:
			qualityImgRes = R.drawable.signal_quality_1;
			break;
		}
	}
	
	public int getQualityImgRes() {
		return qualityImgRes;
	}
	
	public int getFps() {
		return fps;
	}
	
	public int packetLoss() {
		return packetLost;
	}
	
	public int getBitrate() {
		return bitrate;
	}
	
	public void setUserQuality(int qual) {
		userQuality = qual;
	}
	
	public int getUserQuality() {
		return userQuality;
	}
	
	public int getSignalQualityPercent() {
		return signalQualityPercent;
	}

	public int getSignalQuality() {
		return signalQuality;
	}
}
