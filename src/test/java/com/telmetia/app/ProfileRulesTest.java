/*
 * Each test builds entities directly and checks what they yield. The checks cover the rank
 * adapter's numbering for callers at different places and SysConfig's age from a birthday. They
 * also cover profile completeness, head-picture URLs, and BeanUtil copying between login, command
 * and member types. Only the rank test first logs in through the stub servers, before it builds a
 * MainActivity to inflate rows with.
 */
package com.telmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altario.app.util.BeanUtil;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.Member;
import com.telmetia.app.entity.SportRank;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.task.LoginTask;
import com.telmetia.app.view.LoginActivity;
import com.telmetia.app.view.MainActivity;
import com.telmetia.app.view.fragment.ListRankAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServers;

/** Rules under rankings and the profile: rank numbering, age, profile completeness, head path, property copying. */
public class ProfileRulesTest extends AppTest {

	@Test
	public void rankNumbersPutTheCallerFirstAndSkipHisPlace() throws Exception {
		login("13940000051");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<SportRank> l = new ArrayList<SportRank>();
		for (int i = 0; i < 6; i++) {
			SportRank r = new SportRank();
			r.name = "r" + i;
			r.memberid = "x" + i;
			l.add(r);
		}
		// The caller's place fills the first row, and the six entries follow numbered from 1,
		// skipping that place. At place 3 that gives 3,1,2,4,5,6. At place 9 the first row shows 9
		// and the entries run 1 to 5.
		assertEquals("3,1,2,4,5,6", numbers(new ListRankAdapter("step", m, l, 3), m));
		assertEquals("1,2,3,4,5,6", numbers(new ListRankAdapter("step", m, l, 1), m));
		assertEquals("2,1,3,4,5,6", numbers(new ListRankAdapter("step", m, l, 2), m));
		assertEquals("9,1,2,3,4,5", numbers(new ListRankAdapter("step", m, l, 9), m));
	}

	/** 各行显示的名次：前三名为金、银、铜色图标，其余为数字 */
	private static String numbers(ListRankAdapter a, MainActivity m) {
		// indexOf plus 1 turns a medal colour into place 1 to 3. Any other colour gives 0, because
		// indexOf returns -1.
		List<Integer> medals = java.util.Arrays.asList(0xFFFFC107, 0xFFB0B0B0, 0xFFCD7F32);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is inflated fresh (no convertView), so no recycled view carries an icon or
			// text over.
			View row = a.getView(i, null, new FrameLayout(m));
			ImageView icon = row.findViewById(R.id.iv_icon);
			sb.append(i > 0 ? "," : "").append(icon.getVisibility() == View.VISIBLE
					? String.valueOf(1 + medals.indexOf(((ShapeDrawable) icon.getDrawable()).getPaint().getColor())) : text(row, R.id.tv_rank));
		}
		return sb.toString();
	}

	@Test
	public void ageCountsWholeYearsUpToTheBirthday() throws Exception {
		SysConfig s = new SysConfig();
		String[] ages = new String[5];
		// Each shift is applied after going back 20 years. The shifts are none, a day earlier, a
		// day later, a month earlier and a month later; {0,0} adds 0 years. A birthday a day or a
		// month later has not come round yet, so it counts 19.
		int[][] shift = { { 0, 0 }, { Calendar.DAY_OF_MONTH, -1 }, { Calendar.DAY_OF_MONTH, 1 }, { Calendar.MONTH, -1 }, { Calendar.MONTH, 1 } };
		for (int i = 0; i < 5; i++) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, -20);
			c.add(shift[i][0] == 0 ? Calendar.YEAR : shift[i][0], shift[i][1]);
			ages[i] = s.getAge(c.getTime());
		}
		assertEquals("20,20,19,20,19", String.join(",", ages));
		// Born today gives "0", while a birthday tomorrow must throw IllegalArgumentException.
		assertEquals("0", s.getAge(new Date()));
		try {
			s.getAge(new Date(System.currentTimeMillis() + 86400000L));
			fail("a birthday after today");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void profileIsReadyWithWeightHeightAgeAndSexAndHeadPathsGetThePictureHost() {
		SysConfig s = new SysConfig();
		s.setWeight("60");
		s.setHeight("170");
		s.setAge("30");
		s.setSex("1");
		// All four fields are set to usable values. Each following case breaks one of them: weight
		// "0", empty height, null age, or a blank sex " ".
		assertTrue(s.isInfoReay());
		s.setWeight("0");
		assertFalse(s.isInfoReay());
		s.setWeight("60");
		s.setHeight("");
		assertFalse(s.isInfoReay());
		s.setHeight("170");
		s.setAge(null);
		assertFalse(s.isInfoReay());
		s.setAge("30");
		s.setSex(" ");
		assertFalse(s.isInfoReay());

		SysConfig sc = new SysConfig();
		sc.setAli_access_endpoint("http://oss.example.com/");
		// A stored config with a picture endpoint is saved first, yet a relative head path is
		// expected under the stub host. A full URL comes back unchanged, and an unset path stays
		// null.
		app.saveSysConfig(sc);
		assertNull(s.getPicpath(app));
		s.setPicpath("http://img.example.com/a.png");
		assertEquals("http://img.example.com/a.png", s.getPicpath(app));
		s.setPicpath("pber/head/a.jpg");
		assertEquals(StubServers.host() + "/pber/head/a.jpg", s.getPicpath(app));
	}

	@Test
	public void copyPropertiesFillsTheLoginCommandAndTheMemberAndKeepsWhatIsNull() {
		LoginConfig lc = new LoginConfig();
		lc.phone = "13940000052";
		lc.pwd = "123456";
		lc.setSex("2");
		lc.setLongitude(120.5);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginTask.LoginCmd c = new LoginTask(a, lc).new LoginCmd();
		// The sex string "2" lands in the command as Integer 2. The unset latitude stays null and
		// loginType stays 0.
		BeanUtil.copyProperties(c, lc, false);
		assertEquals("13940000052|123456|2|120.5|null|0", c.phone + "|" + c.pwd + "|" + c.sex + "|" + c.longitude + "|" + c.latitude + "|" + c.loginType);
		assertEquals(Integer.valueOf(2), c.sex);

		SysConfig s = new SysConfig();
		s.setMemberId("7");
		s.setName("跑友");
		s.setAge("30");
		s.setPicpath("pber/head/a.jpg");
		s.setProvince("浙江");
		Member m = new Member();
		m.city = "杭州";
		// The member's city survives because the config has none to copy, and its sex stays null.
		BeanUtil.copyProperties(m, s, false);
		assertEquals("7|跑友|30|pber/head/a.jpg|浙江|杭州|null", m.memberId + "|" + m.name + "|" + m.age + "|" + m.picpath + "|" + m.province + "|" + m.city + "|" + m.sex);
	}
}
