package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A stand-in for xUtils 2's HttpUtils (the library is not served here), with its download call
 * only. The file is fetched on a worker thread; the callbacks run on the main thread.
 */
public class HttpUtils {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Downloads url into target. autoResume: when target exists, asks for the rest only and appends
	 * it (starting over when the server sends the whole file). autoRename: renames the file to the
	 * name the reply gives in Content-Disposition.
	 */
	public void download(final String url, final String target, final boolean autoResume,
			final boolean autoRename, final RequestCallBack<File> callback) {
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onStart();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					File file = new File(target);
					long have = autoResume && file.exists() ? file.length() : 0;
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(30000);
					if (have > 0)
						conn.setRequestProperty("Range", "bytes=" + have + "-");
					final int status = conn.getResponseCode();
					if (status != 200 && status != 206) {
						fail(new HttpException(status, "HTTP " + status, null), callback);
						return;
					}
					boolean append = status == 206;
					final long total = conn.getContentLength() + (append ? have : 0);
					long current = append ? have : 0;
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file, append);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						current += n;
						final long now = current;
						mainHandler.post(new Runnable() {
							public void run() {
								callback.onLoading(total, now, false);
							}
						});
					}
					out.close();
					in.close();
					File result = file;
					String disposition = conn.getHeaderField("Content-Disposition");
					int at = disposition == null ? -1 : disposition.indexOf("filename=");
					if (autoRename && at != -1) {
						File renamed = new File(file.getParentFile(), disposition.substring(at + 9).replace("\"", "").trim());
						if (file.renameTo(renamed))
							result = renamed;
					}
					final ResponseInfo<File> info = new ResponseInfo<File>(result, status);
					mainHandler.post(new Runnable() {
						public void run() {
							callback.onSuccess(info);
						}
					});
				} catch (IOException e) {
					fail(new HttpException(0, e.toString(), e), callback);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}

	private void fail(final HttpException error, final RequestCallBack<File> callback) {
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onFailure(error, error.getMessage());
			}
		});
	}
}
