package com.vs98.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Small HTTP helpers. */
public class NetHelper {
	private static final int TIMEOUT_MS = 4000;

	/**
	 * GETs url and returns the body decoded with charset. Throws IOException when the server
	 * cannot be reached, does not answer in time or answers other than 200.
	 */
	public static String httpStringGet(String url, String charset) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setUseCaches(false);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + url);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0;)
				os.write(buf, 0, n);
			is.close();
			return new String(os.toByteArray(), charset);
		} finally {
			conn.disconnect();
		}
	}
}
