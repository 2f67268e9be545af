/*
 * Pure checks on utilities and the application's local store. They require the three copies of the
 * time-interval formatter to agree and test the match countdown before, during and after a match.
 * They also test the mobile-number validator and require saving a login or a config to keep one
 * stored row each. clearData must empty both tables and the "phone" preference.
 */
package com.telmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altario.app.util.PrefManager;
import com.altario.app.util.Validator;
import com.telmetia.app.entity.LoginConfig;
import com.telmetia.app.entity.SysConfig;
import com.telmetia.app.util.AbDateUtil;
import com.telmetia.app.view.HistoryDataActivity;
import com.telmetia.app.view.fragment.MyFragment;
import com.telmetia.app.view.sport.fragment.UserDataFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.LongFunction;

import org.junit.Test;

/** Rules the jobs rest on: time texts, the match countdown, phone numbers, the local store. */
public class RulesTest extends AppTest {

	@Test
	public void timeIntervalTextInEveryCopy() {
		// The same formatter lives in three classes, so looping over all three keeps them in step.
		List<LongFunction<String>> copies = List.of(MyFragment::getTimeIntervalStr, UserDataFragment::getTimeIntervalStr,
				HistoryDataActivity::getTimeIntervalStr);
		for (LongFunction<String> f : copies) {
			assertEquals("0分", f.apply(0));
			assertEquals("0分", f.apply(59));
			assertEquals("1时0分", f.apply(3600));
			assertEquals("1天0分", f.apply(86400));
			// 90061 = 86400 + 3600 + 60 + 1, so one day, one hour and one minute, with the second
			// dropped. A zero hour part is left out, as in "1天0分", while a zero minute part is
			// always shown.
			assertEquals("1天1时1分", f.apply(90061));
		}
	}

	@Test
	public void matchCountdown() {
		// 3661 s is 1 h 1 min 1 s.
		assertEquals("01:01:01", AbDateUtil.djsformatDateStr(3661));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// The start is 90062 s (1 day 1 h 1 min 2 s) ahead, cut to whole seconds. A second may
		// pass before the check runs, hence the 0[01] in the pattern.
		String later = f.format(new Date((now / 1000 + 90062) * 1000)), end = f.format(new Date(now + 3 * 86400000L));
		assertTrue(AbDateUtil.djsformatDateStr(later, end).matches("距开始 1天 01:01:0[01]"));
		// A start with minutes only also parses. Now + 3690 s, cut to the minute, leaves 3631 to
		// 3690 s, so the text starts "01:0".
		String hourAhead = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now + 3600000 + 90000));
		assertTrue(AbDateUtil.djsformatDateStr(hourAhead, end).startsWith("距开始 01:0"));
		assertEquals("比赛进行中", AbDateUtil.djsformatDateStr(f.format(new Date(now - 60000)), end));
		assertEquals("end", AbDateUtil.djsformatDateStr(f.format(new Date(now - 7200000)), f.format(new Date(now - 60000))));
		assertEquals("", AbDateUtil.djsformatDateStr("明天", end));
	}

	@Test
	public void mobileNumbers() {
		assertTrue(Validator.isMobile("13912345678"));
		assertTrue(Validator.isMobile("19912345678"));
		// Rejects null, empty, a 12 prefix, 10 or 12 digits, a letter, and a country prefix.
		for (String s : new String[] { null, "", "12912345678", "1391234567", "139123456789", "1391234567a", "+8613912345678" })
			assertFalse(s, Validator.isMobile(s));
	}

	@Test
	public void localStoreKeepsOneLoginAndOneConfig() {
		LoginConfig a = new LoginConfig(), b = new LoginConfig();
		a.id = "501";
		b.id = "502";
		b.phone = "13750000020";
		app.saveLoginConfig(a);
		assertEquals("501", app.getLoginConfig().getUserId());
		app.saveLoginConfig(b); // the new login replaces the one read before
		// Two saves leave one LoginConfig row.
		assertEquals(1, app.getFinalDb().findAll(LoginConfig.class).size());
		assertEquals("13750000020", app.getLoginConfig().getPhone());

		SysConfig s = new SysConfig();
		s.setMemberId("502");
		s.setIsOpenSound("1");
		app.saveSysConfig(s);
		// The id read back after the first save is kept. Saving a modified read copy must update
		// that same row.
		Integer id = app.getSysConfig().getId();
		SysConfig c = app.getSysConfig();
		c.setIsOpenSound("0");
		app.saveSysConfig(c);
		List<SysConfig> rows = app.getFinalDb().findAll(SysConfig.class);
		assertEquals(1, rows.size());
		assertEquals(id, rows.get(0).getId());
		assertEquals("0", rows.get(0).getIsOpenSound());
		assertEquals("502", rows.get(0).getMemberId());
		// a config without an id replaces the stored one
		SysConfig n = new SysConfig();
		n.setMemberId("503");
		app.saveSysConfig(n);
		rows = app.getFinalDb().findAll(SysConfig.class);
		assertEquals(1, rows.size());
		assertEquals("503", app.getSysConfig().getMemberId());
		// The replacing config carried no sound flag, and nothing from the old row is merged into
		// it.
		assertNull(app.getSysConfig().getIsOpenSound());

		PrefManager.saveString(app, "phone", "13750000020");
		app.clearData();
		assertTrue(app.getFinalDb().findAll(SysConfig.class).isEmpty());
		assertTrue(app.getFinalDb().findAll(LoginConfig.class).isEmpty());
		assertEquals("", PrefManager.getString(app, "phone"));
	}
}
