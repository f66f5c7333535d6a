package org.vv.business;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP on java.net.HttpURLConnection, so the JVM proxy settings (http.proxyHost,
 * http.proxyPort) apply to every request.
 */
public class HttpClient4Tools {
	private int connectTimeout;
	private int readTimeout;

	/**
	 * Sets the connect and read timeouts used by every later request.
	 */
	public void initHttpClient() {
		connectTimeout = 10000;
		readTimeout = 20000;
	}

	/**
	 * GET with the given request headers; the body is decoded with charset. Returns null when the
	 * request fails or the status is not 200.
	 */
	public String httpGet(String url, Map<String, String> headers, String charset) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			in.close();
			return out.toString(charset);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Saves the body of url to the file at path. Nothing is saved when the status is not 200, and
	 * a partly written file is deleted when the request fails.
	 */
	public void download(String url, String path) {
		HttpURLConnection conn = null;
		File file = new File(path);
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		return conn;
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
