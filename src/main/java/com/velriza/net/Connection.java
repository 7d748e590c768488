package com.velriza.net;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velriza.obj.Comment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP calls to the backend and the executor that runs the app's tasks.
 *
 * The system property "my5.backend" (for example http://127.0.0.1:8080) sends every
 * https://api.*.example URL to that base instead; unset, URLs go out as written.
 */
public class Connection {

	public static final String BACKEND_PROPERTY = "my5.backend";
	private static final int TIMEOUT = 15000;

	/**
	 * Runs tasks in parallel on the shared pool, not one after another.
	 */
	public static void executeAsyncTask(AsyncTask<String, ?, ?> task, String... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static void executeAsyncTaskPrayComment(AsyncTask<Comment, ?, ?> task, Comment comment) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, comment);
	}

	/**
	 * The URL to open for an address, after the "my5.backend" setting is applied.
	 */
	public static URL url(String address) throws IOException {
		String base = System.getProperty(BACKEND_PROPERTY);
		if (base != null && !base.isEmpty())
			address = address.replaceFirst("^https://api\\.[^/]*\\.example", base);
		return new URL(address);
	}

	/**
	 * GETs the URL and returns the body; an error status (400 or more) throws an IOException.
	 * Headers may be null.
	 */
	public static String getURLContent(String address, HashMap<String, String> headers) throws IOException {
		HttpURLConnection conn = open(address, "GET");
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				conn.setRequestProperty(header.getKey(), header.getValue());
		return readBody(conn);
	}

	/**
	 * Sends the data form-encoded with the given method and returns the body; an error status
	 * throws an IOException. prefs may be null.
	 */
	public static String postMethod(String address, HashMap<String, String> data, String method, SharedPreferences prefs) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			if (entry.getValue() == null)
				continue;
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = open(address, method);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return readBody(conn);
	}

	private static HttpURLConnection open(String address, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url(address).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		try {
			if (conn.getResponseCode() >= 400)
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + conn.getURL());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				bytes.write(buffer, 0, read);
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
