/*
 * Carries one temperature reading and an optional serializable extra, parceled as a double
 * followed by a serialized object.
 */
package com.bm.ui.bluetooth.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 体温数据</br>
 */
public class TempData implements Parcelable, Serializable {

	public double temperature;
	/**
	 * Can hold any Serializable value, but its class must be loadable on the receiving side for
	 * readSerializable to rebuild it.
	 */
	public Serializable extra;

	public TempData() {
	}

	public TempData(double temperature, Serializable extra) {
		this.temperature = temperature;
		this.extra = extra;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public Serializable getExtra() {
		return extra;
	}

	public void setExtra(Serializable extra) {
		this.extra = extra;
	}

	public static final Parcelable.Creator<TempData> CREATOR = new Creator<TempData>() {
		@Override
		public TempData[] newArray(int size) {
			return new TempData[size];
		}

		@Override
		public TempData createFromParcel(Parcel source) {
			// Arguments are read in write order: temperature first, then extra.
			TempData bean = new TempData(source.readDouble(), source.readSerializable());
			return bean;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(this.temperature);
		dest.writeSerializable(this.extra);
	}

}
