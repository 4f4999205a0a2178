package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.garrotro.bean.GoodsData;
import com.garrotro.util.PullToRefreshView;

/** Jobs H1-H5: the home page, its refresh and paging, the update check, leaving, the bottom tabs. */
public class HomeTest extends HomeBase {

	private GridView grid(MainActivity main, int n) {
		GridView gv = main.findViewById(R.id.gv_shangpin);
		waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() == n);
		return gv;
	}

	/** H1: banner dots, ad slots, the first page of recommended products and the cart badge. */
	@Test
	public void homePageFilledFromServer() {
		loggedIn("demo");
		MainActivity main = open(MainActivity.class);
		GridView gv = grid(main, 4);
		assertEquals("香脆薯片", ((GoodsData) gv.getAdapter().getItem(0)).getName());
		TextView num = main.findViewById(R.id.num);
		waitFor(() -> num.getVisibility() == View.VISIBLE);
		assertEquals("" + server.all("cart", "member", "demo").size(), num.getText().toString());
		waitFor(() -> ((ViewGroup) main.findViewById(R.id.point_group)).getChildCount() == 3);
		assertEquals("p1", clickUntilStarted(main, R.id.tuijianImg3).getStringExtra("guid"));
		gv.performItemClick(null, 1, 1);
		assertEquals("p2", next(main, ProductDetails.class).getIntent().getStringExtra("guid"));
	}

	/** H1 without any network: the dialog; its retry checks again, and reloads once the network is back. */
	@Test
	public void noNetworkShowsDialog() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = open(MainActivity.class);
		Dialog first = ShadowDialog.getLatestDialog();
		first.findViewById(R.id.ok).performClick(); // still offline: the retry checks again
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != first && d.isShowing() && !first.isShowing());
		shadowOf(cm).setActiveNetworkInfo(info);
		d.findViewById(R.id.ok).performClick();
		assertFalse(d.isShowing());
		assertEquals(d, ShadowDialog.getLatestDialog());
		GridView gv = main.findViewById(R.id.gv_shangpin); // each reload adds its page to the ones still coming in
		waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() >= 4);
	}

	/** H1 with an empty reply: the page stays up without products (the grids load within open()). */
	@Test
	public void emptyReplyLeavesGridEmpty() {
		outOfReach(true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity main = open(MainActivity.class);
		ChaoShiActivity cs = open(ChaoShiActivity.class);
		ShadowLooper.idleMainLooper();
		assertNull(((GridView) main.findViewById(R.id.gv_shangpin)).getAdapter());
		assertNull(((GridView) cs.findViewById(R.id.tjGridView)).getAdapter());
	}

	/** H2: pull up loads the next page, pull down starts again from the first. */
	@Test
	public void refreshAndNextPage() {
		MainActivity main = open(MainActivity.class);
		PullToRefreshView ptr = main.findViewById(R.id.main_pull_refresh_view);
		grid(main, 4);
		main.onFooterRefresh(ptr);
		GridView gv = grid(main, 7);
		assertEquals("实木书架", ((GoodsData) gv.getAdapter().getItem(6)).getName());
		main.onHeaderRefresh(ptr);
		grid(main, 4);
	}

	/** H3: a newer versionCode on the server shows the update dialog, whose download is checked; an equal one shows none. */
	@Test
	public void updateDialogOnlyForNewerVersion() {
		open(MainActivity.class);
		waitFor(() -> !ShadowLog.getLogsForTag("fly").isEmpty()); // the check logs the equal version's reply
		server.db.getAsJsonObject("appVersion").addProperty("versionCode", 2);
		open(MainActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("软件更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "更新包无效".equals(ShadowToast.getTextOfLatestToast())); // the download ends in the signature check
	}

	/** H4: back twice leaves; with auto-login off the member is logged out. */
	@Test
	public void backTwiceLeavesAndLogsOut() {
		loggedIn("demo");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autologin", false).commit();
		MainActivity main = open(MainActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("islogin", true));
	}

	private String tab(android.app.Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName().replace(".", "");
	}

	/** H5: the tabs reach their screens; cart and me ask for login first; the "more" menu goes home. */
	@Test
	public void tabsAndMenusReachScreens() {
		MainActivity main = open(MainActivity.class);
		assertEquals("FenLeiActivity", tab(main, R.id.fenlei));
		assertEquals("FaXian", tab(main, R.id.faxianRl));
		assertEquals("SearchActivity", tab(main, R.id.shouye_search));
		main.findViewById(R.id.cartRl).performClick();
		assertTrue(next(main, UserLogin.class).getIntent().hasExtra("cart"));
		assertEquals("UserLogin", tab(main, R.id.wodeRl));
		loggedIn("demo");
		assertEquals("CartActivity2", tab(main, R.id.cartRl));
		assertEquals("UserInfoCenter", tab(main, R.id.wodeRl));
		main.findViewById(R.id.rl_chaoshi).performClick();
		ChaoShiActivity cs = next(main, ChaoShiActivity.class);
		assertEquals("MainActivity", tab(cs, R.id.zhuyeRl));
		cs.findViewById(R.id.xinpinmore).performClick();
		NewGoodsActivity2 list = next(cs, NewGoodsActivity2.class);
		list.findViewById(R.id.more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu1).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}
}
