/*
 * Response bean whose nested Versioninfo carries a release's version code, name, download link,
 * notes and flags, with the flags stored as strings; the constructors pass the error code and
 * message to the base class.
 */
package com.telmetia.app.entity;

import java.io.Serializable;

public class Version4j extends BaseBeanRunners {
	public class Versioninfo implements Serializable {
		public Integer versionCode;
		public String versionName;
		public String downloadurl;
		public String updateTime;
		public String releaseNotes;
		public String type;
		public String mandatory;
		public String defaultUse;
		public String isUpload;
	}
	public Versioninfo versioninfo;

	public Version4j() {
		super();
	}
	
	public Version4j(Integer errorCode, String msg) {
		super(errorCode, msg);
	}
}
