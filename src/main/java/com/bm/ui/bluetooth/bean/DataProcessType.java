/*
 * Says whether device data is processed once or in real time.
 */
package com.bm.ui.bluetooth.bean;

public enum DataProcessType {
    /**
     * 表示数据一次性处理,不需要中间过程
     */
    ONCE,
    /**
     * 表示数据实时处理,处理完成数据处理通知
     */
    REALTIME;
}
