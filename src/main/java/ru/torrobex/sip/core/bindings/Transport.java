/*
 * Gives each transport a fixed int value: TCP is 0 and UDP is 1.
 */
package ru.torrobex.sip.core.bindings;

public enum Transport {
	TCP(0), UDP(1);
	Transport(int value)
	{
		this.value = value;
	}
	public final int value;
};
