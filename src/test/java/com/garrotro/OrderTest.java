/*
 * Covers the cart, checkout, payment and the order lists under Robolectric, against the test
 * server that MallTest provides. Each test runs logged in, with one default address ensured.
 * Screens are reached by taps from the main screen, and lists are laid out before their row views
 * are read. Results are checked against toasts, started activities and the order, cart, member and
 * refund records on the server. outOfReach and outOfReachAfter cut the server off at chosen
 * points, so tests can check that a failed step leaves the screen ready to try again. New orders
 * land after the member's four existing ones, hence index 4 and the counts 5 and 6.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import server.MallServer;

/** Cart, checkout, payment and orders (jobs O1-O8) and the rules they rest on. */
public class OrderTest extends MallTest {

	/**
	 * Runs before each test: it logs in, and adds a default address only when none exists, so
	 * checkout finds a receiver; a test that needs none removes them itself.
	 */
	@Before
	public void demo() {
		loggedIn("demo");
		if (server.all("addresses", "member", "demo").isEmpty()) {
			server.list("addresses").add(MallServer.obj("id", "a1", "member", "demo", "name", "张三", "mobile", "13800138000",
					"address", "民族大道100号", "code", "450103", "isDefault", true));
		}
	}

	android.widget.PopupWindow popup() {
		// The newest popup window the application has shown, or null before any. The pay-password,
		// fee and confirm prompts are all read through it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lays the list out and returns its row at pos (with its adapter loaded). */
	View row(AbsListView lv, int pos) {
		// Waits until the adapter has more than pos rows, then measures and lays out at a fixed
		// 480 by 4000 pixels so the row views exist. getChildAt counts from the first visible row,
		// and a row outside that height comes back null.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > pos);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	void tap(AbsListView lv, int pos) {
		// The laid-out row view is passed with id 0.
		lv.performItemClick(row(lv, pos), pos, 0);
	}

	/** Types the pay password into the open pre_pay popup and confirms. */
	void payWith(String pw) {
		// Reads the latest popup, so it must already be the pay-password one; the same popup can
		// be typed into again after a refusal.
		View pop = popup().getContentView();
		((EditText) pop.findViewById(R.id.edit)).setText(pw);
		pop.findViewById(R.id.ok).performClick();
	}

	/** Picks a payment method by name in the dialog opened by relativeLayout4. */
	void payment(Activity a, String name) {
		// The method row is only clickable once the screen has set its listener, so that is waited
		// on before the dialog is opened.
		waitFor(() -> a.findViewById(R.id.relativeLayout4).hasOnClickListeners());
		a.findViewById(R.id.relativeLayout4).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Every row whose name starts with name is tapped; the loop does not stop at the first
		// match.
		for (int i = 0; i < lv.getCount(); i++) {
			if (((TextView) row(lv, i).findViewById(R.id.name)).getText().toString().startsWith(name)) {
				tap(lv, i);
			}
		}
	}

	/** Takes the server out of reach as soon as h holds the message what, before that message runs. */
	void outOfReachAfter(android.os.Handler h, int what) {
		// Spins for up to ten seconds, yielding, until the handler holds message what. It then
		// cuts the server off whether or not that message arrived, so the step that posted it
		// succeeds and the next request fails.
		long end = System.currentTimeMillis() + 10000;
		while (!h.hasMessages(what) && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		outOfReach(true);
	}

	JsonObject order(String number) {
		// The order record on the server, or null once it has been deleted.
		return server.find("orders", "OrderNumber", number);
	}

	double balance() {
		// Read from the server, so it shows a payment only after the server applied it.
		return server.find("members", "name", "demo").get("balance").getAsDouble();
	}

	CartActivity2 cart() {
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.cartRl).performClick();
		return next(main, CartActivity2.class);
	}

	/** 我的 -> an order tile of the user centre -> OrderAll. */
	OrderAll orders(int tile) {
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.wodeRl).performClick();
		UserInfoCenter uc = next(main, UserInfoCenter.class);
		// tile picks which orders OrderAll lists; linearLayout1 is the 待付款 tile.
		uc.findViewById(tile).performClick();
		return next(uc, OrderAll.class);
	}

