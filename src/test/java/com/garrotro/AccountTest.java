/*
 * Robolectric tests for account flows. Each test reaches a screen by clicking views, types into
 * fields, and then checks toasts, started activities, saved preferences and the records kept by
 * the test server. The helpers wrap common steps. me opens the me tab and returns either the login
 * screen or the user centre, depending on the islogin preference. setting and safeManager chain on
 * to deeper screens. toast, after and list wait for a condition before the test goes on.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotro.util.PwdUtils;
import com.google.gson.JsonObject;

/** Account jobs A1-A9, each from the "me" tab of the home screen. */
public class AccountTest extends MallTest {

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Used for messages that follow a server reply; messages from local validation appear at once
	 * and are read directly with getTextOfLatestToast.
	 */
	private void toast(String t) {
		waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * peekNextStartedActivity does not consume the intent, so next can still take it after the
	 * wait.
	 */
	private <T extends Activity> T after(Activity from, Class<T> cls) {
		waitFor(() -> {
			Intent i = shadowOf(from).peekNextStartedActivity();
			return i != null && cls.getName().equals(i.getComponent().getClassName());
		});
		return next(from, cls);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Gives null when no member has that name, which a1_registerRules checks after a failed
	 * registration.
	 */
	private JsonObject member(String name) {
		return server.find("members", "name", name);
	}

	/**
	 * Reads the code the server issued for a phone number or email from its codes records, not
	 * from the screen.
	 */
	private String code(String target) {
		return server.find("codes", "target", target).get("code").getAsString();
	}

	/** The "me" tab: the login screen when logged out, else the user centre. */
	private Activity me() {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.wodeRl);
		// The islogin preference decides which screen the tab opens, so a caller must set the
		// login state first, as setting does with loggedIn.
		return prefs().getBoolean("islogin", false) ? next(main, UserInfoCenter.class) : next(main, UserLogin.class);
	}

	private Setting2 setting() {
		loggedIn("demo");
		Activity centre = me();
		click(centre, R.id.setup);
		return next(centre, Setting2.class);
	}

	private SafeManager safeManager() {
		Setting2 setting = setting();
		click(setting, R.id.pwd_rl);
		return next(setting, SafeManager.class);
	}

	/**
	 * Waits for the adapter to hold exactly rows items, because lists may fill only after their
	 * data arrives.
	 */
	private ListView list(Activity a, int id, int rows) {
		ListView l = (ListView) a.findViewById(id);
		waitFor(() -> l.getAdapter().getCount() == rows);
		return l;
	}

	@Test
	public void a1_register() {
		Activity login = me();
		click(login, R.id.register);
		UserRegister reg = next(login, UserRegister.class);
		type(reg, R.id.name, "13712345678");
		type(reg, R.id.pwd, "abc123");
		type(reg, R.id.rpwd, "abc123");
		click(reg, R.id.agreement);
		assertTrue(text(next(reg, UserAgree.class), R.id.xieyitv).startsWith("用户注册协议"));
		click(reg, R.id.send);
		// The code appears in tv_yanzheng once sending succeeds, and the test copies it into the
		// input.
		waitFor(() -> !text(reg, R.id.tv_yanzheng).isEmpty());
		type(reg, R.id.check, text(reg, R.id.tv_yanzheng));
		click(reg, R.id.sub);
		toast("注册成功");
		after(reg, UserInfoCenter.class);
		// The server record keeps the password as typed, while the device preference is checked
		// against the PwdUtils hash.
		assertEquals("abc123", member("13712345678").get("pwd").getAsString());
		assertEquals("13712345678", member("13712345678").get("mobile").getAsString());
		assertTrue(prefs().getBoolean("islogin", false));
		assertEquals(PwdUtils.hash("13712345678", "abc123"), prefs().getString("pwd", "")); // no password in plain text
	}

	/**
	 * Hits each validation message in the order the screen reports them: empty phone, short
	 * password, mismatch, unticked agreement, number already taken, wrong code.
	 */
	@Test
	public void a1_registerRules() {
		UserRegister reg = open(UserRegister.class);
		click(reg, R.id.sub);
		assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.name, "13800138000");
		type(reg, R.id.pwd, "abc");
		click(reg, R.id.sub);
		assertEquals("密码必须为6到15位的字母或者数字", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.pwd, "abc123");
		click(reg, R.id.sub);
		assertEquals("两次输入的密码不一致，请重新输入！", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.rpwd, "abc123");
		// agree_icon toggles the agreement, so it is clicked once to untick it and again to tick
		// it.
		click(reg, R.id.agree_icon);
		click(reg, R.id.sub);
		assertEquals("请阅读用户注册协议", ShadowToast.getTextOfLatestToast());
		click(reg, R.id.agree_icon);
		click(reg, R.id.send);
		// The first number belongs to an existing member, so the code request is refused.
		toast("该手机号已被绑定");
		type(reg, R.id.name, "13700000001"); // a corrected number gets its code
		click(reg, R.id.send);
		waitFor(() -> !text(reg, R.id.tv_yanzheng).isEmpty());
		type(reg, R.id.check, "1");
		click(reg, R.id.sub);
		toast("验证码错误");
		// A wrong code must not create the member.
		assertEquals(null, member("13700000001"));
	}

