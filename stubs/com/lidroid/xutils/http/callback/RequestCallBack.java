package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * A stand-in for xUtils 2's RequestCallBack (the library is not served here). HttpUtils calls
 * these on the main thread: onStart, onLoading as data arrives, then onSuccess or onFailure.
 */
public abstract class RequestCallBack<T> {
	public abstract void onStart();

	public abstract void onLoading(long total, long current, boolean isUploading);

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
