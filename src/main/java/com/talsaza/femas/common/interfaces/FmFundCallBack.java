/*
 * Callback contracts for network work: a generic callback reports a Retrofit call with either a
 * typed result or a throwable. Nested listener shapes cover file download, raw body download and
 * two upload response forms, the progress ones giving a percent plus byte counts.
 */
package com.talsaza.femas.common.interfaces;

import com.talsaza.femas.common.bean.UploadBean;

import okhttp3.ResponseBody;

import retrofit2.Call;

public interface FmFundCallBack<T> {

	interface FmDownloadFileListener {
		void onFailure(Throwable throwable);

		void onProgress(int progress, long currentSize, long totalSize);

		void onFinished(String path);
	}

	interface FmDownloadListener {
		void onFailure(Throwable throwable);

		void onSuccess(ResponseBody body);
	}

	interface FmUploadFilesListener {
		void onFailure(Throwable throwable);

		void onProgress(int progress, long currentSize, long totalSize);

		void onFinished(UploadBean.Response response);
	}

	interface FmSimpleUploadFilesListener {
		void onFailure(Throwable throwable);

		void onProgress(int progress, long currentSize, long totalSize);

		void onFinished(UploadBean.SimpleResponse response);
	}

	/**
	 * Optional hook with an empty body, so implementers override it only when work is needed
	 * before the request.
	 */
	default void beforeRequest() {
	}

	void onSuccess(Call<T> call, T result);

	void onFailure(Call<T> call, Throwable throwable);

	default void onResponse() {
	}
}