	@Test
	public void a2_login() {
		// me returns UserLogin here because nothing has logged in yet.
		UserLogin login = (UserLogin) me();
		click(login, R.id.login);
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.name, "demo");
		type(login, R.id.pwd, "wrong1");
		click(login, R.id.login);
		toast("用户名或密码错误");
		// The eye toggle is saved in the iseye preference.
		click(login, R.id.eye);
		assertTrue(prefs().getBoolean("iseye", false));
		// Ticking quickLogin is what makes autologin true below.
		click(login, R.id.quickLogin);
		type(login, R.id.pwd, "123456");
		click(login, R.id.login);
		UserInfoCenter centre = after(login, UserInfoCenter.class);
		assertTrue(prefs().getBoolean("islogin", false));
		assertTrue(prefs().getBoolean("autologin", false));
		assertEquals(PwdUtils.hash("demo", "123456"), prefs().getString("pwd", ""));
		assertEquals("demo", text(centre, R.id.username));
	}

	@Test
	public void a3_forgotPassword() {
		UserLogin login = (UserLogin) me();
		click(login, R.id.tv_forget);
		ForgetPassword forget = next(login, ForgetPassword.class);
		type(forget, R.id.et_phone, "13711110000");
		click(forget, R.id.getcode);
		toast("该手机号未注册");
		type(forget, R.id.et_phone, "13800138000");
		click(forget, R.id.getcode);
		RetrievePassword retrieve = after(forget, RetrievePassword.class);
		// The number is masked, keeping the first three and the last four digits.
		assertEquals("138****8000", text(retrieve, R.id.tv_phone));
		type(retrieve, R.id.et_proving, "000000");
		// # and & in the password check that form encoding keeps them intact on the way to the
		// server.
		type(retrieve, R.id.et_password, "new#12&3");
		type(retrieve, R.id.et_again_password, "new#12&3");
		click(retrieve, R.id.tv_confirm);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		click(retrieve, R.id.tv_Obtain);
		toast("获取验证码成功");
		type(retrieve, R.id.et_proving, code("13800138000"));
		click(retrieve, R.id.tv_confirm);
		toast("修改成功");
		assertEquals("new#12&3", member("demo").get("pwd").getAsString());
		// login is the screen opened at the start; it is reused to sign in with the new password.
		type(login, R.id.name, "demo");
		type(login, R.id.pwd, "new#12&3");
		click(login, R.id.login);
		after(login, UserInfoCenter.class);
	}

	@Test
	public void a4_settings() {
		Setting2 setting = setting();
		// Tapping the no-image row sets isdown_img.
		click(setting, R.id.wutu_rl);
		assertTrue(prefs().getBoolean("isdown_img", false));
		click(setting, R.id.pwd_rl);
		next(setting, SafeManager.class);
		// Quitting clears islogin, opens MainActivity and finishes the settings screen.
		click(setting, R.id.quit);
		assertFalse(prefs().getBoolean("islogin", true));
		next(setting, MainActivity.class);
		assertTrue(setting.isFinishing());
	}

	@Test
	public void a5_passwords() {
		SafeManager safe = safeManager();
		// The edit screen checks the old password against this stored hash, so it must match
		// 123456 before the flow starts.
		prefs().edit().putString("pwd", PwdUtils.hash("demo", "123456")).commit();
		click(safe, R.id.edit_pw);
		EditLoginPwActivity edit = next(safe, EditLoginPwActivity.class);
		type(edit, R.id.pw, "111111");
		click(edit, R.id.edit);
		assertEquals("旧密码输入有误", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.pw, "123456");
		type(edit, R.id.pwnew, "abc456");
		type(edit, R.id.pwnew_repeat, "abc457");
		click(edit, R.id.edit);
		assertEquals("两次输入的密码不一样", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.pwnew_repeat, "abc456");
		click(edit, R.id.edit);
		toast("修改登陆密码成功");
		assertEquals("abc456", member("demo").get("pwd").getAsString());
		assertEquals(PwdUtils.hash("demo", "abc456"), prefs().getString("pwd", ""));

		// Setting a payment password asks for the login password, now abc456, so the old 123456 is
		// refused.
		click(safe, R.id.set_pw);
		SetPwActivity set = next(safe, SetPwActivity.class);
		type(set, R.id.pwold, "123456");
		type(set, R.id.paypw, "112233");
		type(set, R.id.repeatpaypw, "112233");
		click(set, R.id.sure);
		toast("登录密码错误，设置交易密码失败");
		type(set, R.id.pwold, "abc456");
		click(set, R.id.sure);
		toast("设置交易密码成功");
		assertEquals("112233", member("demo").get("payPwd").getAsString());
	}

	@Test
	public void a6_bindPhoneAndEmail() {
		SafeManager safe = safeManager();
		click(safe, R.id.phone);
		BindingPhone phone = next(safe, BindingPhone.class);
		type(phone, R.id.ed_phone, "12345");
		click(phone, R.id.confirm);
		assertEquals("请正确填写手机号码", ShadowToast.getTextOfLatestToast());
		type(phone, R.id.ed_phone, "13512345678");
		click(phone, R.id.confirm);
		BindingPhone2 phone2 = after(phone, BindingPhone2.class);
		assertEquals("13512345678", text(phone2, R.id.text));
		// The code field on the second binding screen reuses the ed_phone id.
		type(phone2, R.id.ed_phone, "1");
		click(phone2, R.id.confirm);
		toast("输入的验证码有误，手机绑定失败");
		type(phone2, R.id.ed_phone, code("13512345678"));
		click(phone2, R.id.confirm);
		toast("手机绑定成功");
		assertEquals("13512345678", member("demo").get("mobile").getAsString());

		click(safe, R.id.email);
		BindingEmail email = next(safe, BindingEmail.class);
		// The code sent to the new address is read from the server, as for the phone.
		type(email, R.id.ed_phone, "new.user@mall-shop.example");
		click(email, R.id.confirm);
		BindingEmail2 email2 = after(email, BindingEmail2.class);
		type(email2, R.id.ed_phone, code("new.user@mall-shop.example"));
		click(email2, R.id.confirm);
		toast("邮箱绑定成功");
		assertEquals("new.user@mall-shop.example", member("demo").get("email").getAsString());
	}

	@Test
	public void a7_userCentre() {
		loggedIn("demo");
		// Marking o101 paid leaves nothing to pay, so num1 stays hidden while the other counts
		// show.
		server.find("orders", "Guid", "o101").addProperty("OderStatus", 1); // paid: nothing left to pay
		Activity centre = me();
		waitFor(() -> text(centre, R.id.yu_e).equals("500.0元"));
		assertEquals("120", text(centre, R.id.jifen_num));
		// Counts show with a trailing plus, e.g. 1+ for one unread message.
		waitFor(() -> text(centre, R.id.xiaoxi_num).equals("1+"));
		assertEquals("2+", text(centre, R.id.shoucang_num));
		waitFor(() -> text(centre, R.id.num3).equals("1"));
		assertEquals("2", text(centre, R.id.num2));
		assertEquals(View.GONE, centre.findViewById(R.id.num1).getVisibility());
		click(centre, R.id.mll);
		UserInfo info = next(centre, UserInfo.class);
		waitFor(() -> text(info, R.id.nicheng).equals("张三"));
		assertEquals("13800138000", text(info, R.id.mobile));
		assertEquals("男", text(info, R.id.sex));
	}

	@Test
	public void a8_messagesAndFavourites() {
		loggedIn("demo");
		Activity centre = me();
		click(centre, R.id.xiaoxi_rl);
		MyMessage msgs = next(centre, MyMessage.class);
		ListView l = list(msgs, R.id.listView, 2);
		// getView with a null convertView inflates a fresh row to inspect, whatever the list has
		// laid out.
		View row = l.getAdapter().getView(0, null, l);
		assertEquals("订单发货通知", ((TextView) row.findViewById(R.id.Title)).getText().toString());
		assertEquals("未读", ((TextView) row.findViewById(R.id.is_read)).getText().toString());

		click(centre, R.id.shoucang_rl);
		CollectProduct fav = next(centre, CollectProduct.class);
		ListView f = list(fav, R.id.collect_list, 2);
		View frow = f.getAdapter().getView(1, null, f);
		assertEquals("保温杯", ((TextView) frow.findViewById(R.id.name)).getText().toString());
		// Clicking the second favourite starts the product page with its guid extra.
		f.performItemClick(frow, 1, 1);
		assertEquals("p7", shadowOf(fav).getNextStartedActivity().getStringExtra("guid"));
	}

	@Test
	public void a9_addresses() {
		loggedIn("demo");
		Activity centre = me();
		click(centre, R.id.shouhuo_rl);
		DeliveryAddress da = next(centre, DeliveryAddress.class);
		// The demo user starts with one address.
		list(da, R.id.id_address_listview, 1);
		click(da, R.id.add);
		click(da, R.id.save);
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		type(da, R.id.ename, "王五");
		// A seven-digit number passes the completeness check but fails the format check on the
		// next save.
		type(da, R.id.emobile, "1380013");
		click(da, R.id.ecity);
		Intent area = shadowOf(da).getNextStartedActivityForResult().intent;
		assertEquals(DeliveryProvince.class.getName(), area.getComponent().getClassName());
		// Stands in for the area picker returning a name and a code; the saved address is that
		// name followed by the street text.
		shadowOf(da).receiveResult(area, 1, new Intent().putExtra("name", "广西 南宁").putExtra("addressCode", "002"));
		// & checks that the street text survives form encoding.
		type(da, R.id.eaddress, "星光大道1号A&B座");
		click(da, R.id.save);
		assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
		type(da, R.id.emobile, "13900001111");
		click(da, R.id.save);
		toast("添加成功");
		list(da, R.id.id_address_listview, 2);
		// The new address is demo's second record on the server.
		assertEquals("广西 南宁星光大道1号A&B座", server.all("addresses", "member", "demo").get(1).get("address").getAsString());

		// picked for an order: the checkout starts it for a result and shows the row picked
		ConfirmOrders co = open(ConfirmOrders.class, new Intent(RuntimeEnvironment.getApplication(), ConfirmOrders.class)
				.putExtra("total", 0.0).putExtra("ProductList", "[]"));
		waitFor(() -> text(co, R.id.textView1).equals("张三"));
		click(co, R.id.relativeLayout1);
		Intent i = shadowOf(co).getNextStartedActivityForResult().intent;
		DeliveryAddress pick = open(DeliveryAddress.class, i);
		// With a calling activity set, DeliveryAddress acts as a picker and finishes with a result
		// when a row is clicked.
		shadowOf(pick).setCallingActivity(new ComponentName(pick, ConfirmOrders.class));
		ListView pl = list(pick, R.id.id_address_listview, 2);
		pl.performItemClick(pl.getAdapter().getView(1, null, pl), 1, 1);
		assertTrue(pick.isFinishing());
		// The picker's result code and intent are handed to the checkout by hand, and the checkout
		// then shows the picked name and address.
		shadowOf(co).receiveResult(i, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("王五", text(co, R.id.textView1));
		assertEquals("广西 南宁星光大道1号A&B座", text(co, R.id.textView3));
	}
}