	@Test
	public void o1CartTickCountTotalFavouriteShopDelete() {
		CartActivity2 cart = cart();
		AbsListView lv = (AbsListView) cart.findViewById(R.id.listview_group_list);
		// Row 0 is the first shop's header and row 1 its line; row 2 is the second shop's header
		// and row 3 its line.
		View group = row(lv, 0), chips = row(lv, 1);
		assertEquals("好邻居百货店", ((TextView) group.findViewById(R.id.textview_group_name)).getText().toString());
		assertEquals("香脆薯片", ((TextView) chips.findViewById(R.id.textView1)).getText().toString());
		// Checking out with nothing ticked is refused at once.
		cart.findViewById(R.id.btn_select_js).performClick();
		assertEquals("请选择商品", toast());
		chips.findViewById(R.id.check).performClick();
		// Ticking the chips line and raising it once gives 25.50, three at 8.50. Ticking the
		// second shop's header then adds its 299 line, for 324.50.
		chips.findViewById(R.id.textView5).performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥25.50"));
		row(lv, 2).findViewById(R.id.checkbox_select_group).performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥324.50"));
		// With every line ticked, both the btn_del checkbox and the second shop's line show as
		// checked.
		assertTrue(((android.widget.CheckBox) cart.findViewById(R.id.btn_del)).isChecked());
		assertTrue(((android.widget.CheckBox) row(lv, 3).findViewById(R.id.check)).isChecked());
		cart.findViewById(R.id.edit).performClick();
		// After edit, shoucang favourites the ticked lines, and p4 must then be among the member's
		// collects.
		cart.findViewById(R.id.shoucang).performClick();
		waitFor(() -> "收藏成功".equals(toast()));
		assertTrue(server.all("collects", "member", "demo").stream().anyMatch(c -> c.get("guid").getAsString().equals("p4")));
		// Tapping the second shop's header area starts its shop screen with shopid 2.
		row(lv, 2).findViewById(R.id.rl).performClick();
		waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
		assertEquals("2", shadowOf(cart).getNextStartedActivity().getStringExtra("shopid"));
		// Deleting the ticked lines empties the member's cart, and the cart screen then finishes.
		cart.findViewById(R.id.shanchu).performClick();
		waitFor(() -> server.all("cart", "member", "demo").isEmpty());
		waitFor(() -> cart.isFinishing());
	}

	/** Ticks the given cart rows and checks out, up to the opened ConfirmOrders with its receiver and fee rows shown. */
	ConfirmOrders checkout(String receiver, int... children) {
		CartActivity2 cart = cart();
		AbsListView lv = (AbsListView) cart.findViewById(R.id.listview_group_list);
		for (int c : children) {
			row(lv, c).findViewById(R.id.check).performClick();
		}
		// The total updates after the ticks, so a nonzero total shows the selection has taken
		// effect before checking out.
		waitFor(() -> !text(cart, R.id.zj).equals("￥0.00"));
		cart.findViewById(R.id.btn_select_js).performClick();
		ConfirmOrders co = next(cart, ConfirmOrders.class);
		// Waits for the receiver name and the order list, then lays the list out down to its last
		// row so the rows tests read afterwards are built.
		waitFor(() -> text(co, R.id.textView1).equals(receiver) && co.getListView().getAdapter() != null);
		row(co.getListView(), co.getListView().getCount() - 1);
		return co;
	}

