/*
 * Holds one processed fetal heart reading: the rate value plus raw wave bytes and optional sound
 * bytes. It implements both Parcelable and Serializable, and FhrData relies on the Serializable
 * side when it parcels its list.
 */
package com.bm.ui.bluetooth.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 经过处理的胎心音数据</br>
 */

public class FhrRecord implements Parcelable, Serializable {

    public int fhr;
    public byte[] wave;
    public byte[] sound;

    public FhrRecord() {
    }

    /**
     * Leaves sound null.
     */
    public FhrRecord(int fhr, byte[] wave) {
        this.fhr = fhr;
        this.wave = wave;
    }

    public FhrRecord(int fhr, byte[] wave, byte[] sound) {
        this.fhr = fhr;
        this.wave = wave;
        this.sound = sound;
    }

    public static final Parcelable.Creator<FhrRecord> CREATOR = new Creator<FhrRecord>() {
        @Override
        public FhrRecord[] newArray(int size) {
            return new FhrRecord[size];
        }

        @Override
        public FhrRecord createFromParcel(Parcel source) {
            FhrRecord fhr = new FhrRecord();
            fhr.fhr = source.readInt();
            // createByteArray returns null when writeByteArray was given null, so a record without
            // sound keeps a null sound after the round trip.
            fhr.wave = source.createByteArray();
            fhr.sound = source.createByteArray();
            return fhr;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fhr);
        dest.writeByteArray(wave);
        dest.writeByteArray(sound);
    }
}
