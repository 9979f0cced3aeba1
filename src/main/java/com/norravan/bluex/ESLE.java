/*
 * Slow-speed choices of 30, 60, 120 and 240, each convertible from a raw value or from a list
 * position 0 to 3, and back. Unknown input to either lookup falls back to SLE240, the last entry.
 */
package com.norravan.bluex;

/**
 * 菜单项：慢点Slowly速度
 */
enum ESLE {
    SLE30(30), //SLE-30慢点速度
    SLE60(60), //SLE-60慢点速度
    SLE120(120), //SLE-120慢点速度
    SLE240(240); //SLE-240慢点速度

    private int value = 0;
    private ESLE(int value) {
        //把值赋给成员变量
        this.value = value;
    }
    /**
     * Overloads the built-in valueOf(String). For example, valueOf(45) has no match and returns
     * SLE240.
     */
    protected static ESLE valueOf(int value) {    //手写的自定义方法
        switch (value) {
            case 30:
                return SLE30;
            case 60:
                return SLE60;
            case 120:
                return SLE120;
            case 240:
                return SLE240;
            default:
                return SLE240;
        }
    }
    /**
     * Positions 4 and above, or negative positions, return SLE240, the same result as position 3.
     */
    protected static ESLE positionOf(int position) {    //手写的自定义方法
        switch (position) {
            case 0:
                return SLE30;
            case 1:
                return SLE60;
            case 2:
                return SLE120;
            case 3:
                return SLE240;
            default:
                return SLE240;
        }
    }
    protected int getValue() {
        return this.value;
    }
    /**
     * The position equals ordinal(), and the default branch is never reached, because each
     * declared value is listed.
     */
    protected int getPosition() {
        switch (value) {
            case 30:
                return 0;
            case 60:
                return 1;
            case 120:
                return 2;
            case 240:
                return 3;
            default:
                return 3;
        }
    }
}