	@Test
	public void o2CheckOutPayByBalance() {
		ConfirmOrders co = checkout("张三", 1);
		assertEquals("￥23.50", text(co, R.id.total)); // 2 x 8.50 + 平邮 6.50
		payment(co, "预存款");
		// Submitting creates the unpaid order and clears its cart line before any password is
		// asked.
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> popup() != null);
		JsonObject o = server.all("orders", "MemLoginID", "demo").get(4);
		assertEquals(0, o.get("OderStatus").getAsInt());
		assertEquals(23.5, o.get("ShouldPayPrice").getAsDouble(), 0.001);
		assertNull(server.find("cart", "guid", "p1"));
		// The & must reach the server as part of the password, so this wrong one is refused; the
		// right one then pays in the same popup.
		payWith("654321&x");
		waitFor(() -> "密码错误".equals(toast()));
		payWith("654321");
		waitFor(() -> shadowOf(co).peekNextStartedActivity() != null);
		assertEquals("付款成功", text(next(co, PayFinished.class), R.id.text));
		assertEquals(1, o.get("OderStatus").getAsInt());
		// Paying 23.50 moves the order to status 1 and leaves 476.5, so the balance was 500
		// before.
		assertEquals(476.5, balance(), 0.001);
	}

	@Test
	public void o2OfflineTwoShopsMakesOneOrderPerShopAndOneFinishedScreen() {
		// With freeOver on shop 1 raised to 1000, its 6.50 fee is charged on this order.
		server.find("shopFees", "shopId", "1").addProperty("freeOver", 1000);
		ConfirmOrders co = checkout("张三", 1, 3);
		assertEquals("￥337.50", text(co, R.id.total)); // 17 + 299 + 平邮 6.50 + 平台邮费 15
		// Picking the second option in the first shop's fee popup replaces 6.50 with 10: 337.50 -
		// 6.50 + 10 = 341.00.
		row(co.getListView(), 1).findViewById(R.id.relativeLayout1).performClick();
		tap(((ListView) popup().getContentView().findViewById(R.id.listview)), 1); // 快递 10
		assertEquals("￥341.00", text(co, R.id.total));
		payment(co, "线下");
		// Offline payment submits one order per shop and opens a single finished screen; no second
		// activity is started.
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> co.isFinishing());
		assertEquals("下单成功，请等待卖家确认", text(next(co, PayFinished.class), R.id.text));
		assertNull(shadowOf(co).getNextStartedActivity());
		assertEquals(6, server.all("orders", "MemLoginID", "demo").size());
		// The two new orders, after the four existing ones, add up to the 341 shown.
		assertEquals(341, server.all("orders", "MemLoginID", "demo").stream().skip(4).mapToDouble(o -> o.get("ShouldPayPrice").getAsDouble()).sum(), 0.001);
	}

	/** The second shop's order fails (its product was taken off sale); submitting again orders that shop alone. */
	@Test
	public void o2SubmitAgainAfterAFailedShopOrder() {
		JsonObject p4 = server.find("products", "guid", "p4");
		ConfirmOrders co = checkout("张三", 1, 3);
		payment(co, "线下");
		// The product is removed after the screen has loaded, so only the submit finds it missing;
		// the first shop's order still goes through, giving 5 orders.
		server.list("products").remove(p4);
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> "下单失败".equals(toast()));
		assertEquals(5, server.all("orders", "MemLoginID", "demo").size());
		server.list("products").add(p4);
		// The second submit orders only the failed shop, and the two new orders share a TradeID.
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> co.isFinishing());
		assertEquals(6, server.all("orders", "MemLoginID", "demo").size());
		assertEquals(server.all("orders", "MemLoginID", "demo").get(4).get("TradeID"), server.all("orders", "MemLoginID", "demo").get(5).get("TradeID"));
	}

	/** Five more lines of the first shop push the second shop's fee row out of sight: its order still carries its fee. */
	@Test
	public void o2AShopOutOfSightIsOrderedWithItsFee() {
		for (int i = 0; i < 5; i++) {
			// Each extra line has its own id and spec.
			server.list("cart").add(MallServer.obj("id", "c9" + i, "member", "demo", "guid", "p2", "num", 1, "spec", "规格" + i, "time", "2026/1/8 9:1" + i + ":00"));
		}
		CartActivity2 cart = cart();
		AbsListView lv = (AbsListView) cart.findViewById(R.id.listview_group_list);
		row(lv, 0).findViewById(R.id.checkbox_select_group).performClick();
		// With six first-shop lines at rows 1 to 6 and the second header at row 7, row 8 is the
		// second shop's line.
		row(lv, 8).findViewById(R.id.check).performClick();
		cart.findViewById(R.id.btn_select_js).performClick();
		ConfirmOrders co = next(cart, ConfirmOrders.class);
		waitFor(() -> text(co, R.id.textView1).equals("张三") && co.getListView().getAdapter() != null);
		payment(co, "线下");
		// The second shop's fee row lies below the visible part, yet the order built for that shop
		// still includes its fee.
		assertTrue(co.getListView().getLastVisiblePosition() < co.getListView().getCount() - 1);
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> co.isFinishing());
		assertEquals(6, server.all("orders", "MemLoginID", "demo").size());
		assertEquals(314, server.all("orders", "ShopName", "家电数码城").get(1).get("ShouldPayPrice").getAsDouble(), 0.001); // 299 + 平台邮费 15
	}

	/** Paying two shops by balance when the seller has closed the first order meanwhile: the payment is reported failed. */
	@Test
	public void o2BalancePaymentFailsWhenOneOrderFails() {
		ConfirmOrders co = checkout("张三", 1, 3);
		payment(co, "预存款");
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> popup() != null);
		// The first new order is set to status 5 between submit and password. Paying that order
		// fails while the second is still paid, status 1, and the whole payment is reported
		// failed.
		server.all("orders", "MemLoginID", "demo").get(4).addProperty("OderStatus", 5);
		payWith("654321");
		waitFor(() -> co.isFinishing());
		assertEquals("付款失败", toast());
		assertNull(shadowOf(co).getNextStartedActivity());
		assertEquals(1, server.all("orders", "MemLoginID", "demo").get(5).get("OderStatus").getAsInt());
	}

	/** Paying by balance while the server is out of reach: the password and balance steps can be tried again, and a payment whose reply can't be read is reported failed. */
	@Test
	public void o2BalancePaymentWithTheServerOutOfReach() {
		ConfirmOrders co = checkout("张三", 1);
		payment(co, "预存款");
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> popup() != null);
		// With the server cut off the password check fails; the test waits for loading to end and
		// for the toPay field to be true before trying again.
		outOfReach(true);
		payWith("654321");
		waitFor(() -> !loading(co) && (Boolean) ReflectionHelpers.getField(co, "toPay"));
		outOfReach(false);
		payWith("654321");
		outOfReachAfter(co.handler, 8); // the password is right, the balance can't be read
		waitFor(() -> (Boolean) ReflectionHelpers.getField(co, "toPay"));
		outOfReach(false);
		server.onPrefix("/api/order/buyadvancepayment/", r -> "服务器错误"); // the payment's reply can't be read
		payWith("654321");
		waitFor(() -> co.isFinishing());
		assertEquals("付款失败", toast());
		// The failed payment leaves the order at status 0 and finishes the screen.
		assertEquals(0, server.all("orders", "MemLoginID", "demo").get(4).get("OderStatus").getAsInt());
	}

	/** A fee picked, then another address: the fees load again and the total follows the fee rows. */
	@Test
	public void o2AnotherAddressLoadsTheFeesAgain() {
		server.find("shopFees", "shopId", "1").addProperty("freeOver", 1000);
		ConfirmOrders co = checkout("张三", 1, 3);
		row(co.getListView(), 1).findViewById(R.id.relativeLayout1).performClick();
		tap(((ListView) popup().getContentView().findViewById(R.id.listview)), 1); // 快递 10
		assertEquals("￥341.00", text(co, R.id.total));
		co.findViewById(R.id.relativeLayout1).performClick();
		// The address result comes back with result code 1 and the new receiver's extras. The fees
		// reload, the first shop falls back to 平邮 6.50, and the total returns to 337.50.
		shadowOf(co).receiveResult(shadowOf(co).getNextStartedActivityForResult().intent, 1, new Intent().putExtra("name", "李四")
				.putExtra("mobile", "13900001111").putExtra("address", "星光大道1号").putExtra("addresscode", "450103"));
		waitFor(() -> row(co.getListView(), 1) != null && text(co, R.id.total).equals("￥337.50"));
		assertEquals("平邮￥6.50", ((TextView) row(co.getListView(), 1).findViewById(R.id.text1)).getText().toString());
	}

	/** With the server out of reach, fees that fail to load leave the order unshown, and a failed submit can be sent again. */
	@Test
	public void o2CheckoutWithTheServerOutOfReach() {
		CartActivity2 cart = cart();
		row((AbsListView) cart.findViewById(R.id.listview_group_list), 1).findViewById(R.id.check).performClick();
		waitFor(() -> !text(cart, R.id.zj).equals("￥0.00"));
		outOfReach(true);
		cart.findViewById(R.id.btn_select_js).performClick();
		ConfirmOrders off = next(cart, ConfirmOrders.class);
		// Waits until the progress bar exists and loading has ended; with the fees failed, the
		// list gets no adapter.
		waitFor(() -> ReflectionHelpers.getField(off, "pBar") != null && !loading(off));
		assertNull(off.getListView().getAdapter());

		outOfReach(false);
		ConfirmOrders co = checkout("张三", 1);
		payment(co, "线下");
		outOfReach(true);
		// A submit while cut off toasts 下单失败 and leaves the button usable; the retry succeeds and
		// makes five orders in all.
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> "下单失败".equals(toast()) && !loading(co));
		outOfReach(false);
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> co.isFinishing());
		assertEquals(5, server.all("orders", "MemLoginID", "demo").size());
	}

	@Test
	public void o2OnlinePaymentOpensThePageAndLeavesTheOrderUnpaid() {
		ConfirmOrders co = checkout("张三", 1);
		payment(co, "支付宝");
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> shadowOf(co).peekNextStartedActivity() != null);
		WebActivity web = next(co, WebActivity.class);
		String number = web.getIntent().getStringExtra("order");
		// The page URL ends with the order number and the total in two decimals. Opening it pays
		// nothing, so the order stays at status 0.
		assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/pay/online?OrderNumber=" + number + "&total=23.50"));
		assertEquals(0, order(number).get("OderStatus").getAsInt());
	}

	@Test
	public void checkoutAsksForPaymentThenAddress() {
		// All addresses are removed, so the receiver line shows its placeholder text.
		server.all("addresses", "member", "demo").forEach(a -> server.list("addresses").remove(a));
		ConfirmOrders co = checkout("填写默认收货人", 1);
		// Payment method is checked before the address; the missing address also starts
		// DeliveryAddress.
		co.findViewById(R.id.commit).performClick();
		assertEquals("请选择支付方式", toast());
		payment(co, "线下");
		co.findViewById(R.id.commit).performClick();
		assertEquals("请选择收货地址", toast());
		assertEquals(DeliveryAddress.class.getName(), shadowOf(co).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void o3BuyNow() {
		ProductDetails pd = open(ProductDetails.class, new Intent(RuntimeEnvironment.getApplication(), ProductDetails.class).putExtra("guid", "p7"));
		waitFor(() -> text(pd, R.id.name).equals("保温杯"));
		pd.findViewById(R.id.tocart).performClick();
		waitFor(() -> "已加入购物车".equals(toast()));
		// The cart gets one of the product, and dialog_jia raises the screen's number to 2, so
		// buying totals 98.00, two at 49.00.
		pd.findViewById(R.id.dialog_jia).performClick();
		pd.findViewById(R.id.buy).performClick();
		waitFor(() -> shadowOf(pd).peekNextStartedActivity() != null);
		ConfirmOrder co = next(pd, ConfirmOrder.class);
		waitFor(() -> text(co, R.id.total).equals("￥98.00") && text(co, R.id.textView1).equals("张三"));
		payment(co, "线下");
		co.findViewById(R.id.commit).performClick();
		outOfReachAfter(co.handler, 2); // the order number comes, the order post fails
		waitFor(() -> "下单失败".equals(toast()));
		outOfReach(false);
		// The retry after the failed order post succeeds and opens the finished screen.
		co.findViewById(R.id.commit).performClick();
		waitFor(() -> co.isFinishing());
		assertEquals("下单成功，请等待卖家确认", text(next(co, PayFinished.class), R.id.text));
		JsonObject o = server.all("orders", "MemLoginID", "demo").get(4);
		JsonObject line = o.getAsJsonArray("ProductList").get(0).getAsJsonObject();
		assertEquals("p7", line.get("ProductGuid").getAsString());
		assertEquals(2, line.get("BuyNumber").getAsInt()); // the number on the screen; the earlier cart line stays
		assertEquals(1, server.find("cart", "guid", "p7").get("num").getAsInt());
	}

	/** 我的 -> 待付款 -> the pending order's pay button -> the pay password pw. */
	void payPending(String pw) {
		OrderAll list = orders(R.id.linearLayout1);
		// Row 1 of the pending list holds the 65.50 order; its btn opens the pay-password popup
		// that payWith types into.
		View r = row((ListView) list.findViewById(R.id.listview), 1);
		assertEquals("￥65.50", ((TextView) r.findViewById(R.id.textView5)).getText().toString());
		r.findViewById(R.id.btn).performClick();
		payWith(pw);
	}

	/** O4, first with too low a balance (the order stays unpaid), then with enough; a wrong password, then the right one in the same popup. */
	@Test
	public void o4PayAPendingOrder() {
		server.find("members", "name", "demo").addProperty("balance", 10);
		// With a balance of 10 the 65.50 order can't be paid and stays at status 0.
		payPending("654321");
		waitFor(() -> "余额不足".equals(toast()));
		assertEquals(0, order("2026010110101").get("OderStatus").getAsInt());
		server.find("members", "name", "demo").addProperty("balance", 500);
		payPending("654321&x"); // must go to the server whole, not as PayPwd=654321
		waitFor(() -> "密码错误".equals(toast()));
		assertEquals(0, order("2026010110101").get("OderStatus").getAsInt());
		payWith("654321");
		waitFor(() -> "付款成功".equals(toast()));
		assertEquals(1, order("2026010110101").get("OderStatus").getAsInt());
		// Paid from 500, which leaves 434.5.
		assertEquals(434.5, balance(), 0.001);
	}

	OrderInfo info(OrderAll list) {
		// Row 1 opens the order's details; the order number label fills in once they have loaded.
		tap((ListView) list.findViewById(R.id.listview), 1);
		OrderInfo info = next(list, OrderInfo.class);
		waitFor(() -> !text(info, R.id.order_number).isEmpty());
		return info;
	}

	@Test
	public void o5OrderDetailCancelThenDelete() {
		OrderInfo info = info(orders(R.id.linearLayout1));
		assertEquals("等待买家付款", text(info, R.id.status));
		assertEquals("运费：￥6.50", text(info, R.id.order_ems));
		// Cancel and delete each ask in a popup confirmed by ok. Cancelling sets status 6, the
		// reopened details show the closed state, and delete then removes the record.
		info.findViewById(R.id.close).performClick();
		popup().getContentView().findViewById(R.id.ok).performClick();
		waitFor(() -> "取消成功".equals(toast()));
		assertEquals(6, order("2026010110101").get("OderStatus").getAsInt());
		OrderInfo again = open(OrderInfo.class, info.getIntent());
		waitFor(() -> text(again, R.id.status).equals("买家关闭订单"));
		again.findViewById(R.id.delete).performClick();
		popup().getContentView().findViewById(R.id.ok).performClick();
		waitFor(() -> "删除成功".equals(toast()));
		assertNull(order("2026010110101"));
	}

	@Test
	public void o6ConfirmReceipt() {
		OrderAll list = orders(R.id.linearLayout3);
		row((ListView) list.findViewById(R.id.listview), 1).findViewById(R.id.btn).performClick();
		ConfirmGoods cg = next(list, ConfirmGoods.class);
		assertTrue(text(cg, R.id.text).contains("￥55.50"));
		cg.findViewById(R.id.sure).performClick();
		// An empty password is refused at once without a request; the & password is refused by the
		// server, and the right one sets status 3.
		payWith("");
		assertEquals("请输入交易密码", toast());
		payWith("654321&x");
		waitFor(() -> "密码错误".equals(toast()));
		payWith("654321");
		waitFor(() -> "交易成功".equals(toast()));
		assertEquals(3, order("2026010110301").get("OderStatus").getAsInt());
	}

	@Test
	public void o7RefundAndReturn() {
		OrderInfo paid = info(orders(R.id.linearLayout2));
		paid.findViewById(R.id.pay).performClick();
		ReturnMoney rm = next(paid, ReturnMoney.class);
		((EditText) rm.findViewById(R.id.ed_reson)).setText("不想要了");
		((EditText) rm.findViewById(R.id.ed_pw)).setText("654321");
		((EditText) rm.findViewById(R.id.ed_price)).setText(".");
		rm.findViewById(R.id.btn_cancel).performClick();
		waitFor(() -> "请输入正确的退款金额".equals(toast()));
		((EditText) rm.findViewById(R.id.ed_price)).setText("23.5");
		rm.findViewById(R.id.btn_cancel).performClick();
		waitFor(() -> rm.isFinishing());
		assertEquals("退款申请已提交，请等待卖家处理", text(next(rm, PayFinished.class), R.id.text));
		// The accepted refund leaves RefundStatus "0" on the order.
		assertEquals("0", order("2026010110201").get("RefundStatus").getAsString());

		OrderInfo shipped = info(orders(R.id.linearLayout3));
		shipped.findViewById(R.id.close).performClick();
		ReturnGoods rg = next(shipped, ReturnGoods.class);
		((EditText) rg.findViewById(R.id.ed_price)).setText("55.5");
		((EditText) rg.findViewById(R.id.ed_explain)).setText("坏了");
		((EditText) rg.findViewById(R.id.ed_pw)).setText("654321");
		((EditText) rg.findViewById(R.id.ed_kuaidi)).setText("圆通");
		((EditText) rg.findViewById(R.id.ed_number)).setText("YT001");
		rg.findViewById(R.id.btn_cancle).performClick();
		outOfReachAfter(rg.handler, 2); // the pay password is checked, the return post fails
		// Waits for the clickable field to be true again before retrying; the retry files the
		// return with its tracking number.
		waitFor(() -> ReflectionHelpers.getField(rg, "clickable"));
		outOfReach(false);
		rg.findViewById(R.id.btn_cancle).performClick();
		waitFor(() -> rg.isFinishing());
		assertEquals("退货申请已提交，请等待卖家处理", text(next(rg, PayFinished.class), R.id.text));
		assertEquals("YT001", server.all("refunds", "OrderID", "o301").get(0).get("LogisticNumber").getAsString());
	}

	@Test
	public void o8RateAFinishedOrder() {
		OrderAll list = orders(R.id.linearLayout4);
		row((ListView) list.findViewById(R.id.listview), 1).findViewById(R.id.btn).performClick();
		MyEvaluation ev = next(list, MyEvaluation.class);
		// Submitting before any rating is refused at once.
		ev.findViewById(R.id.ok).performClick();
		assertEquals("请对商品进行评价", toast());
		View r = row((ListView) ev.findViewById(R.id.listview), 0);
		r.findViewById(R.id.good).performClick();
		((EditText) r.findViewById(R.id.editText)).setText("好用&便宜");
		for (int id : new int[] {R.id.rbar1, R.id.rbar2, R.id.rbar3}) {
			((android.widget.RatingBar) ev.findViewById(id)).setRating(5);
		}
		ev.findViewById(R.id.ok).performClick();
		waitFor(() -> "评价成功".equals(toast()));
		assertEquals("好用&便宜", server.all("productComments", "ProductGuid", "p5").get(0).get("Comment").getAsString());
		// Rating marks the order as commented, IsBuyComment 1.
		assertEquals(1, order("2026010110401").get("IsBuyComment").getAsInt());
	}

	@Test
	public void o8RateTwoSpecsOfOneProduct() {
		JsonArray lines = order("2026010110401").getAsJsonArray("ProductList");
		// A deep copy of the first line under another spec name gives the order two lines of one
		// product, rated good and bad below.
		JsonObject other = lines.get(0).getAsJsonObject().deepCopy();
		other.addProperty("SpecificationName", "2200瓦");
		lines.add(other);
		OrderAll list = orders(R.id.linearLayout4);
		row((ListView) list.findViewById(R.id.listview), 2).findViewById(R.id.btn).performClick();
		MyEvaluation ev = next(list, MyEvaluation.class);
		ListView lv = (ListView) ev.findViewById(R.id.listview);
		row(lv, 0).findViewById(R.id.good).performClick();
		row(lv, 1).findViewById(R.id.bad).performClick();
		for (int id : new int[] {R.id.rbar1, R.id.rbar2, R.id.rbar3}) {
			((android.widget.RatingBar) ev.findViewById(id)).setRating(5);
		}
		ev.findViewById(R.id.ok).performClick();
		waitFor(() -> "评价成功".equals(toast()));
		// The second stored comment, from the bad tap, has CommentType "1".
		assertEquals("1", server.all("productComments", "ProductGuid", "p5").get(1).get("CommentType").getAsString());
	}
}
