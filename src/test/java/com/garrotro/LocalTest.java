/*
 * Drives the local-service screens end to end against the MallServer. home() enters through the
 * discover tab. Grids and lists are awaited until their row counts match the server data, and
 * popups filter the list by category and area. Detail screens are checked for text, the dial
 * intent, the map marker and comments. Each follow-on screen is built with next from the intent
 * the current screen started.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.garrotro.localservice.LocalServiceAddComment;
import com.garrotro.localservice.LocalServiceCommentList;
import com.garrotro.localservice.LocalServiceDetail;
import com.garrotro.localservice.LocalServiceListActivity;
import com.garrotro.localservice.LocalServiceMainActivity;

/** Local services (L1-L2), from the discover tab. */
public class LocalTest extends DiscoverTest {

	/**
	 * Opens discover, taps its local-service entry and follows the started
	 * LocalServiceMainActivity.
	 */
	LocalServiceMainActivity home() {
		FaXian fx = open(FaXian.class);
		fx.findViewById(R.id.bendill).performClick();
		return next(fx, LocalServiceMainActivity.class);
	}

	/** Opens the popup of tab id and picks row pos once the popup's rows have come. */
	void popupPick(Activity a, int id, int pos, int count) {
		// The popup's list fills after a server reply. Waiting until it holds count rows keeps pos
		// pointing at loaded rows, including the leading 全部 row that callers count.
		a.findViewById(id).performClick();
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = w.getContentView().findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() == count);
		lv.performItemClick(null, pos, pos);
	}

	/**
	 * The food grid must hold 2 rows. Row 0 opens the detail, which is awaited until its title
	 * matches.
	 */
	LocalServiceDetail detail(String title) {
		LocalServiceMainActivity home = home();
		row(rows(home, R.id.foodGridView, 2), 0).performClick();
		LocalServiceDetail d = next(home, LocalServiceDetail.class);
		waitFor(() -> title.equals(text(d, R.id.title)));
		return d;
	}

	@Test
	public void gridsToFilteredListDetailMapAndCall() {
		LocalServiceMainActivity home = home();
		assertEquals("泉城大酒店", text(row(rows(home, R.id.travelGridView, 1), 0), R.id.title));
		home.findViewById(R.id.food).performClick();
		LocalServiceListActivity list = next(home, LocalServiceListActivity.class);
		// The unfiltered food list holds 2 rows, and picking 火锅 leaves 1.
		rows(list, R.id.listview, 2);
		popupPick(list, R.id.category_ll, 1, 3); // 全部, 火锅, 快餐
		AbsListView lv = rows(list, R.id.listview, 1);
		assertEquals("火锅", text(list, R.id.category_tv));
		popupPick(list, R.id.area_ll, 2, 4); // 全部, 历下区, 市中区, 槐荫区
		// Area row 2 leaves no match, and area row 1 brings the hotpot row back.
		waitFor(() -> list.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
		popupPick(list, R.id.area_ll, 1, 4);
		View r = row(rows(list, R.id.listview, 1), 0);
		assertEquals("老街火锅", text(r, R.id.title));
		r.performClick();
		LocalServiceDetail d = next(list, LocalServiceDetail.class);
		View v = d.getWindow().getDecorView();
		waitFor(() -> "老街火锅".equals(text(v, R.id.title)));
		// Browse count and industry are shown with their labels as part of the text.
		assertEquals("浏览人数：31 所属行业：火锅", text(v, R.id.browsenumber) + " " + text(v, R.id.industrycode));
		assertEquals(2, ((ListView) d.findViewById(R.id.listview)).getAdapter().getCount());
		d.findViewById(R.id.mobileImg).performClick();
		assertEquals("tel:0531-81112222", shadowOf(d).getNextStartedActivity().getData().toString());
		d.findViewById(R.id.addressImg).performClick();
		// The map screen must show the phone number and place its first marker on the service's
		// coordinates.
		Overlay map = next(d, Overlay.class);
		assertEquals("0531-81112222", text(map, R.id.text_phone));
		LatLng at = ((MapView) map.findViewById(R.id.bmapView)).getMap().getMarkers().get(0).getPosition();
		assertEquals(36.67, at.latitude, 1e-9);
		assertEquals(117.02, at.longitude, 1e-9);
	}

	@Test
	public void mapWithoutCoordinatesSaysSo() {
		LocalServiceMainActivity home = home();
		// For the second food row, the map screen still opens but shows a toast instead.
		row(rows(home, R.id.foodGridView, 2), 1).performClick();
		LocalServiceDetail d2 = next(home, LocalServiceDetail.class);
		waitFor(() -> "好味快餐".equals(text(d2, R.id.title)));
		d2.findViewById(R.id.addressImg).performClick();
		next(d2, Overlay.class);
		assertEquals("暂无该店铺地图信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readAndAddComments() {
		loggedIn("demo");
		LocalServiceDetail d = detail("老街火锅");
		// The header counts the comments stored on the server for this service.
		assertEquals("网友点评(1)", text(d, R.id.pinjia));
		d.findViewById(R.id.pinjia_rl).performClick();
		LocalServiceCommentList comments = next(d, LocalServiceCommentList.class);
		assertEquals("味道不错", text(row(rows(comments, R.id.listview, 1), 0), R.id.content));
		// The add-comment screen is reached from reply on the detail screen, and an empty comment
		// is refused with a toast.
		d.findViewById(R.id.reply).performClick();
		LocalServiceAddComment add = next(d, LocalServiceAddComment.class);
		add.findViewById(R.id.ok).performClick();
		assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.comment_et)).setText("服务 很好");
		add.findViewById(R.id.ok).performClick();
		waitFor(add::isFinishing);
		assertEquals("评论成功!", ShadowToast.getTextOfLatestToast());
		// The new comment must be the second record for service s1, with the logged-in name as
		// createmerber and the content kept with its inner space.
		assertEquals("demo 服务 很好", server.all("serviceComments", "service", "s1").get(1).get("createmerber").getAsString() + " "
				+ server.all("serviceComments", "service", "s1").get(1).get("content").getAsString());
		LocalServiceDetail back = open(LocalServiceDetail.class, d.getIntent()); // the detail screen reloads in onStart
		// The rebuilt detail screen's count rises to 2.
		waitFor(() -> "网友点评(2)".equals(text(back, R.id.pinjia)));
	}
}
