/*
 * Carries a renderer's width, height and frame rate as ints and lets Android pass it between
 * components as a Parcelable; the default constructor sets all three to 0.
 */
package ru.torrobex.sip.core.bindings;

import android.os.Parcel;
import android.os.Parcelable;

public final class RendererConfiguration implements Parcelable
{
	public RendererConfiguration()
	{
		width = 0;
		height = 0;
		fps = 0;
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them: width, height, then fps. Changing
	 * one order without the other mixes up the values.
	 */
	private RendererConfiguration(Parcel in_parcel)
	{
		width = in_parcel.readInt();
		height = in_parcel.readInt();
		fps = in_parcel.readInt();		
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out_parcel, int flags)
	{
		out_parcel.writeInt(width);
		out_parcel.writeInt(height);
		out_parcel.writeInt(fps);
	}

	public static final Parcelable.Creator<RendererConfiguration> CREATOR = new Parcelable.Creator<RendererConfiguration>() {
		@Override
		public RendererConfiguration createFromParcel(Parcel parcel)
		{
			return new RendererConfiguration(parcel);
		}
		
		@Override
		public RendererConfiguration[] newArray(int size)
		{
			return new RendererConfiguration[size];
		}
	};
	
	public int width;
	public int height;
	public int fps;
};
