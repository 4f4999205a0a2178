/*
 * Walks the marriage section from the discover tab under Robolectric. It covers the home lists and
 * their login gate, search and its filter form, and another member's profile with greeting,
 * following and messaging. It also covers the own profile with its edits and bindings, and the
 * inbox. Each step taps a view, then checks screen texts, toasts or the records the test server
 * holds, waiting wherever data arrives later. Helpers read TextViews and adapter rows from an
 * activity, a dialog or a view alike, while sure and codeFor follow the send-then-confirm order a
 * binding needs.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garrotro.marriage.EditConditions;
import com.garrotro.marriage.EditDubai;
import com.garrotro.marriage.EditUserInfo;
import com.garrotro.marriage.MarriageBangding;
import com.garrotro.marriage.MarriageMainActivity;
import com.garrotro.marriage.MarriageMemDedail;
import com.garrotro.marriage.MarriageMessage;
import com.garrotro.marriage.MarriageMessageDetail;
import com.garrotro.marriage.MarriageReaderMessage;
import com.garrotro.marriage.MarriageSearch;
import com.garrotro.marriage.MarriageSearchResult;
import com.garrotro.marriage.MarriageSendMessage;
import com.garrotro.marriage.MarriageUserCenter;
import com.google.gson.JsonObject;

/** Marriage (W1-W5): discover tab -> marriage home -> search, profiles, own profile, inbox. */
public class MarriageTest extends MallTest {

	/**
	 * Every call opens a new discover screen, so a test that logs in afterwards calls it again to
	 * see the logged-in state.
	 */
	private MarriageMainActivity home() {
		FaXian f = open(FaXian.class);
		f.findViewById(R.id.hunlian).performClick();
		return next(f, MarriageMainActivity.class);
	}

