/*
 * Holds the read and notify characteristic UUIDs of a low-energy device and parcels them as two
 * strings, so that getDeviceExtention can return them across the binder.
 */
package com.bm.ui.bluetooth.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 低功耗蓝牙设备的扩展信息
 */
public class DeviceBeanExt implements Parcelable {

	public String readUUID;
	public String notifyUUID;

	public DeviceBeanExt(String readUUID, String notifyUUID) {
		this.readUUID = readUUID;
		this.notifyUUID = notifyUUID;
	}

	public static final Parcelable.Creator<DeviceBeanExt> CREATOR = new Creator<DeviceBeanExt>() {
		@Override
		public DeviceBeanExt[] newArray(int size) {
			return new DeviceBeanExt[size];
		}

		@Override
		public DeviceBeanExt createFromParcel(Parcel source) {
			// Arguments are read in write order: readUUID first, then notifyUUID.
			DeviceBeanExt bean = new DeviceBeanExt(source.readString(), source.readString());
			return bean;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(readUUID);
		dest.writeString(notifyUUID);
	}
}
