/*
 * Device kinds that ScaleSocket stores in dvctype after it parses a weight frame.
 */
package com.norravan.bluex;

/**
 * 设备类型，由重量帧首字符识别
 */
enum EDVC {
    AITCOOLn, AITCOOLv, BlueTekn, BlueTekv, BlueScalen, BlueScalev, BlueLinkn, BlueLinkv
}
