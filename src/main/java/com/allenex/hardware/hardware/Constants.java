/*
 * Holds the hex strings of the serial protocol used by SerialInputOutputManager: ready-made
 * request packets that start with HEAD_FRAME and end with END_FRAME, the four-character type words
 * that toDataFrames matches in decoded responses, and size limits.
 */
package com.allenex.hardware.hardware;

public class Constants {
    /**
     * Every read packet must begin with this prefix; getBody reads the two hex characters after it
     * as the body length in bytes.
     */
    public static final String HEAD_HID = "01000000000055";
    public static final String HEAD_FRAME = "AACC";
    /**
     * decode drops one BB and keeps the byte after it as data, even when that byte is also BB.
     */
    public static final String ESCAPE_FRAME = "BB";
    public static final String END_FRAME = "CCAA";

    public static final String MSG_REQ_DEVICE_INFO = "AACC040001210100D8FFCCAA"; // 请求硬件ID
    public static final String MSG_REQ_FIRMWARE_VERSION = "AACC040006210100D3FFCCAA"; // 请求硬件固件版本
    public static final String MSG_REQ_WARE_STATE = "AACC040003210300D4FFCCAA";//请求硬件状态

    public static final String MSG_CMD_COLLECTION_START = "AACC040003210100D6FFCCAA"; // 开始采集脑电
    public static final String MSG_CMD_COLLECTION_END = "AACC040003210200D5FFCCAA"; // 停止采集脑电

    public static final String MSG_REQ_DEVICE_UPDATE = "AACC040001210200D7FFCCAA"; //更新硬件ID标记
    public static final String MSG_REQ_HARDWARE_UPDATE = "AACC040002210200D6FFCCAA"; //更新硬件固件
    public static final String MSG_REQ_HARDWARE_UPDATE_TYPE = "02280222"; //更新固件中的脑电板类型


    /**
     * Matched against the type word after decode has swapped each byte pair.
     */
    public static final String MSG_RESP_COMM_SUCC = "110F"; // 命令发送成功
    public static final String MSG_RESP_BUTTON_CLICK = "0001"; // 硬件按钮点击
    public static final String MSG_RESP_BUTTON_DOUBLE = "0002"; // 硬件按钮双击
    public static final String MSG_RESP_VOLUME_UP = "0003"; // 设置音量增大
    public static final String MSG_RESP_VOLUME_DOWN = "0004"; // 设置音量降低
    public static final String MSG_RESP_FIRMWARE_VERSION = "1206"; // 硬件固件版本
    public static final String MSG_RESP_COLLECTION = "1203"; // 采集到的脑电
    public static final String MSG_RESP_DEVICE_ID = "1201";//脑电硬件ID
    public static final String MSG_RESP_PLAY_BUTTON = "1104";//脑电硬件播放暂停

    public static final String MSG_RESP_HARDWARE_UPDATE = "1102"; // 固件更新成功

    public static final int DATA_MAX = 65535; // 数据最大值
    public static final int WEAR_THRESHOLD = 103;
    /**
     * Counted in bytes; toDataFrames doubles it to 1028 hex characters for a 1203 body.
     */
    public static final int COLLECTION_LENGHT = 514;//脑电的响应数据长度
}
