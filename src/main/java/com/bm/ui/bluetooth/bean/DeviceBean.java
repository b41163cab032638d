/*
 * Describes one supported Bluetooth device: a name regex, strategy class names for classic and
 * low-energy transfer, a pairing PIN, UUIDs and the supported transports. match decides whether a
 * discovered device name belongs to this entry. The Parcelable methods let the bean cross the
 * IStrategyProvider binder.
 */
package com.bm.ui.bluetooth.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanbelor.plugin.bt.util.Util;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * 设备信息实体
 */
public class DeviceBean implements Serializable, Parcelable {
    public DeviceType deviceType;//设备类型
    public String pattern;//设备名称匹配的正则表达式
    public String strategy;//设备对应的数据处理类
    public String bleStrategy;//低功耗设备的数据处理类
    public String desc;//设备描述
    public DataProcessType dataType = DataProcessType.ONCE;//数据处理方式
    public String pin = "1234"; //配对码
    public String serviceUUID;
    public String charUUID;
    public int support;//支持的传输类型(蓝牙/蓝牙低功耗)

    /**
     * The only constructor assigns every field, so the defaults on dataType and pin are always
     * replaced, even by null.
     */
    public DeviceBean(DeviceType deviceType, String pattern, String strategy, String bleStrategy,
            String desc, DataProcessType dataType, String pin,
            String serviceUuid, String charUuid, int support) {
        this.deviceType = deviceType;
        this.pattern = pattern;
        this.strategy = strategy;
        this.bleStrategy = bleStrategy;
        this.desc = desc;
        this.dataType = dataType;
        this.pin = pin;
        this.serviceUUID = serviceUuid;
        this.charUUID = charUuid;
        this.support = support;
    }


    /**
     * 根据设备名称确定当前的蓝牙设备是否能够进行数据解析</br>
     *
     * @param deviceName 蓝牙设备名
     * @return 当返回true的时候能够进行数据解析，否则不能
     */
    public boolean match(String deviceName) {
        // A null or empty name is rejected before the regex runs.
        if (Util.isEmpty(deviceName)) {
            return false;
        }
        // Pattern.matches needs the whole name to match, not just a part; for example the pattern
        // "FHR.*" accepts "FHR-01" but not "MyFHR".
        return Pattern.matches(pattern, deviceName);
    }

    public static final Parcelable.Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }

        @Override
        public DeviceBean createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads follow the write order in
            // writeToParcel: deviceType, pattern, strategy, bleStrategy, desc, dataType, pin,
            // serviceUUID, charUUID, support.
            DeviceBean bean = new DeviceBean(
                    (DeviceType) source.readSerializable(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    (DataProcessType) source.readSerializable(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readInt()
            );
            return bean;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written with writeSerializable; any change to the order here needs the same
        // change in createFromParcel.
        dest.writeSerializable(deviceType);
        dest.writeString(pattern);
        dest.writeString(strategy);
        dest.writeString(bleStrategy);
        dest.writeString(desc);
        dest.writeSerializable(dataType);
        dest.writeString(pin);
        dest.writeString(serviceUUID);
        dest.writeString(charUUID);
        dest.writeInt(support);
    }
}
