/*
 * Holds one weight reading, a double plus a Serializable extra with further figures, for passing
 * between processes as a Parcelable; the empty constructor and setters let it be filled in steps,
 * and writeToParcel and the CREATOR agree on weight first, then extra.
 */
package com.bm.ui.bluetooth.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 体重数据</br>
 */
public class WtData implements Parcelable, Serializable {

	public double weight;
	/**
	 * The body figures; written with writeSerializable, like TempData's extra.
	 */
	public Serializable extra;

	public WtData() {
	}

	public WtData(double weight, Serializable extra) {
		this.weight = weight;
		this.extra = extra;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public void setExtra(Serializable extra) {
		this.extra = extra;
	}

	public static final Parcelable.Creator<WtData> CREATOR = new Creator<WtData>() {
		@Override
		public WtData[] newArray(int size) {
			return new WtData[size];
		}

		// The double is read first because Java evaluates constructor arguments left to right.
		@Override
		public WtData createFromParcel(Parcel source) {
			// The reads follow the write order: the double first, then the serialized extra.
			WtData bean = new WtData(source.readDouble(), source.readSerializable());
			return bean;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(this.weight);
		dest.writeSerializable(this.extra);
	}

}
