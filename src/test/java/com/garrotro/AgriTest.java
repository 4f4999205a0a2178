/*
 * Drives the farm-produce screens end to end: each test taps through real activities, waits for
 * lists filled from the test server, and checks the rows, screens and server records that result.
 * Most tests start from farm(), which opens the discover screen and follows its farm entry. The
 * helpers row() and inner() let tests read list rows whatever the list type, skipping header
 * views. The tests also cover login redirects, a recreated activity and a result-returning picker.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

public class AgriTest extends DiscoverTest {

	/** Row pos (headers not counted) of lv once it holds n rows. */
	View row(AdapterView<?> lv, int n, int pos) {
		// l stays null for a non-ListView such as a grid, so neither the wait nor the lookup adds
		// a header offset for it.
		ListView l = lv instanceof ListView ? (ListView) lv : null;
		// counted once the adapter is set: the pull-to-refresh list adds its footer then
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - (l == null ? 0 : l.getHeaderViewsCount() + l.getFooterViewsCount()) == n);
		// Passing a null convertView makes the adapter build a fresh row view, not the one on
		// screen. With one header, n = 2 and pos = 0, the list waits for 4 adapter items (2 rows,
		// the header and a footer) and reads adapter position 1.
		return lv.getAdapter().getView(pos + (l == null ? 0 : l.getHeaderViewsCount()), null, lv);
	}

	/** The list inside a pull-to-refresh view. */
	AdapterView<?> inner(Activity a, int id) {
		waitFor(() -> a.findViewById(id) != null);
		return ((PullToRefreshAdapterViewBase<?>) a.findViewById(id)).getRefreshableView();
	}

	/** Drags row position of lv to the left, as a finger does. */
	void swipeLeft(ListView lv, int position) {
		// position is a child index among the views currently laid out, so header views count
		// here.
		View child = lv.getChildAt(position);
		float y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The finger goes down at x 300 and lifts at x 20, 280 px to the left within 100 ms, all
		// on the row's vertical centre.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, y, 0));
		// Advancing the main looper by 100 ms runs what the list posted for that span, before the
		// caller touches the row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Opens the farm home as a user would, through the discover screen, so its intent is the one
	 * the app builds.
	 */
	NongShangActivity farm() {
		FaXian faxian = open(FaXian.class);
		faxian.findViewById(R.id.nongshang).performClick();
		return next(faxian, NongShangActivity.class);
	}

	/** G1: farm home with its ads and shops -> a shop's detail. */
	@Test
	public void homeShopDetail() {
		NongShangActivity farm = farm();
		ListView shops = farm.findViewById(R.id.shangjia_list);
		assertEquals("绿源生态农场", text(row(shops, 2, 0), R.id.tv_name));
		// The returned row is ignored; the call only waits until the product grid holds its 5
		// entries.
		row(farm.findViewById(R.id.gv_chanpin), 5, 0);
		shops.performItemClick(null, 0, 0);
		ShangJiaDetailed shop = next(farm, ShangJiaDetailed.class);
		waitFor(() -> text(shop, R.id.name).equals("绿源生态农场"));
		assertEquals("有机蔬菜水果种植基地", text(shop, R.id.detail));
	}

	/** G2: a category page (vegetables): its tabs, the first tab's grid -> the listing; a tab tap turns the page. */
	@Test
	public void categoryPageTabsAndGrid() {
		NongShangActivity farm = farm();
		farm.findViewById(R.id.ll_shucai).performClick();
		VegetablesActivity page = next(farm, VegetablesActivity.class);
		AdapterView<?> grid = inner(page, R.id.id_gridview);
		assertEquals("新鲜菠菜", text(row(grid, 1, 0), R.id.id_title));
		// The tab views sit inside the first child of the horizontal scroller, so child 1 here is
		// the second tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) page.findViewById(R.id.horizon_listview)).getChildAt(0);
		assertEquals("根茎", text(tabs.getChildAt(1), R.id.id_tv_title));
		tabs.getChildAt(1).performClick();
		// Tab index and pager page share numbering: tapping tab 1 turns the pager to item 1.
		assertEquals(1, ((ViewPager) page.findViewById(R.id.fruit_viewpager)).getCurrentItem());
		grid.performItemClick(null, 0, 0);
		ShangJiaDetailed item = next(page, ShangJiaDetailed.class);
		waitFor(() -> text(item, R.id.detail).equals("当天采摘"));
	}

	/** G3: search from a category page; a new search replaces the results; empty key and no match. */
	@Test
	public void search() {
		NongShangActivity farm = farm();
		farm.findViewById(R.id.ll_shuiguo).performClick();
		FruitActivity page = next(farm, FruitActivity.class);
		page.findViewById(R.id.img_search).performClick();
		NongShangSearchActivity search = next(page, NongShangSearchActivity.class);
		// Searching with an empty box must not search but only show the prompt toast.
		search.findViewById(R.id.id_tv_search).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.edit_search)).setText("苹果");
		search.findViewById(R.id.id_tv_search).performClick();
		// The same grid is kept for all searches, so each later row() call waits for the new count
		// (2, then 1) rather than for a new view.
		AdapterView<?> grid = search.findViewById(R.id.id_search_gridView);
		assertEquals("求购苹果", text(row(grid, 2, 0), R.id.id_title));
		((EditText) search.findViewById(R.id.edit_search)).setText("菠菜");
		// The search icon starts a search just as the text button does.
		search.findViewById(R.id.img_search).performClick();
		assertEquals("新鲜菠菜", text(row(grid, 1, 0), R.id.id_title));
		((EditText) search.findViewById(R.id.edit_search)).setText("榴莲");
		search.findViewById(R.id.id_tv_search).performClick();
		// A key that matches nothing must empty the grid and show the no-content view.
		waitFor(() -> grid.getCount() == 0 && search.findViewById(R.id.id_tv_no_content).getVisibility() == View.VISIBLE);
	}

	/** G4: buy requests and supply offers, each -> the listing. */
	@Test
	public void needAndSupply() {
		NongShangActivity farm = farm();
		farm.findViewById(R.id.ll_qiugou).performClick();
		NeedInfoActivity need = next(farm, NeedInfoActivity.class);
		AdapterView<?> list = inner(need, R.id.id_address_listview);
		assertEquals("求购苹果", text(row(list, 2, 0), R.id.id_tv_area_title));
		// Unlike row(), performItemClick takes an adapter position with headers counted, so
		// position 2 opens a different request from the first row read above.
		list.performItemClick(null, 2, 0);
		ShangJiaDetailed item = next(need, ShangJiaDetailed.class);
		waitFor(() -> text(item, R.id.name).equals("求购优质大米"));
		// The farm screen is still reachable after the detail screen was opened, so the supply
		// list starts from it directly.
		farm.findViewById(R.id.ll_gongying).performClick();
		SupplyInfoActivity supply = next(farm, SupplyInfoActivity.class);
		assertEquals("供应信息", text(supply, R.id.title));
		assertEquals("新鲜菠菜", text(row(inner(supply, R.id.id_address_listview), 3, 0), R.id.id_tv_area_title));
	}

	/** G5: my publications (login first): sale and buy tabs, open one, swipe and delete one. */
	@Test
	public void myPublications() {
		NongShangActivity farm = farm();
		farm.findViewById(R.id.ll_fabu).performClick();
		// Logged out, publishing starts the login screen instead; getNextStartedActivity also
		// takes that intent off the queue.
		assertEquals(UserLogin.class.getName(), shadowOf(farm).getNextStartedActivity().getComponent().getClassName());
		loggedIn("demo");
		farm.findViewById(R.id.ll_fabu).performClick();
		FaBuActivity mine = next(farm, FaBuActivity.class);
		ListView sale = mine.findViewById(R.id.listView);
		assertEquals("新鲜菠菜", text(row(sale, 1, 0), R.id.id_fabu_title));
		sale.performItemClick(null, 1, 0);
		WebDetailed own = next(mine, WebDetailed.class);
		waitFor(() -> text(own, R.id.state).equals("已审核"));
		swipeLeft(sale, 1);
		((ViewGroup) sale.getChildAt(1)).getChildAt(1).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// The deleted listing's record must be gone from the server, so find() yields null for id
		// 3.
		assertNull(server.find("agriInfos", "id", "3"));
		// ListView.getCount() counts header and footer views, unlike the row count row() waits
		// for.
		assertEquals(1, sale.getCount());
		mine.findViewById(R.id.id_layout_buy).performClick();
		// The buy tab fragment is read from the private field mBuy; its view exists only after the
		// tab was attached, hence the wait.
		Fragment buyTab = ReflectionHelpers.getField(mine, "mBuy");
		waitFor(() -> buyTab.getView() != null);
		ListView buy = buyTab.getView().findViewById(R.id.listView);
		assertEquals("求购苹果", text(row(buy, 1, 0), R.id.id_fabu_title));
	}

	/** G4, G5: buy requests, and my publications after the buy tab was opened, survive a recreate (e.g. a rotation) and list again. */
	@Test
	public void needsAndMyPublicationsRecreated() {
		// recreate() destroys the set-up activity and builds a new one as a configuration change
		// does, so the list must load again in the new instance.
		ActivityController<NeedInfoActivity> need = Robolectric.buildActivity(NeedInfoActivity.class).setup().recreate();
		assertEquals("求购苹果", text(row(inner(need.get(), R.id.id_address_listview), 2, 0), R.id.id_tv_area_title));
		loggedIn("demo");
		ActivityController<FaBuActivity> mine = Robolectric.buildActivity(FaBuActivity.class).setup();
		mine.get().findViewById(R.id.id_layout_buy).performClick();
		// Recreating after the buy tab was opened checks that the rebuilt screen still lists the
		// publications.
		mine.recreate();
		assertEquals("新鲜菠菜", text(row((ListView) mine.get().findViewById(R.id.listView), 1, 0), R.id.id_fabu_title));
	}

	/** G6: publish a listing: category, validity and fields, with the form's own checks; then it is listed. */
	@Test
	public void publish() {
		loggedIn("demo");
		NongShangActivity farm = farm();
		farm.findViewById(R.id.ll_fabu).performClick();
		FaBuActivity mine = next(farm, FaBuActivity.class);
		mine.findViewById(R.id.ll_fabu2).performClick();
		ReleaseActivity form = next(mine, ReleaseActivity.class);
		// Each press of release with a field missing stops at the first failing check and names it
		// in a toast, starting with the category.
		form.findViewById(R.id.id_btn_release).performClick();
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.id_tv_category).performClick();
		// The picker is started for a result; the test opens it itself with the same intent and
		// later hands its result back by hand.
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		ReleaseCategoryActivity cats = open(ReleaseCategoryActivity.class, asked.intent);
		ExpandableListView tree = cats.findViewById(R.id.expandableListView);
		waitFor(() -> tree.getExpandableListAdapter() != null);
		tree.expandGroup(1);
		// With only group 1 expanded, flat positions run group 0, group 1, then group 1's
		// children, so position 3 is its second child.
		tree.performItemClick(new View(cats), 3, 0);
		cats.findViewById(R.id.id_fabu_enter).performClick();
		// The picker's result code and intent go back to the form as if it had finished, which
		// fills in the chosen category.
		shadowOf(form).receiveResult(asked.intent, shadowOf(cats).getResultCode(), shadowOf(cats).getResultIntent());
		assertEquals("柑橘", text(form, R.id.id_tv_category));
		((EditText) form.findViewById(R.id.id_et_title)).setText("脐橙");
		((EditText) form.findViewById(R.id.id_et_tel)).setText("13800138000");
		form.findViewById(R.id.id_btn_release).performClick();
		assertEquals("请选择有效时间", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.id_tv_validtime).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// The chosen validity is shown as a four-digit year and a one- or two-digit month.
		assertTrue(text(form, R.id.id_tv_validtime).matches("\\d{4}年\\d{1,2}月"));
		form.findViewById(R.id.id_btn_release).performClick();
		waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject added = server.find("agriInfos", "title", "脐橙");
		assertEquals("933002", added.get("categorycode").getAsString());
		assertEquals("demo", added.get("member").getAsString());
		// A newly opened publication list must show the new listing first, now among 2 rows.
		FaBuActivity again = open(FaBuActivity.class);
		assertEquals("脐橙", text(row((ListView) again.findViewById(R.id.listView), 2, 0), R.id.id_fabu_title));
	}
}
