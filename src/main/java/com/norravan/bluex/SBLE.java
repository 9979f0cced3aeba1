package com.norravan.bluex;

/**
 * 蓝牙BLE连接状态机
 */
enum SBLE {
    isNothing, //未初始化或已释放
    isInited, //已初始化，等待扫描或连接
    isScanning, //扫描中
    isConnecting, //连接中
    isDiscovering, //已连接，发现服务中
    isWorking, //通信工作中
    isPaused //暂停通信，连接保留
}
