package com.velveria.tdlink.grx_ctm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BlobUtils {
	
	/**
	 * 將byte array轉換成bitmap
	 * @param blob 圖片byte array
	 * @param row 圖片寬度
	 * @param col 圖片長度
	 * @return 回傳為bitmap物件
	 */
	public static Bitmap byteArrayToBitmap(byte[] blob, int row, int col) {
	   
	    Bitmap bmpImage = null;
	    int intByteCount = blob.length;

	    int[] intColors = new int[intByteCount/3];
	    if (intByteCount/3 != row * col)
	    {
	        throw new ArrayStoreException();
	    }
	    else
	    {
	    	/*
	    	 * Creates a new ARGB bitmap with the specified width, 
	         * height, and color data
	    	 */
	        for(int intIndex = 0; intIndex < intByteCount-2; intIndex+=3) {
	            intColors[intIndex/3] = 0xff000000 | ((blob[intIndex] & 0xff) << 16) | ((blob[intIndex+1] & 0xff) << 8) | (blob[intIndex+2] & 0xff);
	        }
	        
	        bmpImage = Bitmap.createBitmap(intColors, row, col, Bitmap.Config.ARGB_8888);
	    }
	    return bmpImage;
	}
	
	/**
	 * @param bmpNew 圖片bitmap物件
	 * @return 圖片byte array資料
	 */
	public static byte[] bitmapToByteArray(Bitmap bmpNew) {
		Bitmap bmpOld = bmpNew;
		//ByteArrayOutputStream baoStream 用來接收壓縮後的圖片資料
		ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
		//將圖片image格式到此bitmap字節流中，並將數據再放入到byte array中，如果bitmap 為空則會噴出NullPointerException
		bmpOld.compress(Bitmap.CompressFormat.PNG, 100, baoStream);
		byte[] bytesImage = baoStream.toByteArray();
		BitmapFactory.decodeByteArray(bytesImage, 0, bytesImage.length);
		return bytesImage;
	}
}
