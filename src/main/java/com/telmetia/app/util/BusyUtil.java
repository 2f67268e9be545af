/*
 * Normalises values from scans and from the server: getBarcode keeps the text after the "DECODE:"
 * marker, and getHeadUrl turns a picture path into a full URL.
 */
package com.telmetia.app.util;

import com.altario.app.util.Validator;
import com.telmetia.app.MyApplication;

public class BusyUtil {
	public static String getBarcode(String barcode) {
		if(barcode.contains("DECODE:"))
			barcode=barcode.split("DECODE:", -1)[1];
		return barcode;
	}

	public static String getHeadUrl(MyApplication myApplication, String picpath) {
		String headUrl;
		if(Validator.isBlank(picpath)){
			headUrl=null;
		}else if (picpath.contains("http:") || picpath.contains("https:")) {
			headUrl=picpath;
		}else{
			headUrl=myApplication.getPicSSO()+picpath;
		}
		return headUrl;
	}
	
}
