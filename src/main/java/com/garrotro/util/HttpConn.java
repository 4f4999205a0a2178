/*
 * Fetches text or images over HTTP. Every public getter passes a path, plus an optional form body,
 * to read, which does all network work and returns the response bytes or null. request turns those
 * bytes into a UTF-8 StringBuffer that stays empty on any failure, so text callers never get null.
 * getImage decodes the same bytes into a Bitmap. The static fields hold app-wide values such as
 * the last home tab, cart and order counts and the user name, which other screens read and write.
 */
package com.garrotro.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 访问服务器：路径前加上服务器地址（系统属性 mall.server），返回响应正文，失败时返回空内容
 */
public class HttpConn {
	/** 最近进入的首页：main、baihuo、dianqi、jiaju、jiancai、shop */
	public static String mess = "main";
	/** 购物车商品数 */
	public static int cartNum;
	/** 待付款、待发货、待收货的订单数 */
	public static int Num1, Num2, Num3;
	public static String userName;

	/**
	 * The mall.server system property replaces the default base URL; relative paths are appended
	 * to it unchanged.
	 */
	public static String getHost() {
		return System.getProperty("mall.server", "http://app.mall.example");
	}

	public StringBuffer getArray(String path) {
		return request(path, null);
	}

	public StringBuffer getArray1(String path) {
		return request(path, null);
	}

	public StringBuffer getArray7(String path) {
		return request(path, null);
	}

	/**
	 * A non-null body, even an empty string, makes read send a POST; the get methods pass null and
	 * so send a GET.
	 */
	public StringBuffer postArray(String path, String body) {
		return request(path, body);
	}

	public StringBuffer postArray1(String path, String body) {
		return request(path, body);
	}

	public Bitmap getImage(String path) {
		byte[] data = read(path, null);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * The bytes are decoded as UTF-8 whatever charset the server declares.
	 */
	private StringBuffer request(String path, String body) {
		byte[] data = read(path, body);
		StringBuffer sb = new StringBuffer();
		if (data != null) {
			try {
				sb.append(new String(data, "UTF-8"));
			} catch (Exception e) {
				LogUtils.log(e.toString());
			}
		}
		return sb;
	}

	private byte[] read(String path, String body) {
		HttpURLConnection conn = null;
		try {
			// Any path starting with "http", including https, is used as given; others, e.g.
			// "/goods?id=3", become host plus path.
			String url = path.startsWith("http") ? path : getHost() + path;
			conn = (HttpURLConnection) new URL(encode(url)).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// Any other status, e.g. 204 or 404, gives null without reading the body.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			return bos.toByteArray();
		} catch (Exception e) {
			LogUtils.log("HttpConn " + path.split("\\?")[0] + " " + e); // 查询串可能带密码，不记入日志
			return null;
		} finally {
			// Runs on the early null return and after exceptions as well, so each connection is
			// released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 把地址中的中文、空格等编码，已编码的 %XX 保留 */
	private static String encode(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (char c : url.toCharArray()) {
			// Printable ASCII outside the listed characters passes through, so existing %XX
			// escapes and ?, & and = stay intact; a space becomes %20 and 中 becomes %E4%B8%AD.
			if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append(c);
			} else {
				for (byte b : String.valueOf(c).getBytes("UTF-8")) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
			}
		}
		return sb.toString();
	}
}
