/*
 * Login record kept in the afinal database table "LoginConfig", with the member id as its key. The
 * public fields are reachable directly. The private ones are reachable only through getters and
 * setters, which is how BeanUtil copies them.
 */
package com.telmetia.app.entity;

import com.altario.app.entity.ILoginConfig;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 登录信息（本地保存，主键为会员id）
 *
 */
@Table(name = "LoginConfig")
public class LoginConfig implements ILoginConfig {
	// 会员id
	@Id
	public String id;
	// 密码（手机登录时为验证码）
	public String pwd;
	// 手机号
	public String phone;
	// 头像地址
	public String headUrl;
	// 名称
	private String name;
	// 登录方式
	private String loginType;
	// 第三方登录的uid
	private String uid3;
	// 性别
	private String sex;
	// 手机类型
	private String phoneType;
	// 坐标
	private Double longitude, latitude;

	/**
	 * This is the ILoginConfig id, the same value as getId().
	 */
	public String getUserId() {
		return id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Mirrors getPwd(). BeanUtil reads it as a separate "password" property.
	 */
	public String getPassword() {
		return pwd;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getUid3() {
		return uid3;
	}

	public void setUid3(String uid3) {
		this.uid3 = uid3;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	public Double getLongitude() {
		return longitude;
	}

	/**
	 * The parameter is a primitive double, so BeanUtil cannot write a null here. The private field
	 * is not reachable by getField either, so the old value stays.
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
}
