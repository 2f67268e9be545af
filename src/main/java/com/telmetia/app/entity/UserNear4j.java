/*
 * Response bean for nearby users: list holds one non-static inner UserNear per person, with
 * position, name, sex, picture, member id and distance, all as strings.
 */
package com.telmetia.app.entity;

import java.util.List;

/**
 * 附近的人
 * 
 *
 */
public class UserNear4j extends BaseBeanRunners {
	public UserNear4j(int errorCode, String errorDesc) {
		super(errorCode, errorDesc);
	}

	public class UserNear {
		public String longitude;// 百度当前的位置经度
		public String latitude;// 百度当前的位置伟度
		public String name;
		public String sex;
		public String picpath;// 图片
		public String memberid;// 会员id
		public String distance;// 距离
		
	}

	public List<UserNear> list;

}