	private static String text(Object v, int id) {
		// Activities and dialogs are searched from their decor view; anything else must already be
		// a View, or the cast throws.
		View root = v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : v instanceof Dialog ? ((Dialog) v).getWindow().getDecorView() : (View) v;
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Row i of an adapter view, as the adapter draws it. */
	private static View row(AdapterView<?> list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private void clickRow(AdapterView<?> list, int i) {
		// The drawn row is passed as the clicked view, and i as both position and id, so listeners
		// reading either get the row index.
		list.performItemClick(row(list, i), i, i);
	}

	private AdapterView<?> list(Object v, int id) {
		// Anything that is not an Activity is taken to be a Dialog; any other type makes the cast
		// throw.
		View root = v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : ((Dialog) v).getWindow().getDecorView();
		return (AdapterView<?>) root.findViewById(id);
	}

	private int rowOf(AdapterView<?> list, String name) {
		// Waits for the first rows before scanning, then returns the first row whose name matches;
		// a list that never fills makes waitFor fail first.
		waitFor(() -> list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(row(list, i), R.id.name).equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private void toast(String expected) {
		// Polls because many toasts follow a server reply. Only the latest toast is compared, so
		// an earlier toast with the same text also satisfies it.
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private JsonObject profile(String id) {
		// Returns the server's own record, so a test can change it before a screen loads it and
		// read it after a save.
		return server.find("marriageProfiles", "memloginid", id);
	}

	/** The dialog the screen just showed: tap the view id in it. */
	private void inDialog(int id) {
		// Uses the latest dialog shown anywhere, so it must run right after the tap that opens the
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private static Intent intent(Class<?> cls) {
		// Builds intents on the application context, for screens opened directly rather than
		// reached by taps.
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** The code the stand-in sent to target (stands for the SMS / mail). */
	private String codeFor(String target) {
		// The code record only exists once the send request has reached the server, so it is
		// waited on before being read.
		waitFor(() -> server.find("codes", "target", target) != null);
		return server.find("codes", "target", target).get("code").getAsString();
	}

	/** Types key and taps "sure" once the send reply has landed (before that a tap only toasts "请发送验证码"). */
	private void sure(MarriageBangding b, String key) {
		((TextView) b.findViewById(R.id.key)).setText(key);
		// Each pass taps sure and stops once a tap adds no toast at once. Before the send reply
		// lands every tap toasts, so the key is only confirmed after that reply.
		waitFor(() -> {
			int n = ShadowToast.shownToastCount();
			b.findViewById(R.id.sure).performClick();
			return ShadowToast.shownToastCount() == n;
		});
	}

	@Test
	public void w1HomeListsAndLoginGate() {
		MarriageMainActivity home = home();
		AdapterView<?> grid = list(home, R.id.gridview), hot = list(home, R.id.listView);
		// Both lists load from the server: four members in the grid and five in the hot list.
		waitFor(() -> grid.getAdapter().getCount() == 4 && hot.getAdapter().getCount() == 5);
		assertEquals("美美", text(row(hot, 0), R.id.name)); // greeted most
		assertEquals("现居河北省 石家庄市", text(row(hot, 0), R.id.addres));
		assertEquals("小雅", text(row(grid, 0), R.id.username));
		// Tapping a profile while logged out starts login with a "marriage" extra instead of the
		// profile.
		clickRow(hot, 0);
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), login.getComponent().getClassName());
		assertEquals("marriage", login.getStringExtra("marriage"));

		loggedIn("demo");
		home = home();
		// Once logged in, home hides its linearLayout block.
		assertEquals(View.GONE, home.findViewById(R.id.linearLayout).getVisibility());
		home.findViewById(R.id.tuijian).performClick();
		AdapterView<?> tab = list(home, R.id.listView1);
		waitFor(() -> tab.getAdapter().getCount() == 5);
		// The row is found by name because the tab's order is not asserted.
		clickRow(tab, rowOf(tab, "阳光大男孩"));
		assertEquals("wangwu", next(home, MarriageMemDedail.class).getIntent().getStringExtra("memloginid"));
	}

	@Test
	public void w2SearchFilterAndGreet() {
		loggedIn("demo");
		MarriageMainActivity home = home();
		// The boy button lists both men before any filter is set.
		home.findViewById(R.id.boy).performClick();
		MarriageSearchResult men = next(home, MarriageSearchResult.class);
		waitFor(() -> list(men, R.id.listView).getAdapter().getCount() == 2);
		men.findViewById(R.id.shaixuan).performClick();
		MarriageSearch search = next(men, MarriageSearch.class);
		((android.widget.RadioButton) search.findViewById(R.id.boy)).setChecked(true);
		search.findViewById(R.id.is_marriage).performClick();
		// Row 4 of the marital-status dialog is picked, and the form then shows its label.
		clickRow(list(ShadowDialog.getLatestDialog(), R.id.listview), 4); // 离异
		assertEquals("离异", text(search, R.id.marriage));
		search.findViewById(R.id.search).performClick();
		MarriageSearchResult found = next(search, MarriageSearchResult.class);
		AdapterView<?> rows = list(found, R.id.listView);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		View r = row(rows, 0);
		assertEquals("阳光大男孩", text(r, R.id.name));
		// Greeting from a result row records one greeting on the server; a second tap is refused
		// with another toast.
		r.findViewById(R.id.sendMess).performClick();
		toast("恭喜，打招呼成功！");
		assertEquals(1, server.all("marriageGreetings", "sender", "demo").size());
		r.findViewById(R.id.sendMess).performClick();
		toast("已经打过招呼了哦！");
		clickRow(rows, 0);
		assertEquals("wangwu", next(found, MarriageMemDedail.class).getIntent().getStringExtra("memloginid"));
		found.findViewById(R.id.shaixuan).performClick();
		// A new filter form opens without the earlier pick, so only the gender is set again and
		// both men come back.
		MarriageSearch again = next(found, MarriageSearch.class);
		((android.widget.RadioButton) again.findViewById(R.id.boy)).setChecked(true);
		again.findViewById(R.id.search).performClick(); // a new form: 不限 again
		AdapterView<?> all = list(next(again, MarriageSearchResult.class), R.id.listView);
		waitFor(() -> all.getAdapter().getCount() == 2);
	}

	@Test
	public void w3ProfilePhotosGreetFollowMessage() {
		loggedIn("demo");
		MarriageMainActivity home = home();
		AdapterView<?> hot = list(home, R.id.listView);
		clickRow(hot, rowOf(hot, "阳光大男孩"));
		MarriageMemDedail p = next(home, MarriageMemDedail.class);
		// Profile fields fill in after the load, so the name is waited on before the others are
		// read.
		waitFor(() -> text(p, R.id.name).equals("阳光大男孩"));
		assertEquals("硕士", text(p, R.id.xueli));
		assertEquals("白羊座", text(p, R.id.xingzuo));
		assertEquals("离异", text(p, R.id.marriage));
		assertEquals("山东省济南市", text(p, R.id.addres1));
		AdapterView<?> photos = list(p, R.id.img);
		waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 3);
		// Tapping the second photo opens the pager at that photo; the indicator counts from one,
		// hence 2/3.
		row(photos, 1).findViewById(R.id.img).performClick();
		ImagePagerActivity pager = next(p, ImagePagerActivity.class);
		assertEquals("2/3", text(pager, R.id.indicator));

		p.findViewById(R.id.linearLayout2).performClick();
		toast("恭喜，打招呼成功！");
		// Following twice keeps a single follow record; the second tap only toasts.
		p.findViewById(R.id.linearLayout3).performClick();
		toast("关注成功！");
		p.findViewById(R.id.linearLayout3).performClick();
		toast("已经关注过了哦！");
		assertEquals(1, server.all("marriageAttents", "member", "demo").size());
		p.findViewById(R.id.linearLayout1).performClick();
		MarriageSendMessage send = next(p, MarriageSendMessage.class);
		// An empty message is refused at once, before any request, so the toast is read without
		// waiting.
		send.findViewById(R.id.send).performClick();
		assertEquals("发送消息不能为空！", ShadowToast.getTextOfLatestToast());
		((TextView) send.findViewById(R.id.text)).setText("周末有空吗？");
		send.findViewById(R.id.send).performClick();
		toast("发送成功");
		JsonObject m = server.all("marriageMessages", "receiver", "wangwu").get(0);
		assertEquals("周末有空吗？", m.get("msg").getAsString());
		// The title is built from the sender's login id.
		assertEquals("来自demo的私信", m.get("title").getAsString());
	}

	/** Opens the own-profile menu entry id and follows it into cls. */
	private <T extends Activity> T edit(MarriageUserCenter c, int id, Class<T> cls) {
		// The own-profile menu is a dialog: linearLayout opens it, and the entry must be tapped
		// there before the target screen starts.
		c.findViewById(R.id.linearLayout).performClick();
		inDialog(id);
		return next(c, cls);
	}

	@Test
	public void w4OwnProfileEdits() {
		loggedIn("demo");
		MarriageMainActivity home = home();
		home.findViewById(R.id.user).performClick();
		MarriageUserCenter c = next(home, MarriageUserCenter.class);
		waitFor(() -> text(c, R.id.name).equals("小雅"));
		assertEquals("本科", text(c, R.id.xueli));

		EditUserInfo info = edit(c, R.id.relativeLayout1, EditUserInfo.class);
		assertEquals("小雅", text(info, R.id.name));
		((TextView) info.findViewById(R.id.height)).setText("166");
		// Only the height is changed; the save must leave the new value on the server record.
		info.findViewById(R.id.save).performClick();
		toast("修改成功");
		assertEquals("166", profile("demo").get("height").getAsString());
		info.findViewById(R.id.userhead).performClick();
		inDialog(R.id.btn_take_photo);
		// The pending camera request is answered with RESULT_OK and a 20 by 20 bitmap in the
		// "data" extra. The upload path then stored on the server must begin with the member's
		// folder.
		Intent cam = shadowOf(info).getNextStartedActivityForResult().intent;
		shadowOf(info).receiveResult(cam, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
		toast("上传成功");
		assertTrue(profile("demo").get("imagephoto").getAsString().startsWith("/up/marriage/demo-"));

		EditConditions cond = edit(c, R.id.relativeLayout2, EditConditions.class);
		cond.findViewById(R.id.choose_age).performClick();
		// Confirming the age dialog untouched keeps its default range, which is saved as 18至29.
		inDialog(R.id.sure);
		cond.findViewById(R.id.save).performClick();
		toast("保存成功");
		assertEquals("18至29", profile("demo").getAsJsonObject("partner").get("age").getAsString());

		EditDubai dubai = edit(c, R.id.relativeLayout3, EditDubai.class);
		((TextView) dubai.findViewById(R.id.text)).setText("爱生活&运动");
		dubai.findViewById(R.id.save).performClick();
		toast("修改成功");
		assertEquals("爱生活&运动", profile("demo").get("memo").getAsString());

		MarriageBangding bind = edit(c, R.id.relativeLayout4, MarriageBangding.class);
		assertEquals("邮箱绑定", text(bind, R.id.title));
		bind.findViewById(R.id.send).performClick();
		// The send tap makes the server record a code for the e-mail target, and that code is
		// typed in and confirmed.
		sure(bind, codeFor("demo@mall.example"));
		toast("邮箱绑定成功");
	}

	/** A member without a marriage profile gets an empty one to fill in; the partner form sends its own 不限, not the profile's pick. */
	@Test
	public void w4NewMemberFillsInTheProfile() {
		// The member's profile record is removed, so the screens start from an empty profile and
		// the centre shows the login name.
		server.list("marriageProfiles").remove(profile("demo"));
		loggedIn("demo");
		MarriageMainActivity home = home();
		home.findViewById(R.id.user).performClick();
		MarriageUserCenter c = next(home, MarriageUserCenter.class);
		waitFor(() -> text(c, R.id.name).equals("demo"));
		EditUserInfo info = edit(c, R.id.relativeLayout1, EditUserInfo.class);
		// The education picker has no rows until its options load, so it is opened again until its
		// list has an adapter.
		waitFor(() -> {
			info.findViewById(R.id.choose_xueli).performClick();
			return list(ShadowDialog.getLatestDialog(), R.id.listview).getAdapter() != null;
		});
		clickRow(list(ShadowDialog.getLatestDialog(), R.id.listview), 5); // 硕士
		((TextView) info.findViewById(R.id.name)).setText("新人");
		info.findViewById(R.id.save).performClick();
		toast("修改成功");
		assertEquals("新人", profile("demo").get("name").getAsString());
		// Row 5 of the picker is stored on the server as "6".
		assertEquals("6", profile("demo").get("xueli").getAsString());
		EditConditions cond = edit(c, R.id.relativeLayout2, EditConditions.class);
		cond.findViewById(R.id.save).performClick();
		toast("保存成功");
		assertEquals("-1", profile("demo").getAsJsonObject("partner").get("educationalbackground").getAsString());
	}

	@Test
	public void w5InboxMessageAndReadList() {
		loggedIn("demo");
		MarriageMainActivity home = home();
		home.findViewById(R.id.user).performClick();
		MarriageUserCenter c = next(home, MarriageUserCenter.class);
		c.findViewById(R.id.message).performClick();
		MarriageMessage inbox = next(c, MarriageMessage.class);
		AdapterView<?> rows = list(inbox, R.id.listView);
		// The inbox holds one message. Opening it must mark it read on the server, which is polled
		// rather than read once.
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("来自wangwu的私信", text(row(rows, 0), R.id.title));
		clickRow(rows, 0);
		MarriageMessageDetail d = next(inbox, MarriageMessageDetail.class);
		waitFor(() -> text(d, R.id.content).equals("你好，很高兴认识你！"));
		waitFor(() -> server.find("marriageMessages", "guid", "m1").get("isread").getAsString().equals("1"));
		// The read list then has two rows, and its second row opens message m2.
		inbox.findViewById(R.id.is_read).performClick();
		MarriageReaderMessage read = next(inbox, MarriageReaderMessage.class);
		AdapterView<?> readRows = list(read, R.id.listView);
		waitFor(() -> readRows.getAdapter().getCount() == 2);
		clickRow(readRows, 1);
		assertEquals("m2", next(read, MarriageMessageDetail.class).getIntent().getStringExtra("guid"));
	}

	@Test
	public void errorPaths() {
		loggedIn("demo");
		// A member opening their own profile is stopped at once: greeting and messaging only
		// toast, so the toasts are read without waiting.
		MarriageMemDedail me = open(MarriageMemDedail.class, intent(MarriageMemDedail.class).putExtra("memloginid", "demo"));
		me.findViewById(R.id.linearLayout2).performClick();
		assertEquals("请不要自己给自己打招呼！", ShadowToast.getTextOfLatestToast());
		me.findViewById(R.id.linearLayout1).performClick();
		assertEquals("请不要自己给自己发消息！", ShadowToast.getTextOfLatestToast());
		// Changed before the profile opens, so the screen reads this address and must show it
		// whole.
		profile("lisi").addProperty("addressvalue", "北京市"); // an address without a comma
		MarriageMemDedail other = open(MarriageMemDedail.class, intent(MarriageMemDedail.class).putExtra("memloginid", "lisi"));
		waitFor(() -> text(other, R.id.addres1).equals("北京市"));
		other.findViewById(R.id.linearLayout2).performClick();
		toast("恭喜，打招呼成功！");
		other.findViewById(R.id.linearLayout2).performClick();
		assertEquals("已经打过招呼了哦！", ShadowToast.getTextOfLatestToast());

		// e-mail binding: confirm before a code, then a wrong code
		MarriageBangding mail = open(MarriageBangding.class, intent(MarriageBangding.class).putExtra("email", "demo@mall.example"));
		// Tapping sure before send toasts at once; after sending, a code with one extra character
		// is refused.
		mail.findViewById(R.id.sure).performClick();
		assertEquals("请发送验证码", ShadowToast.getTextOfLatestToast());
		mail.findViewById(R.id.send).performClick();
		sure(mail, codeFor("demo@mall.example") + "x");
		toast("输入的验证码有误，邮箱绑定失败");
		// phone binding (lisi has no e-mail): his own number goes through, one another member holds does not
		loggedIn("lisi");
		// With a phone extra and an "email" extra of "null", the screen binds the phone, as its
		// title shows.
		MarriageBangding phone = open(MarriageBangding.class, intent(MarriageBangding.class).putExtra("phone", "13900139000").putExtra("email", "null"));
		assertEquals("手机绑定", text(phone, R.id.title));
		phone.findViewById(R.id.send).performClick();
		sure(phone, codeFor("13900139000"));
		toast("手机绑定成功");
		// A successful binding removes the code record for that number.
		assertEquals(null, server.find("codes", "target", "13900139000"));
		// This number is bound to another member, so the send step itself is refused.
		MarriageBangding taken = open(MarriageBangding.class, intent(MarriageBangding.class).putExtra("phone", "13800138000").putExtra("email", "null"));
		taken.findViewById(R.id.send).performClick();
		toast("该手机号已被绑定");
	}
}
