package com.velveria.tdlink.grx_ctm.widget.wheel;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {
    
    
    String getItem(int index);
    
    /**
     * 總共資料數
     */
    int getItemsCount();
    
    
    /**
     * 最長字符資料顯示
     * 取得最長的字串長度(包括空字符)
     */
    int getMaximumLength();
}
