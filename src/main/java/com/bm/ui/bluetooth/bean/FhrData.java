/*
 * Collects the processed fetal heart records of one session between a start time and an end time.
 * It is Parcelable for binder transfer, but all three fields are written with writeSerializable.
 * The list and every FhrRecord inside it are therefore Java-serialized rather than parceled field
 * by field.
 */
package com.bm.ui.bluetooth.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 经过处理的胎心仪数据</br>
 * <p/>
 */
public class FhrData implements Parcelable, Serializable {

    public Date startTime;
    public Date endTime;
    /**
     * Starts as an empty list so that addData works on an object made with the no-arg constructor;
     * the three-argument constructor replaces it with the list it is given.
     */
    public List<FhrRecord> datas = new ArrayList<FhrRecord>();

    public FhrData() {
    }

    public FhrData(Date startTime, Date endTime, List<FhrRecord> datas) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.datas = datas;
    }

    public void addData(FhrRecord record) {
        this.datas.add(record);
    }

    public static final Parcelable.Creator<FhrData> CREATOR = new Creator<FhrData>() {
        @Override
        public FhrData[] newArray(int size) {
            return new FhrData[size];
        }

        @Override
        public FhrData createFromParcel(Parcel source) {
            FhrData fhr = new FhrData();
            fhr.startTime = (Date) source.readSerializable();
            fhr.endTime = (Date) source.readSerializable();
            // Reads back whatever list type was written, in the same order as writeToParcel.
            fhr.datas = (List<FhrRecord>) source.readSerializable();
            return fhr;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(startTime);
        dest.writeSerializable(endTime);
        // The cast needs the runtime list to be Serializable; ArrayList is.
        dest.writeSerializable((Serializable) datas);
    }
}
