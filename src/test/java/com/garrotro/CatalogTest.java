/*
 * Walks the catalogue screens (categories, product details and cart, related products, search with
 * history, shop street, shop pages and collections) against the seeded test server. Each test
 * opens a screen directly or from the one before, waits for lists filled from the server, and
 * checks rows, extras handed to the next screen and records written on the server. Expected counts
 * are taken from the server's own data through count() and list(), so they follow changes to the
 * seed. The last tests cover a server that cannot be reached or never answers, and pages with
 * nothing to show, checking that the loading dialog ends.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotro.util.HttpConn;
import com.garrotro.util.NoScrollGridView;
import com.google.gson.JsonObject;

import server.MallServer;

public class CatalogTest extends MallTest {

	/**
	 * Reads the text of a TextView by id, for use on whole screens.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Text of view id in row pos of a list, once the list holds n rows. */
	private String row(AdapterView<?> lv, int n, int pos, int id) {
		// Here n is compared with the adapter's full count, with no header or footer subtracted,
		// and the row is built fresh with a null convertView.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n);
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	private static Intent intent(Class<?> cls, String key, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(key, value);
	}

	/** Waits until the shop page knows whether the shop is collected (the button is inert before). */
	private void collectKnown(ShopDetails shop) {
		// Passes once the page's private isCollected flag reads false; the cast expects the field
		// to hold a non-null Boolean.
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(shop, "isCollected"));
	}

	/**
	 * Number of server records in coll whose field equals value.
	 */
	private int count(String coll, String field, String value) {
		return server.all(coll, field, value).size();
	}

	private void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** C1: home -> categories -> sub-categories -> a category's products -> the product. */
	@Test
	public void categoriesLeadToProduct() {
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.fenlei).performClick();
		FenLeiActivity top = next(main, FenLeiActivity.class);
		ListView lv = top.findViewById(R.id.lv_fenlei);
		// The expected row count is the number of categories whose father is empty.
		assertEquals("食品饮料", row(lv, count("categories", "father", ""), 0, R.id.textView1));
		lv.performItemClick(null, 0, 0);
		FenLeiActivity2 sub = next(top, FenLeiActivity2.class);
		assertEquals("食品饮料", text(sub, R.id.tv_text));
		ListView rows = sub.findViewById(R.id.lv_fenlei_erji);
		assertEquals("休闲零食", row(rows, 2, 0, R.id.tv_fenlei));
		// Row 0 is built again to reach the sub-category grid inside it, which holds 2 entries.
		NoScrollGridView grid = rows.getAdapter().getView(0, null, rows).findViewById(R.id.fenlei_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 is the grid's second entry, which leads to that category's product list.
		grid.performItemClick(null, 1, 1);
		FenLeiList list = next(sub, FenLeiList.class);
		assertEquals("坚果炒货", text(list, R.id.title));
		ListView products = list.findViewById(R.id.feilei_list);
		assertEquals("坚果礼盒", row(products, 1, 0, R.id.textView1));
		products.performItemClick(null, 0, 0);
		ProductDetails pd = next(list, ProductDetails.class);
		waitFor(() -> text(pd, R.id.name).equals("坚果礼盒"));
		// The price is shown with the currency sign and one decimal.
		assertEquals("￥128.0", text(pd, R.id.price));
	}

	/** C2: a product's details; two of it into the cart; its shop, related products, description (buy now: OrderTest.o3BuyNow). */
	@Test
	public void productDetailsToCart() {
		loggedIn("demo");
		ProductDetails pd = open(ProductDetails.class, intent(ProductDetails.class, "guid", "p7"));
		waitFor(() -> text(pd, R.id.name).equals("保温杯"));
		assertEquals("库存：60　已售：55", text(pd, R.id.number));
		assertEquals("规格：500毫升", text(pd, R.id.specname));
		// One tap on the plus button gives 2, so the quantity starts at 1.
		pd.findViewById(R.id.dialog_jia).performClick();
		assertEquals("2", text(pd, R.id.num));
		pd.findViewById(R.id.tocart).performClick();
		waitFor(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// The cart line is found by product guid and must carry the logged-in member and the
		// chosen quantity.
		JsonObject line = server.find("cart", "guid", "p7");
		assertEquals("demo", line.get("member").getAsString());
		assertEquals(2, line.get("num").getAsInt());
		pd.findViewById(R.id.shop).performClick();
		assertEquals("1", next(pd, ShopDetails.class).getIntent().getStringExtra("shopid"));
		pd.findViewById(R.id.tuijian).performClick();
		assertEquals("p7", next(pd, NewGoodsMoreActivity.class).getIntent().getStringExtra("guid"));
		pd.findViewById(R.id.desc).performClick();
		ProductInfo info = next(pd, ProductInfo.class);
		assertEquals(View.GONE, info.findViewById(R.id.nocontent).getVisibility());
	}

	/** C2: related products of one product, then of one of them: the first list still opens its own rows. */
	@Test
	public void relatedProductsOpenedTwice() {
		// Each launch copies i, so the two screens share the shop id but get different guid
		// extras.
		Intent i = intent(NewGoodsMoreActivity.class, "shopid", "1");
		NewGoodsMoreActivity first = open(NewGoodsMoreActivity.class, new Intent(i).putExtra("guid", "p1"));
		ListView lv = first.findViewById(R.id.listview);
		assertEquals("纯牛奶整箱", row(lv, 4, 0, R.id.textView1));
		NewGoodsMoreActivity second = open(NewGoodsMoreActivity.class, new Intent(i).putExtra("guid", "p2"));
		assertEquals("香脆薯片", row((ListView) second.findViewById(R.id.listview), 4, 0, R.id.textView1));
		// Clicking the first list after a second instance loaded must still open the first list's
		// own row, here p2.
		lv.performItemClick(null, 0, 0);
		assertEquals("p2", next(first, ProductDetails.class).getIntent().getStringExtra("guid"));
	}

	/** C3: search from home, the matching products, the query kept in the history, history cleared. */
	@Test
	public void searchWithHistory() {
		MainActivity main = open(MainActivity.class);
		main.findViewById(R.id.shouye_search).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		type(search, R.id.input, "电");
		search.findViewById(R.id.ll_search).performClick();
		SearchResult result = next(search, SearchResult.class);
		ListView lv = result.findViewById(R.id.listview);
		assertEquals("电饭煲", row(lv, 2, 0, R.id.textView1));
		// The second result row opens product p5.
		lv.performItemClick(null, 1, 1);
		assertEquals("p5", next(result, ProductDetails.class).getIntent().getStringExtra("guid"));
		result.onBackPressed();
		// Leaving the results sets result code 1 on the way back.
		assertEquals(1, shadowOf(result).getResultCode());
		SearchActivity again = open(SearchActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.id.clear).getVisibility());
		// The autocomplete adapter now offers the earlier query first.
		assertEquals("电", ((android.widget.AutoCompleteTextView) again.findViewById(R.id.input)).getAdapter().getItem(0));
		again.findViewById(R.id.clear).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.nocontent).getVisibility());
		// Clearing empties the stored history string and shows the no-content view.
		assertEquals("", again.getSharedPreferences("search_name", 0).getString("product_history", ""));
	}

	/** C4: the shop street from the user centre, its rating tab, a shop; the shop search box. */
	@Test
	public void shopStreetAndShopSearch() {
		loggedIn("demo");
		UserInfoCenter me = open(UserInfoCenter.class);
		me.findViewById(R.id.dianpujie_rl).performClick();
		SearchResult2 street = next(me, SearchResult2.class);
		ListView lv = street.findViewById(R.id.listview);
		// Both tabs list every shop; the rating tab only changes which shop comes first.
		int shopCount = server.list("shops").size();
		assertEquals("好邻居百货店", row(lv, shopCount, 0, R.id.textView1));
		street.findViewById(R.id.linearLayout3).performClick();
		ListView lv3 = street.findViewById(R.id.listview);
		assertEquals("家电数码城", row(lv3, shopCount, 0, R.id.textView1));
		lv3.performItemClick(null, 0, 0);
		assertEquals("2", next(street, ShopDetails.class).getIntent().getStringExtra("shopid"));
		// A static field set before the search screen opens, so it holds for every screen read
		// after this point.
		HttpConn.mess = "main";
		SearchActivity search = open(SearchActivity.class);
		search.findViewById(R.id.shops).performClick();
		SearchActivity2 shops = next(search, SearchActivity2.class);
		type(shops, R.id.input, "家电");
		shops.findViewById(R.id.ll_search).performClick();
		SearchResult2 found = next(shops, SearchResult2.class);
		assertEquals("主营：大小家电，正品行货", row(found.findViewById(R.id.listview), 1, 0, R.id.textView3));
	}

	/** C5: a shop page with its counts, all its products, its info, search in the shop, collecting it. */
	@Test
	public void shopPage() {
		loggedIn("demo");
		ShopDetails shop = open(ShopDetails.class, intent(ShopDetails.class, "shopid", "1"));
		// Kept as a String so it compares directly with the counter's text.
		String n = "" + count("products", "shopId", "1");
		waitFor(() -> text(shop, R.id.all).equals(n) && text(shop, R.id.textView1).equals("好邻居百货店"));
		assertEquals("好评率：98.50%", text(shop, R.id.textView2));
		GridView news = shop.findViewById(R.id.gridview2);
		// Waits until the new-goods count is shown and the grid holds exactly that many entries.
		waitFor(() -> !text(shop, R.id.newgoods).isEmpty() && news.getAdapter().getCount() == Integer.parseInt(text(shop, R.id.newgoods)));
		shop.findViewById(R.id.allbtn).performClick();
		SearchResult all = next(shop, SearchResult.class);
		assertEquals("全部商品", text(all, R.id.title));
		// The returned text is ignored; the call only waits until all n products are listed.
		row(all.findViewById(R.id.listview), Integer.parseInt(n), 0, R.id.textView1);
		shop.findViewById(R.id.but_tolshop).performClick();
		ShopInfo info = next(shop, ShopInfo.class);
		assertEquals(n, text(info, R.id.allnum));
		waitFor(() -> text(info, R.id.address).equals("人民路1号"));
		shop.findViewById(R.id.lsearch).performClick();
		ShopSearchActivity inShop = next(shop, ShopSearchActivity.class);
		type(inShop, R.id.input, "牛奶");
		inShop.findViewById(R.id.ll_search).performClick();
		SearchResult found = next(inShop, SearchResult.class);
		assertEquals("纯牛奶整箱", row(found.findViewById(R.id.listview), 1, 0, R.id.textView1));
		// Tapping before the flag is known would do nothing, so the test waits first.
		collectKnown(shop);
		shop.findViewById(R.id.but_colshop).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已收藏", text(shop, R.id.but_colshop));
		assertEquals("1", server.find("shopCollects", "member", "demo").get("shopId").getAsString());
	}

	/** C6: the product street from the user centre lists every product. */
	@Test
	public void productStreet() {
		loggedIn("demo");
		UserInfoCenter me = open(UserInfoCenter.class);
		me.findViewById(R.id.shangpingjie_rl).performClick();
		ShangPinJieList street = next(me, ShangPinJieList.class);
		assertEquals("商品街", text(street, R.id.title));
		ListView lv = street.findViewById(R.id.listview);
		// The first row must be the product with the highest sales value.
		JsonObject top = server.all("products", null, null).stream().max(java.util.Comparator.comparingInt(p -> p.get("sales").getAsInt())).get();
		assertEquals(top.get("name").getAsString(), row(lv, server.list("products").size(), 0, R.id.textView1));
	}

	/** Logged out, collecting a shop asks for login; after it, a shop collected before says so. */
	@Test
	public void collectingAShopNeedsLoginAndOnce() {
		// The shop is already collected by demo before the page opens.
		server.list("shopCollects").add(MallServer.obj("member", "demo", "shopId", "2"));
		ShopDetails shop = open(ShopDetails.class, intent(ShopDetails.class, "shopid", "2"));
		waitFor(() -> text(shop, R.id.all).equals("" + count("products", "shopId", "2")));
		collectKnown(shop);
		shop.findViewById(R.id.but_colshop).performClick();
		assertEquals(UserLogin.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		loggedIn("demo");
		shop.findViewById(R.id.but_colshop).performClick();
		waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
		// Collecting again only reports the existing entry; no second record is added.
		assertEquals(1, server.list("shopCollects").size());
	}

	/** With the server out of reach, lists, the order page and the cart close their loading dialog. */
	@Test
	public void loadingEndsWhenTheServerIsOutOfReach() {
		outOfReach(true);
		// Each screen below loads from the server on open, and each must end its loading dialog on
		// failure.
		Activity[] screens = {
				open(FenLeiList.class, intent(FenLeiList.class, "code", "001001").putExtra("name", "休闲零食")),
				open(NewGoodsMoreActivity.class, intent(NewGoodsMoreActivity.class, "guid", "p1").putExtra("shopid", "1")),
				open(NewGoodsActivity2.class, intent(NewGoodsActivity2.class, "type", "6").putExtra("title", "今日特价")),
				open(SearchResult2.class, intent(SearchResult2.class, "searchstr", "")),
				open(OrderInfo.class, intent(OrderInfo.class, "ordernum", "2026010110101")),
				open(CartActivity2.class) };
		for (Activity a : screens) {
			waitFor(() -> !loading(a));
		}
	}

	/** Related products closed while a slow server has not answered: the loading dialog closes with the screen. */
	@Test
	public void relatedProductsClosedWhileLoading() throws Exception {
		// The socket is bound but never accepts or answers, so requests to it wait without a
		// reply.
		try (java.net.ServerSocket slow = new java.net.ServerSocket(0)) {
			System.setProperty("mall.server", "http://127.0.0.1:" + slow.getLocalPort());
			org.robolectric.android.controller.ActivityController<NewGoodsMoreActivity> c = Robolectric.buildActivity(NewGoodsMoreActivity.class,
					intent(NewGoodsMoreActivity.class, "guid", "p1").putExtra("shopid", "1")).setup();
			assertTrue(loading(c.get()));
			// Destroying the screen while its request is still pending must also close the loading
			// dialog.
			c.pause().stop().destroy();
			assertFalse(loading(c.get()));
		}
	}

	/** Cart and buy ask for login first; an unknown product, an empty search, a category search keeps its text, a category with no sub-categories and a shop with no products. */
	@Test
	public void errorPaths() {
		// Logged out, adding to the cart opens the login screen and writes no cart line.
		ProductDetails pd = open(ProductDetails.class, intent(ProductDetails.class, "guid", "p3"));
		waitFor(() -> text(pd, R.id.name).equals("坚果礼盒"));
		pd.findViewById(R.id.tocart).performClick();
		assertEquals(UserLogin.class.getName(), shadowOf(pd).getNextStartedActivity().getComponent().getClassName());
		assertNull(server.find("cart", "guid", "p3"));
		// An unknown guid ends in a toast saying the product does not exist.
		open(ProductDetails.class, intent(ProductDetails.class, "guid", "nope"));
		waitFor(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
		SearchResult none = open(SearchResult.class, intent(SearchResult.class, "searchstr", "没有这种东西").putExtra("shopid", ""));
		waitFor(() -> none.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
		CategroyActivity cat = open(CategroyActivity.class);
		type(cat, R.id.search_key, "电饭煲");
		((EditText) cat.findViewById(R.id.search_key)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		SearchActivity search = next(cat, SearchActivity.class);
		assertEquals("电饭煲", text(search, R.id.input));
		FenLeiActivity2 noSub = open(FenLeiActivity2.class, intent(FenLeiActivity2.class, "code", "009").putExtra("name", "新类目"));
		// The list gets an adapter even when the category has no sub-categories, and loading must
		// have ended.
		waitFor(() -> ((ListView) noSub.findViewById(R.id.lv_fenlei_erji)).getAdapter() != null);
		assertFalse(loading(noSub));
		// Removing every product of shop 2 makes its page count 0 and still end loading.
		server.all("products", "shopId", "2").forEach(p -> server.list("products").remove(p));
		ShopDetails empty = open(ShopDetails.class, intent(ShopDetails.class, "shopid", "2"));
		waitFor(() -> text(empty, R.id.all).equals("0"));
		assertFalse(loading(empty));
	}
}
