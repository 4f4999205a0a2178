/*
 * Walks the second-hand market from the discover page: categories to goods lists to item details,
 * searches for cars and houses, and deleting a member's own posts. The helpers wait until a list's
 * adapter holds an exact row count before building a row, and several tests edit the inherited
 * server's records first to steer what the screens receive.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.garrotro.secondhand.MySecondHandActivity;
import com.garrotro.secondhand.ProductDetail;
import com.garrotro.secondhand.ProductListActivity;
import com.garrotro.secondhand.SecondHandActivity;
import com.garrotro.secondhand.SecondHandDetail;
import com.garrotro.secondhand.SecondHandList;

public class SecondHandTest extends DiscoverTest {

	/** Row pos of list id once it holds n rows. */
	View row(Activity a, int id, int n, int pos) {
		AdapterView<?> lv = a.findViewById(id);
		// Waiting on the exact count, not only on a present adapter, makes each call also check
		// how many rows the list shows.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n);
		// With no view to recycle, the adapter builds the row itself, so the list needs no layout
		// pass before the row is read.
		return lv.getAdapter().getView(pos, null, lv);
	}

	void click(Activity a, int id, int pos) {
		AdapterView<?> lv = a.findViewById(id);
		lv.performItemClick(null, pos, pos);
	}

	SecondHandActivity market() {
		FaXian faxian = open(FaXian.class);
		faxian.findViewById(R.id.ershoull).performClick();
		return next(faxian, SecondHandActivity.class);
	}

	/** S1: categories -> a category's goods -> the item -> call; an item without a description. An empty category says so. */
	@Test
	public void categoryGoodsItemCall() {
		SecondHandActivity market = market();
		// The grid must hold six categories, and the first one, clicked next, opens the goods
		// list.
		assertEquals("手机数码", text(row(market, R.id.secondHandGrid, 6, 0), R.id.text));
		click(market, R.id.secondHandGrid, 0);
		ProductListActivity list = next(market, ProductListActivity.class);
		assertEquals("笔记本电脑", text(row(list, R.id.listView, 2, 1), R.id.name));
		assertEquals("2016-05-03", text(row(list, R.id.listView, 2, 0), R.id.time));
		click(list, R.id.listView, 0);
		ProductDetail item = next(list, ProductDetail.class);
		// The detail fills in after loading, so the name is awaited before the other fields are
		// read.
		waitFor(() -> text(item, R.id.name).equals("九成新手机"));
		assertEquals("¥ 800", text(item, R.id.price));
		assertEquals("屏幕无划痕，配件齐全", text(item, R.id.detail));
		item.findViewById(R.id.call).performClick();
		// The call button starts an activity whose data is a tel: URI for the listed number.
		assertEquals("tel:13800138000", shadowOf(item).getNextStartedActivity().getDataString());
		// Clearing g2's description on the server before its detail opens checks that an empty
		// description shows as empty text.
		server.find("shGoods", "guid", "g2").addProperty("describe", "");
		click(list, R.id.listView, 1);
		ProductDetail bare = next(list, ProductDetail.class);
		waitFor(() -> text(bare, R.id.name).equals("笔记本电脑"));
		assertEquals("", text(bare, R.id.detail));

		// The third category holds no goods, so its list is expected to show the no_data view.
		click(market, R.id.secondHandGrid, 2);
		ProductListActivity empty = next(market, ProductListActivity.class);
		waitFor(() -> empty.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
	}

	/** S2: search cars by key -> the car; the house icon lists houses. */
	@Test
	public void searchCarsAndHouses() {
		SecondHandActivity market = market();
		((EditText) market.findViewById(R.id.search_key)).setText("朗逸");
		market.findViewById(R.id.search_img).performClick();
		SecondHandList cars = next(market, SecondHandList.class);
		assertEquals("¥ 6.5万", text(row(cars, R.id.listView, 1, 0), R.id.price));
		click(cars, R.id.listView, 0);
		SecondHandDetail car = next(cars, SecondHandDetail.class);
		// The car detail fills in after opening, so its mileage is awaited before the colour row
		// and the name are checked.
		waitFor(() -> text(car, R.id.carage).equals("6万公里"));
		assertEquals(View.VISIBLE, car.findViewById(R.id.carcolorll).getVisibility());
		assertEquals("大众朗逸 2013款", text(car, R.id.name));

		market.findViewById(R.id.house).performClick();
		SecondHandList houses = next(market, SecondHandList.class);
		assertEquals("阳光小区三室两厅", text(row(houses, R.id.listView, 1, 0), R.id.name));
	}

	/** S3: my posts (login first), the rentals tab, delete with confirmation. */
	@Test
	public void myPostsDelete() {
		SecondHandActivity market = market();
		market.findViewById(R.id.user).performClick();
		// Without a login, the user button is expected to start the login page rather than the
		// posts screen.
		assertEquals(UserLogin.class.getName(), shadowOf(market).getNextStartedActivity().getComponent().getClassName());
		loggedIn("demo");
		market.findViewById(R.id.user).performClick();
		MySecondHandActivity mine = next(market, MySecondHandActivity.class);
		row(mine, R.id.listView, 2, 0);
		mine.findViewById(R.id.linearLayout2).performClick();
		View rent = row(mine, R.id.listView, 1, 0);
		assertEquals("2室1厅1卫 - 75㎡", text(rent, R.id.area));
		rent.findViewById(R.id.del_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful delete must also remove rental r1 from the server data, not just show the
		// toast.
		assertNull(server.find("shRents", "guid", "r1"));
	}

	/** The rentals tab shows its rows when the first tab had none; a delete the server refuses says so. */
	@Test
	public void rentalsWithoutGoodsAndRefusedDelete() {
		// Removing goods g1 and car c1 before the screen opens leaves its first tab with no rows.
		server.list("shGoods").remove(server.find("shGoods", "guid", "g1"));
		server.list("shCars").remove(server.find("shCars", "guid", "c1"));
		loggedIn("demo");
		MySecondHandActivity mine = open(MySecondHandActivity.class);
		mine.findViewById(R.id.linearLayout2).performClick();
		View rent = row(mine, R.id.listView, 1, 0);
		// Rental r1 is handed to another member after its row is shown, so the delete is expected
		// to be refused and r1 kept.
		server.find("shRents", "guid", "r1").addProperty("mid", "lisi");
		rent.findViewById(R.id.del_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(server.find("shRents", "guid", "r1"));
	}
}
