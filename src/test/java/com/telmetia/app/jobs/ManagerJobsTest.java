/*
 * Calls MemberManger and SportManger methods directly against the stub server and reads their
 * replies. It covers registration and phone checks, friend and member lists around one shared
 * sport, the remark update, and the treadmill connection state. Members come from logins with
 * fresh phone numbers and sports from createSport and joinSport, so each list assertion depends
 * only on data the same test created.
 */
package com.telmetia.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmetia.app.AppTest;
import com.telmetia.app.entity.Friend;
import com.telmetia.app.entity.Friend4j;
import com.telmetia.app.entity.Member;
import com.telmetia.app.entity.ParamMember;
import com.telmetia.app.entity.ParamSport;
import com.telmetia.app.entity.Sport4j;
import com.telmetia.app.manager.MemberManger;
import com.telmetia.app.manager.SportManger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The manager calls no screen uses yet: each reaches its endpoint and its reply is read. */
public class ManagerJobsTest extends AppTest {
	private final MemberManger mm = MemberManger.getInstance();

	@Test
	public void registerAndCheckPhone() throws Exception {
		// checkPhone succeeds while the phone is unregistered and returns errorCode 1 once it is
		// taken.
		assertTrue(mm.checkPhone("13750000010").isSuccess());
		Member a = new Member();
		a.phone = "13750000010";
		a.name = "注册甲";
		String id = SportManger.getInstance().reg(a);
		assertEquals(Integer.valueOf(1), mm.checkPhone("13750000010").errorCode);
		// the id returned is the new member's, as a later login gives it
		assertEquals(login("13750000010").getMemberId(), id);
		Member b = new Member();
		b.phone = "13750000011";
		// Registering without a name gives the member the phone's last four digits, 0011.
		assertEquals("0011", mm.loadUserCenterInfo(mm.reg(b)).name);
		assertFalse(mm.checkPhone("13750000011").isSuccess());
		// the same phone again is refused
		try {
			mm.reg(b);
			fail("second registration accepted");
		} catch (Exception e) {
			// A duplicate registration surfaces as an exception with the message 返回数据错误！.
			assertEquals("返回数据错误！", e.getMessage());
		}
	}

	@Test
	public void friendsRemarkAndMemberLists() throws Exception {
		String a = login("13750000012").getMemberId(), b = login("13750000013").getMemberId();
		// Forty days ahead in milliseconds; 40L keeps the product long, since 40 × 86400000 =
		// 3,456,000,000 exceeds the int range.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 40L * 86400000));
		assertTrue(SportManger.createSport(a, "", "周末约跑", start).isSuccess());
		ParamSport ps = new ParamSport();
		ps.memberId = a;
		Sport4j mine = SportManger.getInstance().listSportMy(ps);
		String hd = mine.list.get(0).indexid;
		assertTrue(SportManger.joinSport(b, "", hd).isSuccess());

		// The rank list holds the creator and then the joiner, while loadFriendsMy holds only the
		// other member.
		assertEquals(List.of(a, b), ids(mm.loadFriendsRank(a, "", hd)));
		assertEquals(List.of(b), ids(mm.loadFriendsMy(a, "")));
		ParamMember pm = new ParamMember();
		pm.memberId = a;
		pm.start = 0;
		pm.pageSize = 1000;
		List<String> all = ids(mm.loadAllMember(pm));
		// loadAllMember leaves out the caller. loadFriendsNotJoin is that same list without b, who
		// joined, hence one entry fewer.
		assertTrue(all.contains(b) && !all.contains(a));
		List<String> notJoined = ids(mm.loadFriendsNotJoin(a, "", 1, 1000));
		assertEquals(all.size() - 1, notJoined.size());
		assertFalse(notJoined.contains(b));

		assertTrue(mm.updateRemark(a, "", "每天五公里").isSuccess());
		assertEquals("每天五公里", mm.loadUserCenterInfo(a).manifesto);
	}

	private static List<String> ids(Friend4j f) {
		// Fails with the reply's errorDesc when the call did not succeed; otherwise collects
		// member ids in list order.
		assertTrue(f.errorDesc, f.isSuccess());
		List<String> l = new ArrayList<String>();
		for (Friend x : f.list)
			l.add(x.memberid);
		return l;
	}

	@Test
	public void treadmillConnectionState() throws Exception {
		String a = login("13750000014").getMemberId(), bc = "PB-C1";
		SportManger sm = SportManger.getInstance();
		// isPberFree returns "0" for a free treadmill and the connected member's id once
		// updatePberState marks it connected; disconnecting returns connUser to "0".
		assertEquals("0", SportManger.isPberFree(a, bc));
		assertTrue(sm.updatePberState(bc, a, true).isSuccess());
		assertEquals(a, SportManger.isPberFree(a, bc));
		assertEquals(a, sm.checkIsPberCanConn(bc).connUser);
		assertTrue(sm.updatePberState(bc, a, false).isSuccess());
		assertEquals("0", sm.checkIsPberCanConn(bc).connUser);
		// a barcode missing: refused
		assertFalse(sm.updatePberState(null, a, true).isSuccess());
	}
}
