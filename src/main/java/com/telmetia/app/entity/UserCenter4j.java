/*
 * Response bean that holds a user's profile and totals as public strings set directly by callers.
 * getAddress and getHeadUrl derive display values from them, and the error constructor passes the
 * code and description to the base class.
 */
package com.telmetia.app.entity;

import com.altario.app.util.Validator;
import com.telmetia.app.MyApplication;

/**
 * 用户信息返回实体 个人中心用户详细信息
 * 
 */
public class UserCenter4j extends BaseBeanRunners {
	public UserCenter4j(Integer errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public UserCenter4j() {
		super();
	}

	public String updateFlag;
	// 名称
	public String name;
	// 性别
	public String sex;
	// 总排名
	public String integral;
	// 等级
	public String memLevel;
	// 总生活能量
	public String vitality;
	// 用户头像
	public String picpath = null;
	// 所获证书
	public String certificate;
	// 出生日期
	public String birthday;
	// 城市
	public String city;
	// 身高
	public String height;
	// 体重
	public String weight;
	public String waist;
	// 个人宣言
	public String manifesto;
	// 总减脂量
	public String bmi;

	public String state;
	public String statusDesc;
	public String memberId;
	public String longitude;
	public String latitude;
	public String uid3;
	public String province;
	public String affiliation;
	public String totalDistance;
	public String totalTime;
	public String totalEnergy;
	public String age;

	public String getAddress() {
		// Returns "" when city is empty, even if province is set; otherwise it returns province,
		// two spaces and city, or city alone when province is empty.
		return Validator.isNotEmpty(city) ? (Validator.isNotEmpty(province) ? province + "  " : "") + city : "";
	}

	/**
	 * 
	 * @Description: 多媒体地址处理
	 * @param myApplication
	 * @return 头像地址，无头像时为null
	 */
	public String getHeadUrl(MyApplication myApplication) {
		String headUrl = null;
		if (Validator.isBlank(picpath)) {
			headUrl = null;
		} else {
			headUrl = picpath;
			// A value containing "http:" anywhere is taken as absolute; any other value gets the
			// getPicSSO() prefix, so "a.png" becomes that prefix plus "a.png".
			if (!picpath.contains("http:")) {
				headUrl = myApplication.getPicSSO() + picpath;
			}
		}
		return headUrl;
	}
}
