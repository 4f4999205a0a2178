/*
 * Drives the supermarket and sector-market screens under Robolectric against the test server
 * inherited from HomeBase. Each job starts at the main screen and goes through tapped views and
 * started activities, checking row texts and intent extras along the way. chaoShi and sector are
 * the entry paths the tests build on, and text and rowText read a TextView from a view or from a
 * freshly drawn adapter row. Several tests change server records before opening a screen, so the
 * change is already in place when that screen loads its data.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotro.util.HttpConn;

/** Jobs M1-M7: supermarket, brands, product lists, sector markets, flash sales, group buys, decoration page. */
public class MarketTest extends HomeBase {

	/**
	 * Each call opens a fresh main screen and follows its supermarket tile, so every test starts
	 * from the same path.
	 */
	private ChaoShiActivity chaoShi() {
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.rl_chaoshi).performClick();
		return next(main, ChaoShiActivity.class);
	}

	/** A sector market through the supermarket's ad button that names it. */
	private <T extends Activity> T sector(int button, Class<T> cls) {
		// The button is clicked until the supermarket starts something. The started intent must
		// then name cls before cls is opened with that same intent, so a button wired to the wrong
		// sector fails here rather than later.
		ChaoShiActivity cs = chaoShi();
		Intent i = clickUntilStarted(cs, button);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(cls, i);
	}

	private static String text(View v, int id) {
		// Throws ClassCastException if id is not a TextView, and NullPointerException if v holds
		// no view with that id.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String rowText(AdapterView<?> list, int pos, int id) {
		// Passing null as the recycled view makes the adapter inflate a new row each time, so the
		// text comes from its own bind and not from what is on screen.
		return text(list.getAdapter().getView(pos, null, list), id);
	}

	/** M1: the supermarket's grids and their products; an ad button with a category code opens it. */
	@Test
	public void supermarketPage() {
		// The first ad of that slot is rewritten before the page opens, so the ima1 click below
		// carries this code in its "code" extra.
		server.all("ads", "slot", "69").get(0).addProperty("url", "#category_002");
		ChaoShiActivity cs = chaoShi();
		GridView xinpin = rows(cs.findViewById(R.id.xinpinGridView), 2);
		assertEquals("香脆薯片", rowText(xinpin, 0, R.id.text2));
		assertEquals("￥128.00", rowText(rows(cs.findViewById(R.id.remaiGridView), 2), 1, R.id.text3));
		GridView tj = rows(cs.findViewById(R.id.tjGridView), 2);
		// Row 1 of the recommended grid must open details for p2, passed as the "guid" extra.
		assertEquals("p2", tapRow(cs, tj, 1, ProductDetails.class).getIntent().getStringExtra("guid"));
		assertEquals("#category_002", clickUntilStarted(cs, R.id.ima1).getStringExtra("code"));
	}

	/** M2: brands -> one brand's products -> a product. */
	@Test
	public void brandToProducts() {
		ChaoShiActivity cs = chaoShi();
		// The more button of the recommended block leads to the brand list, whose title is read
		// through the window's decor view.
		cs.findViewById(R.id.tuijianmore).performClick();
		PinPaiListActivity brands = next(cs, PinPaiListActivity.class);
		assertEquals("品牌盛宴", text(brands.getWindow().getDecorView(), R.id.title));
		GridView grid = rows(brands.findViewById(R.id.listview), 3);
		assertEquals("美的家", rowText(grid, 1, R.id.name));
		NewGoodsActivity2 list = tapRow(brands, grid, 1, NewGoodsActivity2.class);
		ListView lv = rows(list.findViewById(R.id.listview), 2);
		assertEquals("电饭煲", rowText(lv, 0, R.id.textView1));
		assertEquals("p4", tapRow(list, lv, 0, ProductDetails.class).getIntent().getStringExtra("guid"));
		// Back on the supermarket, its first recommended image carries a brand guid rather than a
		// product guid.
		assertEquals("b1", clickUntilStarted(cs, R.id.tuijianImg1).getStringExtra("brandguid"));
	}

	/** M3: the product lists the markets and shops start, each row opening its product. */
	@Test
	public void productListsByKind() {
		BaihuoActivity bh = sector(R.id.ima1, BaihuoActivity.class);
		bh.findViewById(R.id.tejiaImg).performClick();
		NewGoodsActivity2 tejia = next(bh, NewGoodsActivity2.class);
		ListView lv = rows(tejia.findViewById(R.id.listview), 1);
		assertEquals("￥49.00", rowText(lv, 0, R.id.textView2));
		assertEquals("p7", tapRow(tejia, lv, 0, ProductDetails.class).getIntent().getStringExtra("guid"));
		// The shop's new-goods list is opened directly with the type and shop id extras a shop
		// screen would pass, not reached by taps.
		Intent shop = new Intent(bh, NewGoodsActivity2.class).putExtra("type", "11").putExtra("shopid", "2");
		NewGoodsActivity2 news = open(NewGoodsActivity2.class, shop);
		assertEquals("p4", tapRow(news, rows(news.findViewById(R.id.listview), 2), 0, ProductDetails.class)
				.getIntent().getStringExtra("guid"));
		JiancaiActivity jc = sector(R.id.ima4, JiancaiActivity.class);
		jc.findViewById(R.id.jiashi).performClick();
		NewGoodsActivity2 none = next(jc, NewGoodsActivity2.class);
		// This list has no rows, so the test only waits for the empty-content view to show.
		waitFor(() -> none.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
	}

	/** M4: the sectors are reached from the supermarket (Baihuo, Jiancai in M3/M5/M7); flash sale with countdown,
	 * grids, its categories to a product, back. */
	@Test
	public void sectorMarkets() {
		// Only checks that the third ad button reaches the furniture market.
		sector(R.id.ima3, JiajuActivity.class);
		DianqiActivity dq = sector(R.id.ima2, DianqiActivity.class);
		GridView qg = rows(dq.findViewById(R.id.qgGridView), 1);
		// While the countdown runs, the flash-sale cell's time label starts with 剩余, whatever time
		// is left.
		assertTrue(rowText(qg, 0, R.id.qianggou_time).startsWith("剩余"));
		assertEquals("电饭煲", rowText(qg, 0, R.id.goodsname));
		GridView tj = rows(dq.findViewById(R.id.tjGridView), 2);
		// cell is row 0's view. Handing it back to getView for row 1 must rebind it, so the
		// assertion sees row 1's name and not row 0's.
		View cell = tj.getAdapter().getView(0, null, tj);
		tj.getAdapter().getView(1, null, tj);
		assertEquals("电磁炉", text(tj.getAdapter().getView(1, cell, tj), R.id.text2)); // a recycled cell shows its new row
		assertEquals("p5", tapRow(dq, tj, 1, ProductDetails.class).getIntent().getStringExtra("guid"));
		dq.findViewById(R.id.fenleiRl).performClick();
		// The category button leaves the static HttpConn.mess at "dianqi" before the category
		// screen starts.
		assertEquals("dianqi", HttpConn.mess);
		CategroyActivity cat = next(dq, CategroyActivity.class);
		// Tapping the only parent category fills the child list, whose row then opens the product
		// list.
		rows((ListView) cat.findViewById(R.id.category), 1).performItemClick(null, 0, 0);
		NewGoodsActivity2 list = tapRow(cat, rows(cat.findViewById(R.id.category_child), 1), 0, NewGoodsActivity2.class);
		assertEquals("p4", tapRow(list, rows(list.findViewById(R.id.listview), 2), 0, ProductDetails.class)
				.getIntent().getStringExtra("guid"));
		// The back button must lead to a started supermarket screen.
		dq.findViewById(R.id.back).performClick();
		next(dq, ChaoShiActivity.class);
	}

	/** M5: a sector's flash sales -> the product with stock and countdown -> bought like any product. */
	@Test
	public void flashSaleBuy() {
		BaihuoActivity bh = sector(R.id.ima1, BaihuoActivity.class);
		bh.findViewById(R.id.qianggou).performClick();
		PanicResult list = next(bh, PanicResult.class);
		ListView lv = rows(list.findViewById(R.id.listview), 1);
		assertEquals("剩余60件", rowText(lv, 0, R.id.textView3));
		PanicProductDetails d = tapRow(list, lv, 0, PanicProductDetails.class);
		waitFor(() -> text(d.getWindow().getDecorView(), R.id.name).equals("保温杯"));
		assertTrue(text(d.getWindow().getDecorView(), R.id.qianggou_time).startsWith("剩余"));
		// Buying while logged out sends the user to login first; after loggedIn the same button
		// goes on to order confirmation.
		d.findViewById(R.id.buy).performClick();
		next(d, UserLogin.class);
		loggedIn("lisi");
		d.findViewById(R.id.buy).performClick();
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		Intent confirm = shadowOf(d).getNextStartedActivity();
		assertEquals(ConfirmOrder.class.getName(), confirm.getComponent().getClassName());
		assertEquals("p7", confirm.getStringExtra("guid"));
		// Buying a flash-sale product also puts it into the member's cart on the server, as the
		// first cart record shows.
		assertEquals("p7", server.all("cart", "member", "lisi").get(0).get("guid").getAsString());
		// Stock is set to zero, then the details are reopened with the same intent so they reload
		// it. The buy tap then toasts 库存不足 at once, without a wait.
		server.find("products", "guid", "p7").addProperty("stock", 0);
		PanicProductDetails soldOut = open(PanicProductDetails.class, d.getIntent());
		waitFor(() -> text(soldOut.getWindow().getDecorView(), R.id.name).equals("保温杯"));
		soldOut.findViewById(R.id.buy).performClick();
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
	}

	/** M6: group buys sorted and filtered by category on the server -> the product -> its description. */
	@Test
	public void groupBuys() {
		DianqiActivity dq = sector(R.id.ima2, DianqiActivity.class);
		dq.findViewById(R.id.tuangou).performClick();
		GroupResult gr = next(dq, GroupResult.class);
		ListView lv = gr.findViewById(R.id.listview);
		// Rows come from the server, so each order is waited on: first 电磁炉 is on top, then the
		// linearLayout1 sort puts 电饭煲 there.
		waitFor(() -> lv.getAdapter().getCount() == 2 && rowText(lv, 0, R.id.textView1).equals("电磁炉"));
		gr.findViewById(R.id.linearLayout1).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2 && rowText(lv, 0, R.id.textView1).equals("电饭煲"));
		assertEquals("9人已购买", rowText(lv, 0, R.id.textView3));
		gr.findViewById(R.id.linearLayout4).performClick();
		// The category picker offers three rows. The first yields no group buys and shows
		// nocontent; the second brings back both rows and the list.
		ListView cats = rows(gr.findViewById(R.id.listviewselect), 3);
		cats.performItemClick(null, 0, 0);
		waitFor(() -> gr.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
		gr.findViewById(R.id.linearLayout4).performClick();
		rows((ListView) gr.findViewById(R.id.listviewselect), 3).performItemClick(null, 1, 1);
		waitFor(() -> lv.getVisibility() == View.VISIBLE && lv.getAdapter().getCount() == 2);
		GroupProductDetails d = tapRow(gr, lv, 1, GroupProductDetails.class);
		// The price label joins a prefix with the group price written as a one-decimal number,
		// 159.0.
		waitFor(() -> text(d.getWindow().getDecorView(), R.id.price).equals("团购价：￥159.0"));
		assertEquals("厨电团购节", text(d.getWindow().getDecorView(), R.id.textView4));
		d.findViewById(R.id.desc).performClick();
		ProductInfo2 info = next(d, ProductInfo2.class);
		assertTrue(text(info.getWindow().getDecorView(), R.id.desc).contains("两人成团"));
	}

	/** M7: the decoration service opens its page. */
	@Test
	public void decorationPage() {
		JiancaiActivity jc = sector(R.id.ima4, JiancaiActivity.class);
		jc.findViewById(R.id.fuwu).performClick();
		// Only the URL last loaded by the WebView is checked, not the page content.
		JiaZhuangWebActivity web = next(jc, JiaZhuangWebActivity.class);
		assertEquals("http://www.mall.example/main/htmlpage/494648c3-8dd8-4f94-92c0-89860bf8c8f4.htm",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
