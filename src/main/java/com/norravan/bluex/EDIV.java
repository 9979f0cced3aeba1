/*
 * Division-step choices of 1, 2, 5, 10, 20 and 50, each convertible from a raw value or from a
 * list position 0 to 5, and back. Both lookups fall back to DIV2 (value 2, position 1) on unknown
 * input. Positions follow declaration order, so positionOf(e.getPosition()) returns e for every
 * constant.
 */
package com.norravan.bluex;

/**
 * 菜单项：目标值DIV分配
 */
enum EDIV {
    DIV1(1), //1分度值
    DIV2(2), //2分度值
    DIV5(5), //5分度值
    DIV10(10), //10分度值
    DIV20(20), //20分度值
    DIV50(50); //50分度值

    private int value = 0; //用途基本为显示的对应值
    private EDIV(int value) {
        this.value = value;
    }
    /**
     * Overloads the built-in valueOf(String) by taking an int. For example, valueOf(3) has no
     * match and returns DIV2.
     */
    protected static EDIV valueOf(int value) {    //手写的自定义方法
        switch (value) {
            case 1:
                return DIV1;
            case 2:
                return DIV2;
            case 5:
                return DIV5;
            case 10:
                return DIV10;
            case 20:
                return DIV20;
            case 50:
                return DIV50;
            default:
                return DIV2;
        }
    }
    /**
     * An out-of-range position such as -1 or 6 returns DIV2.
     */
    protected static EDIV positionOf(int position) {    //手写的自定义方法
        switch (position) {
            case 0:
                return DIV1;
            case 1:
                return DIV2;
            case 2:
                return DIV5;
            case 3:
                return DIV10;
            case 4:
                return DIV20;
            case 5:
                return DIV50;
            default:
                return DIV2;
        }
    }
    protected int getValue() {
        return this.value;
    }
    /**
     * Each constant's position equals its ordinal(), and the default branch is never reached,
     * because every declared value is listed.
     */
    protected int getPosition() {
        switch (value) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 5:
            return 2;
        case 10:
            return 3;
        case 20:
            return 4;
        case 50:
            return 5;
        default:
            return 1;
        }
    }
}
