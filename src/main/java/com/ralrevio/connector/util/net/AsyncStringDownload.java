/*
 * Wraps an AsyncDownload that writes into an in-memory byte buffer and relays its callbacks to an
 * Observer. The inner downloadObserver receives progress, failure and completion from
 * AsyncDownload. It reposts each one through a Handler, so observer methods run on the thread that
 * built this object rather than on the download's thread. On completion the buffered bytes are
 * decoded into one String with the platform default charset. begin and cancel pass straight
 * through to the wrapped download, and cancel completion is only logged.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

/**
 * Utility class to download a string from an http or https URL.
 * 
 *    AsyncStringDownload download = new AsyncStringDownload("http://foo/bar.txt", context, observer);
 *    AsyncStartDownloadResult result = download.begin();
 */
public class AsyncStringDownload {

	private final static Logger logger = new Logger(AsyncStringDownload.class);

	public static interface Observer {
		public void onDownloadComplete(AsyncStringDownload download, String string);
		public void onDownloadFailed(AsyncStringDownload download, AsyncDownload.AsyncDownloadError error);
		public void onDownloadProgressChanged(AsyncStringDownload download, int percentageComplete);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so this object must
	 * be created on a thread that has a Looper.
	 */
	private final Handler handler = new Handler();
	
	private final AsyncDownload download;
	
	private final Observer observer;
	
	private final AsyncDownload.Observer downloadObserver = new AsyncDownload.Observer() {

		@Override
		public void onDownloadProgressChanged(AsyncDownload download, final int progress) {
			logger.d("<< onDownloadProgressChanged", progress);
			
			// The callback's progress value is final so the Runnable can capture it; posting keeps
			// progress, failure and completion in the order they arrived.
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadProgressChanged(AsyncStringDownload.this, progress);
				}
			});
		}

		@Override
		public void onDownloadFailed(AsyncDownload download, final AsyncDownload.AsyncDownloadError error) {
			logger.e("<< onDownloadFailed", error);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadFailed(AsyncStringDownload.this, error);
				}
			});
		}

		@Override
		public void onDownloadComplete(AsyncDownload download) {
			logger.d("<< onDownloadComplete");
			
			// The cast holds because the constructor gave AsyncDownload a ByteArrayOutputStream;
			// the bytes are decoded here, on the callback thread, before posting.
			ByteArrayOutputStream out = (ByteArrayOutputStream)download.getOutputStream();
			final String string = new String(out.toByteArray());
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadComplete(AsyncStringDownload.this, string);
				}
			});
		}

		@Override
		public void onDownloadCancelComplete(AsyncDownload download) {
			// Not forwarded: Observer has no cancel callback, so a completed cancel reaches the
			// observer through none of its methods.
			logger.d("<< onDownloadCancelComplete");
		}
		
	};

	/**
	 * @param observer - This observer's methods are called on the thread that created this object.
	 */
	public AsyncStringDownload(String resourceUrl, Context context, Observer observer) {
		this.observer = observer;
		
		// downloadObserver is a field initializer, which runs before this constructor body, so it
		// is already non-null when handed to AsyncDownload.
		download = new AsyncDownload(resourceUrl, new ByteArrayOutputStream(), context, downloadObserver);
	}
	
	public AsyncDownload.AsyncStartDownloadResult begin() {
		logger.d("begin");
		return download.begin();
	}
	
	public void cancel() {
		logger.d("cancel");
		download.cancel();
	}
	
}
