/*
 * Holds the app's stored configuration and the user's profile as one record, which the afinal
 * @Table and @Id annotations map to the SysConfig SQLite table with id as its key. Most members
 * are plain accessors. A few methods derive values: isInfoReay checks that the body profile is
 * filled in, getPicpath and getAddress build display strings, getGlobalDefaultHostId turns the
 * storage endpoint into a host name, and getAge computes whole years from a birth date.
 */
package com.telmetia.app.entity;

import com.altario.app.util.LogMe;
import com.altario.app.util.Validator;
import com.telmetia.app.MyApplication;

import java.util.Calendar;
import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 系统配置
 *
 */
@Table(name = "SysConfig")
public class SysConfig extends BaseBeanRunners {
	/**
	 * Primary key of the table; setId has both an int and an Integer overload, and both write this
	 * field.
	 */
	@Id
	private Integer id;
	// 头像路径
	private String picpath;
	// 名称
	private String name;
	// 性别
	private String sex;
	// 出生日期
	private String age;
	// 手机号
	private String phone;
	// 密码
	private String pwd;
	// 验证随机码
	private Integer changeFlag;
	// uid3
	private String uid3;
	private String isfree;// 1表示跑步免费 0表示收费
	private String memberId;

	private String barcode;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	private String mac;

	// 身体指标 身高 体重
	private String height;
	private String weight;
	private String province;
	private String city;
	private String brmIp;

