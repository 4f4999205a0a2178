package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The Order area's endpoints: cart (db "cart"), favourites, fees, payments, orders, refunds, comments. */
class OrderApi {
	/** Orders keep "RefundStatus": null, which the default Gson would drop. */
	static final Gson NULLS = new GsonBuilder().serializeNulls().create();

	static JsonObject ret(Object v) {
		return MallServer.obj("return", v);
	}

	static String now() {
		return new SimpleDateFormat("yyyy/M/d H:mm:ss").format(new Date());
	}

	static double num(JsonObject o, String k) {
		String v = MallServer.str(o, k);
		return v.isEmpty() ? 0 : Double.parseDouble(v);
	}

	static void register(MallServer s) {
		s.onPrefix("/api/shoppingcart/", r -> {
			if (!r.body.isEmpty()) { // POST: add a line, or add to the same product and spec
				JsonObject p = s.find("products", "guid", r.get("ProductGuid"));
				if (p == null || s.find("members", "name", r.get("MemLoginID")) == null) {
					return ret("202");
				}
				int n = Math.max(1, r.num("BuyNumber", 1));
				for (JsonObject c : s.all("cart", "member", r.get("MemLoginID"))) {
					if (MallServer.str(c, "guid").equals(r.get("ProductGuid")) && MallServer.str(c, "spec").equals(r.get("Attributes"))) {
						c.addProperty("num", c.get("num").getAsInt() + n);
						return ret("200");
					}
				}
				s.list("cart").add(MallServer.obj("id", "c" + s.nextId(), "member", r.get("MemLoginID"), "guid", r.get("ProductGuid"),
						"num", n, "spec", r.get("Attributes"), "time", now()));
				return ret("200");
			}
			if (!r.seg(3).isEmpty()) { // delete one line
				JsonObject c = s.find("cart", "id", r.seg(3));
				if (c != null && MallServer.str(c, "member").equalsIgnoreCase(r.seg(2))) {
					s.list("cart").remove(c);
					return ret("200");
				}
				return ret("202");
			}
			JsonArray a = new JsonArray();
			for (JsonObject c : s.all("cart", "member", r.seg(2))) {
				a.add(line(s, c));
			}
			return MallServer.obj("shoppingCart", a);
		});
		s.onPrefix("/api/shoppingcart2/", r -> {
			Map<String, JsonObject> groups = new LinkedHashMap<>();
			for (JsonObject c : s.all("cart", "member", r.seg(2))) {
				JsonObject l = line(s, c);
				JsonObject g = groups.computeIfAbsent(MallServer.str(l, "ShopID"), k -> MallServer.obj("Shop", MallServer.str(l, "ShopName"),
						"ShopID", k, "Price", "0", "Count", 0, "Data", new JsonArray()));
				g.getAsJsonArray("Data").add(l);
				g.addProperty("Count", g.getAsJsonArray("Data").size());
				g.addProperty("Price", String.format("%.2f", Double.parseDouble(g.get("Price").getAsString())
						+ num(l, "BuyPrice") * l.get("BuyNumber").getAsInt()));
			}
			return MallServer.obj("DATA", new ArrayList<>(groups.values()));
		});
		s.on("/api/collect/", r -> {
			String m = r.get("MemLoginID"), g = r.get("productGuid");
			if (s.find("members", "name", m) == null || s.find("products", "guid", g) == null) {
				return MallServer.obj("return", 404);
			}
			for (JsonObject c : s.all("collects", "member", m)) {
				if (MallServer.str(c, "guid").equals(g)) {
					return MallServer.obj("return", 203);
				}
			}
			s.list("collects").add(MallServer.obj("member", m, "guid", g, "time", now()));
			return MallServer.obj("return", 202);
		});
		s.on("/api/getshopinfobymemloginid/", r -> {
			JsonObject shop = s.find("shops", "owner", r.get("MemLoginID"));
			return shop == null ? MallServer.obj("Shop", new JsonObject())
					: MallServer.obj("Shop", MallServer.obj("ShopID", MallServer.str(shop, "id"), "ShopName", MallServer.str(shop, "name")));
		});
		// productguid=guid,num|guid,num[,…] (or guid/,num); the fees of the first product's shop, free above its limit
		s.on("/api/appshopfeetemplate.ashx", r -> {
			String guid = r.get("productguid").split("[,|/]")[0];
			JsonObject p = s.find("products", "guid", guid);
			JsonObject f = p == null ? null : s.find("shopFees", "shopId", MallServer.str(p, "shopId"));
			double money = 0;
			try {
				money = Double.parseDouble(r.get("money"));
			} catch (NumberFormatException e) {
			}
			boolean free = f == null || (num(f, "freeOver") > 0 && money >= num(f, "freeOver"));
			String[] k = {"Express", "Ems", "Surface", "Sys"};
			JsonObject wl = new JsonObject();
			for (String x : k) {
				wl.addProperty(x, free ? 0 : num(f, x));
			}
			return MallServer.obj("WL", wl);
		});
		s.on("/api/payment/", r -> MallServer.obj("PaymentList", s.list("payments")));
		s.on("/api/getorderno", r -> MallServer.obj("OrderNumber", new SimpleDateFormat("yyyyMMdd").format(new Date()) + s.nextId() + "01"));
		s.on("/api/checkequalpaypwd/", r -> {
			JsonObject m = s.find("members", "name", r.get("MemLoginID"));
			return ret(m != null && !MallServer.str(m, "payPwd").isEmpty() && MallServer.str(m, "payPwd").equals(r.get("PayPwd")) ? "200" : "201");
		});
		s.on("/api/order/", r -> r.body.isEmpty() ? null : createOrder(s, JsonParser.parseString(r.body.substring(r.body.indexOf('=') + 1)).getAsJsonObject()));
		s.on("/api/order/member/orderlist", r -> {
			String t = r.get("t");
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : s.all("orders", "MemLoginID", r.get("memLoginID"))) {
				int st = o.get("OderStatus").getAsInt();
				boolean refund = !o.get("RefundStatus").isJsonNull();
				if (t.equals("0") || t.isEmpty() || (t.equals("1") && st == 0) || (t.equals("2") && st == 1) || (t.equals("3") && st == 2)
						|| (t.equals("8") && st == 3 && o.get("IsBuyComment").getAsInt() == 0) || (t.equals("7") && refund)) {
					out.add(0, o);
				}
			}
			JsonObject res = MallServer.obj("Count", out.size());
			res.add("Data", r.num("pageCount", 100) == 0 ? new JsonArray() : MallServer.arr(out));
			return NULLS.toJson(res);
		});
		s.on("/api/order/returnofgoods2", r -> {
			JsonObject o = s.find("orders", "Guid", r.get("OrderID"));
			double money;
			try {
				money = Double.parseDouble(r.get("RefundMoney"));
			} catch (NumberFormatException e) {
				money = -1;
			}
			int type = r.num("RefundType", 0), st = o == null ? -1 : o.get("OderStatus").getAsInt();
			if (o == null || !MallServer.str(o, "MemLoginID").equalsIgnoreCase(r.get("MemLoginID")) || !o.get("RefundStatus").isJsonNull()
					|| st != (type == 0 ? 1 : 2) && st != 2 || money < 0 || money > num(o, "ProductPrice")) {
				return ret("false");
			}
			o.addProperty("RefundStatus", 0);
			o.addProperty("ShipmentStatus", 3);
			o.addProperty("PaymentStatus", 1);
			s.list("refunds").add(MallServer.obj("id", "r" + s.nextId(), "OrderID", r.get("OrderID"), "OrderNumber", MallServer.str(o, "OrderNumber"),
					"member", r.get("MemLoginID"), "RefundType", type, "RefundMoney", money, "RefundContent", r.get("RefundContent"),
					"LogisticName", r.get("LogisticName"), "LogisticNumber", r.get("LogisticNumber"), "time", now()));
			return ret("true");
		});
		s.onPrefix("/api/order/", r -> {
			String op = r.seg(2).toLowerCase();
			if (op.equals("orderupdate")) { // buyer cancels an unpaid order
				JsonObject o = s.find("orders", "Guid", r.seg(3));
				if (o == null || o.get("OderStatus").getAsInt() != 0) {
					return ret("202");
				}
				o.addProperty("OderStatus", 6);
				return ret("200");
			}
			if (op.equals("buyadvancepayment")) {
				return ret(payByBalance(s, r.seg(3), r.get("OrderNumber"), r.get("PayPwd")) ? "true" : "false");
			}
			JsonObject o = s.find("orders", "OrderNumber", r.seg(2));
			JsonObject res = new JsonObject();
			res.add("Orderinfo", o);
			return o == null ? null : NULLS.toJson(res);
		});
		s.on("/api/orderupdateshipmentstatus/", r -> {
			JsonObject o = s.find("orders", "Guid", r.get("id"));
			return ret(o != null && MallServer.str(o, "MemLoginID").equalsIgnoreCase(r.get("MemLoginID")) ? receive(s, r.get("id"), r.get("OrderNumber")) : "false");
		});
		s.on("/api/mobileapi/delorder.ashx", r -> {
			JsonObject o = s.find("orders", "OrderNumber", r.get("orid"));
			if (o == null || !MallServer.str(o, "MemLoginID").equalsIgnoreCase(r.get("mid"))) {
				return MallServer.obj("returnstate", "fail");
			}
			s.list("orders").remove(o);
			return MallServer.obj("returnstate", "ok");
		});
		s.on("/api/productcomment/add", r -> {
			JsonObject o = s.find("orders", "Guid", r.get("OrderGuid"));
			if (o == null || o.get("OderStatus").getAsInt() != 3 || s.find("products", "guid", r.get("ProductGuid")) == null) {
				return ret("202");
			}
			JsonObject c = new JsonObject();
			for (String k : new String[] {"CommentType", "Speed", "Attitude", "Character", "Comment", "ProductGuid", "ShopID", "MemLoginID",
					"ShopName", "OrderGuid", "ProductName"}) {
				c.addProperty(k, r.get(k));
			}
			c.addProperty("CreateTime", now());
			s.list("productComments").add(c);
			o.addProperty("IsBuyComment", 1);
			return ret("200");
		});
	}

	/** A cart line in the shape of ChildData (the keys CartActivity2's Gson reads). */
	static JsonObject line(MallServer s, JsonObject c) {
		JsonObject p = s.find("products", "guid", MallServer.str(c, "guid"));
		JsonObject shop = s.find("shops", "id", MallServer.str(p, "shopId"));
		String stock = String.valueOf(p.get("stock").getAsInt()), spec = MallServer.str(c, "spec");
		return MallServer.obj("Guid", MallServer.str(c, "id"), "MemLoginID", MallServer.str(c, "member"), "ProductGuid", MallServer.str(p, "guid"),
				"OriginalImge", MallServer.str(p, "image"), "Name", MallServer.str(p, "name"), "RepertoryNumber", stock, "RepertoryCount", stock,
				"SpecificationValue", spec, "SpecificationName", spec, "Attributes", spec, "ExtensionAttriutes", "", "BuyNumber", c.get("num").getAsInt(),
				"MarketPrice", num(p, "marketPrice"), "BuyPrice", num(p, "shopPrice"), "IsJoinActivity", 0, "CreateTime", MallServer.str(c, "time"),
				"ShopID", MallServer.str(shop, "owner"), "ShopName", MallServer.str(shop, "name"));
	}

	/** POST /api/order/ model: ProductList is an array (ConfirmOrder) or a string holding one (ConfirmOrders). */
	static JsonObject createOrder(MallServer s, JsonObject m) {
		JsonElement pl = m.get("ProductList");
		JsonArray items = pl == null ? new JsonArray() : pl.isJsonArray() ? pl.getAsJsonArray() : JsonParser.parseString(pl.getAsString()).getAsJsonArray();
		JsonObject pay = s.find("payments", "Guid", MallServer.str(m, "PaymentGuid"));
		String member = MallServer.str(m, "MemLoginID");
		if (items.size() == 0 || pay == null || s.find("members", "name", member) == null || s.find("orders", "OrderNumber", MallServer.str(m, "OrderNumber")) != null) {
			return ret("202");
		}
		JsonArray list = new JsonArray();
		JsonObject shop = null;
		for (JsonElement e : items) {
			JsonObject i = e.getAsJsonObject();
			JsonObject p = s.find("products", "guid", MallServer.str(i, "ProductGuid"));
			if (p == null) {
				return ret("202");
			}
			shop = s.find("shops", "id", MallServer.str(p, "shopId"));
			list.add(MallServer.obj("ProductGuid", MallServer.str(p, "guid"), "ProductName", MallServer.str(p, "name"), "ProductImg", MallServer.str(p, "image"),
					"ShopPrice", num(p, "shopPrice"), "BuyPrice", num(i, "BuyPrice"), "BuyNumber", (int) num(i, "BuyNumber"),
					"SpecificationName", MallServer.str(i, "SpecificationName")));
		}
		JsonObject o = MallServer.obj("Guid", "o" + s.nextId(), "OrderNumber", MallServer.str(m, "OrderNumber"), "TradeID", MallServer.str(m, "TradeID"),
				"MemLoginID", member, "OderStatus", 0, "ShipmentStatus", 0, "PaymentStatus", 0, "IsBuyComment", 0,
				"PaymentName", MallServer.str(pay, "NAME"), "PaymentGuid", MallServer.str(pay, "Guid"), "Name", MallServer.str(m, "Name"),
				"Mobile", MallServer.str(m, "Mobile"), "Address", MallServer.str(m, "Address"), "ClientToSellerMsg", MallServer.str(m, "ClientToSellerMsg"),
				"ShopID", MallServer.str(shop, "owner"), "ShopID2", MallServer.str(shop, "id"), "ShopName", MallServer.str(shop, "name"),
				"shopPhone", MallServer.str(shop, "phone"), "CreateTime", now(), "ProductPrice", num(m, "ProductPrice"),
				"ShouldPayPrice", num(m, "ShouldPayPrice"), "AlreadPayPrice", 0, "ProductList", list);
		o.add("RefundStatus", JsonNull.INSTANCE);
		s.list("orders").add(o);
		for (JsonElement e : items) { // the ordered number leaves its cart line (the app deletes none itself)
			JsonObject c = s.find("cart", "id", MallServer.str(e.getAsJsonObject(), "Guid"));
			int left = c == null ? 0 : c.get("num").getAsInt() - (int) num(e.getAsJsonObject(), "BuyNumber");
			if (left > 0) {
				c.addProperty("num", left);
			} else {
				s.list("cart").remove(c);
			}
		}
		return ret("201");
	}

	/** Takes the order's price from the member's balance (the pay password is checked again) and marks it paid. */
	static boolean payByBalance(MallServer s, String name, String number, String pwd) {
		JsonObject m = s.find("members", "name", name), o = s.find("orders", "OrderNumber", number);
		if (m == null || o == null || !MallServer.str(o, "MemLoginID").equalsIgnoreCase(name) || o.get("OderStatus").getAsInt() != 0
				|| MallServer.str(m, "payPwd").isEmpty() || !MallServer.str(m, "payPwd").equals(pwd) || num(m, "balance") < num(o, "ShouldPayPrice")) {
			return false;
		}
		m.addProperty("balance", Math.round((num(m, "balance") - num(o, "ShouldPayPrice")) * 100) / 100.0);
		o.addProperty("AlreadPayPrice", num(o, "ShouldPayPrice"));
		o.addProperty("OderStatus", 1);
		o.addProperty("PaymentStatus", 2);
		return true;
	}

	/** Buyer confirms receipt of a shipped order: the trade is complete. */
	static String receive(MallServer s, String guid, String number) {
		JsonObject o = s.find("orders", "Guid", guid);
		if (o == null || o.get("OderStatus").getAsInt() != 2 || !number.isEmpty() && !MallServer.str(o, "OrderNumber").equals(number)) {
			return "false";
		}
		o.addProperty("OderStatus", 3);
		o.addProperty("ShipmentStatus", 2);
		return "true";
	}
}
