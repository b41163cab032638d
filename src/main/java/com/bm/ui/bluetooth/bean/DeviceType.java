package com.bm.ui.bluetooth.bean;

/**
 * 设备类型</br>
 */
public enum DeviceType {
    /**
     * Serialized by name in DeviceBean, so renaming a constant breaks decoding.
     */
    WT,
    /**
     * FHR fetal heart rate
     */
    FHR,
    /**
     * Temperature
     */
    TEMP;
}
