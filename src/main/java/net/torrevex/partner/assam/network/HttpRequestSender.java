package net.torrevex.partner.assam.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.util.DebugLog;

import org.apache.http.NameValuePair;

/**
 * The one HTTP client. getWithParams and post send the parameters as a UTF-8 form body; the body
 * of the reply is returned for any status, null when the request fails.
 */
public final class HttpRequestSender extends RequestClient {

	private static String TAG = "HttpRequestSender";

	@Override
	public String getWithParams(String url, ArrayList<NameValuePair> params) {
		return send("POST", url, params);
	}

	@Override
	public String get(String url) {
		return send("GET", url, null);
	}

	@Override
	public String post(String url, ArrayList<NameValuePair> postParameters) {
		return send("POST", url, postParameters);
	}

	public String post(String url, List<NameValuePair> postParameters) {
		return send("POST", url, postParameters);
	}

	private static String send(String method, String url, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (method.equals("POST")) {
				StringBuilder body = new StringBuilder();
				if (params != null) {
					for (NameValuePair pair : params) {
						if (body.length() > 0)
							body.append('&');
						body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
								.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
					}
				}
				byte[] bytes = body.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					result.write(buffer, 0, n);
				in.close();
			}
			return result.toString("UTF-8");
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