	/**
	 * True only when weight, height and age are each non-blank and not exactly the text "0", and
	 * sex is non-blank; a value such as "0.0" or "00" still passes because only the exact string
	 * "0" is rejected.
	 */
	public boolean isInfoReay() {
		if (!Validator.isBlank(weight) && !"0".equals(weight) && !Validator.isBlank(height) && !"0".equals(height) && !Validator.isBlank(age) && !"0".equals(age)
				&& !Validator.isBlank(sex)) {
			return true;
		}
		return false;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * Sets errorCode and errorDesc, which are fields of the base class, and leaves every config
	 * field null.
	 */
	public SysConfig(Integer errorCode, String errorDesc) {
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public SysConfig() {
		super();
	}

	public Integer getId() {
		return id;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Integer getChangeFlag() {
		return changeFlag;
	}

	public String getUid3() {
		return uid3;
	}

	public void setUid3(String uid3) {
		this.uid3 = uid3;
	}

	public void setChangeFlag(Integer changeFlag) {
		this.changeFlag = changeFlag;
	}

	public String getPwd() {
		return pwd;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setId(int id) {
		this.id = id;
	}

	private String serverIp;
	private String serverPort;
	private String bdr_ip_port_default;

	public String getRechargeUrl() {
		return rechargeUrl;
	}

	public void setRechargeUrl(String rechargeUrl) {
		this.rechargeUrl = rechargeUrl;
	}

	private String rechargeUrl;

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public String getBdr_ip_port_default() {
		return bdr_ip_port_default;
	}

	public void setBdr_ip_port_default(String bdr_ip_port_default) {
		this.bdr_ip_port_default = bdr_ip_port_default;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPicpath() {
		return picpath;
	}

	/**
	 * A blank picpath is returned unchanged, and a value starting with "http:" at index 0 is
	 * returned as is; otherwise the application's getPicSSO() prefix is prepended, so "a.png"
	 * becomes that prefix plus "a.png". A value starting with "https:" does not match at index 0
	 * and is prefixed too.
	 */
	public String getPicpath(MyApplication mApp) {
		return Validator.isBlank(picpath) ? picpath : picpath.indexOf("http:") == 0 ? picpath : mApp.getPicSSO() + picpath;
	}

	public void setPicpath(String picpath) {
		this.picpath = picpath;
	}

	public String getIsfree() {
		return isfree;
	}

	public void setIsfree(String isfree) {
		this.isfree = isfree;
	}

	public Integer getLoginType() {
		return loginType;
	}

	public void setLoginType(Integer loginType) {
		this.loginType = loginType;
	}

	// 1 表示微信登录，2表示qq登录,0表示默认
	private Integer loginType;

	public void setId(Integer id) {
		this.id = id;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	private String apkUrl;

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	private String Version;

	public String getImUrl() {
		return imUrl;
	}

	public void setImUrl(String imUrl) {
		this.imUrl = imUrl;
	}

	public String getImPort() {
		return imPort;
	}

	public void setImPort(String imPort) {
		this.imPort = imPort;
	}

	public String getImServerName() {
		return imServerName;
	}

	public void setImServerName(String imServerName) {
		this.imServerName = imServerName;
	}

	private String imUrl;
	private String imPort;
	private String imServerName;

	public String getAli_access_id() {
		return ali_access_id;
	}

	public void setAli_access_id(String ali_access_id) {
		this.ali_access_id = ali_access_id;
	}

	public String getAli_access_endpoint() {
		return ali_access_endpoint;
	}

	public void setAli_access_endpoint(String ali_access_endpoint) {
		this.ali_access_endpoint = ali_access_endpoint;
	}

	public String getAli_access_key() {
		return ali_access_key;
	}

	public void setAli_access_key(String ali_access_key) {
		this.ali_access_key = ali_access_key;
	}

	private String ali_access_id;
	private String ali_access_endpoint;
	private String ali_access_key;

	public String getBrmIp() {
		return brmIp;
	}

	public void setBrmIp(String brmIp) {
		this.brmIp = brmIp;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	// 坐标
	private Double longitude, latitude;

	public void setHdmc(String mc) {
		this.hdmc = mc;
	}

	private String hdmc;

	public String getHdmc() {
		return hdmc;
	}

	public void setLatestMatchTime(String ti) {
		this.latestMatchTime = ti;
	}

	private String latestMatchTime;

	public String getLatestMatchTime() {
		return this.latestMatchTime;
	}

	public void setMatchEndTime(String tim) {
		this.matchEndTime = tim;
	}

	private String matchEndTime;

	public String getMatchEndTime() {
		return this.matchEndTime;
	}

	private String isMaintenance;

	public String getIsMaintenance() {
		return this.isMaintenance;
	}

	public void setIsMaintenance(String isMaintenance) {
		this.isMaintenance = isMaintenance;
	}

	private String isOpenSound;

	public String getIsOpenSound() {
		return this.isOpenSound;
	}

	public void setIsOpenSound(String isOpenSound) {
		this.isOpenSound = isOpenSound;
	}

	private String isRecevice;

	public String getIsRecevice() {
		return this.isRecevice;
	}

	public void setIsRecevice(String isRecevice) {
		this.isRecevice = isRecevice;
	}

	/**
	 * 由接入地址去掉协议前缀和末尾一个字符得到主机名
	 */
	public String getGlobalDefaultHostId() {
		// Stays null when the endpoint is blank, so the caller receives null.
		String hostId = null;
		if (!Validator.isBlank(ali_access_endpoint)) {
			hostId = ali_access_endpoint.replaceAll("http://", "");
			// Drops the last character, whatever it is; if the endpoint was only the prefix, the
			// string is empty here and substring(0, -1) throws StringIndexOutOfBoundsException.
			hostId = hostId.substring(0, hostId.length() - 1);
		}
		LogMe.d(">>>>>>getGlobalDefaultHostId>>>>>>>>>>>>" + hostId);
		return hostId;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	/**
	 * 由出生日期获得年龄
	 */
	public String getAge(Date birthDay) throws Exception {
		Calendar cal = Calendar.getInstance();

		// Throws IllegalArgumentException when birthDay lies after the current time; a birthDay
		// equal to now is accepted.
		if (cal.getTime().before(birthDay)) {
			throw new IllegalArgumentException("The birthDay is before Now.It's unbelievable!");
		}
		// The current year, month and day are read before cal is reused for birthDay, because
		// setTime overwrites them.
		int yearNow = cal.get(Calendar.YEAR);
		int monthNow = cal.get(Calendar.MONTH);
		int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTime(birthDay);

		int yearBirth = cal.get(Calendar.YEAR);
		int monthBirth = cal.get(Calendar.MONTH);
		int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

		// Starts from the plain year difference and subtracts one when this year's birthday has
		// not come yet. With birth month 5 day 20, the day check lowers it on month 5 day 10, the
		// month check lowers it on month 4, and on month 5 day 20 it stays.
		int age = yearNow - yearBirth;

		if (monthNow <= monthBirth) {
			if (monthNow == monthBirth) {
				// monthNow==monthBirth
				if (dayOfMonthNow < dayOfMonthBirth) {
					age--;
				}
			} else {
				// monthNow<monthBirth
				age--;
			}
		}

		// Returned as a string, the same type as the age field.
		return age + "";
	}

	/**
	 * 
	 * @Description: 获得地区
	 * @return CharSequence
	 */
	public CharSequence getAddress() {
		// Province and city are joined with no separator, and each is skipped when blank; if both
		// are blank the result is an empty string.
		StringBuilder sb = new StringBuilder();
		if (!Validator.isBlank(province))
			sb.append(province);
		if (!Validator.isBlank(city))
			sb.append(city);
		return sb.toString();
	}

	public boolean isWifiSetted() {
		// True when mac holds any non-empty value; its format is not checked.
		return Validator.isNotEmpty(this.mac);
	}
}
