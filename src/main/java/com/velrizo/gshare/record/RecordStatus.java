package com.velrizo.gshare.record;

/**
 * Describe: 录屏状态
 */
public enum RecordStatus {
    /**
     * 空闲
     */
    IDLE,
    /**
     * 正在录屏
     */
    RECORDING,
    /**
     * 停止录屏
     */
    STOPRECORDING
}
