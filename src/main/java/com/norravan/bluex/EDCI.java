package com.norravan.bluex;

/**
 * 菜单项：小数点DCI位数
 */
enum EDCI {
    DCI0, //0位小数
    DCI1, //1位小数
    DCI2, //2位小数
    DCI3, //3位小数
    DCI4, //4位小数
    DCI5; //5位小数

    /**
     * Unknown values fall back to DCI3, ScaleSocket's default, instead of throwing.
     */
    protected static EDCI valueOf(int value) {    //手写的自定义方法
        switch (value) {
            case 0:
                return DCI0;
            case 1:
                return DCI1;
            case 2:
                return DCI2;
            case 3:
                return DCI3;
            case 4:
                return DCI4;
            case 5:
                return DCI5;
            default:
                return DCI3;
        }
    }
}
