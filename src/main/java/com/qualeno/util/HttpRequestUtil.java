/*
 * Sends blocking GET and form-encoded POST requests and returns the body as UTF-8 text. Both go
 * through open, which sets 10-second connect and read timeouts, and read, which returns null for
 * any status other than 200 and disconnects in its finally block. Any exception is printed and
 * also turns into null, so callers see the same null for every kind of failure.
 */
package com.qualeno.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * http请求：失败时返回null
 */
public class HttpRequestUtil {

	private static final int TIMEOUT = 10000;

	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getRequest(String strUrl) {
		try {
			return read(open(strUrl));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String postRequest(String strUrl, List<BasicNameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (BasicNameValuePair param : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Names and values are URL-encoded as UTF-8 and joined with &. For example, pairs
				// (a, "1") and (b, "x y") give "a=1&b=x+y", and an empty list sends an empty body.
				body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = open(strUrl);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 地址中的中文等字符按UTF-8编码
	private static HttpURLConnection open(String strUrl) throws Exception {
		// Parsing as a URI and taking toASCIIString percent-encodes non-ASCII characters as UTF-8,
		// so a query such as content=超市 goes out as escapes.
		URL url = new URL(new URI(strUrl).toASCIIString());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws Exception {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
