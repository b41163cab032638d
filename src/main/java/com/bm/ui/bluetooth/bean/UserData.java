/*
 * Carries a user's age and height between processes as a Parcelable, and is also Serializable;
 * writeToParcel and the CREATOR must keep the same order, age then height, since a Parcel holds no
 * field names.
 */
package com.bm.ui.bluetooth.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 用户数据(年龄, 身高), 体重秤策略用于请求测量</br>
 */
public class UserData implements Parcelable, Serializable {

	public int age;
	public int height;

	public UserData(int age, int height) {
		this.age = age;
		this.height = height;
	}

	public int getAge() {
		return age;
	}

	public int getHeight() {
		return height;
	}

	public static final Parcelable.Creator<UserData> CREATOR = new Creator<UserData>() {
		@Override
		public UserData[] newArray(int size) {
			return new UserData[size];
		}

		// Java evaluates constructor arguments left to right, so the first readInt becomes age.
		@Override
		public UserData createFromParcel(Parcel source) {
			// The reads follow the write order: age, then height.
			UserData bean = new UserData(source.readInt(), source.readInt());
			return bean;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.age);
		dest.writeInt(this.height);
	}

}
