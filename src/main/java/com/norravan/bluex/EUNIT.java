package com.norravan.bluex;

/**
 * 菜单项：称重单位
 */
enum EUNIT {
    Kg("Kg"), //千克
    lb("lb"), //磅
    oz("oz"), //盎司
    g("g"); //克

    private String unit = ""; //显示用的单位文字
    private EUNIT(String unit) {
        this.unit = unit;
    }
    protected String getUnit() {
        return this.unit;
    }
}
