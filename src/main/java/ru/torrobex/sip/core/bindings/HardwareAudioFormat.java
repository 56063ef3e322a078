/*
 * Holds a hardware sample rate and frame size as public ints, storing the frame size in the
 * bufferSize field.
 */
package ru.torrobex.sip.core.bindings;

public final class HardwareAudioFormat
{
	public HardwareAudioFormat(int hardwareSampleRate, int hardwareFrameSize)
	{
		sampleRate = hardwareSampleRate;
		bufferSize = hardwareFrameSize;		
	}
	public int sampleRate;
	public int bufferSize;
  };
