/*
 * Downloads a URL into a file by wrapping AsyncDownload around a buffered FileOutputStream and
 * relaying its callbacks to this class's own Observer. begin replaces any existing file with an
 * empty one, opens the stream and starts a new AsyncDownload. It stores the download under a lock
 * so that cancel, called from another thread, can reach it. The inner observer deletes the file
 * when the download fails or is cancelled, so no partial file is left behind, and it re-posts each
 * event to the caller through this object's Handler.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncStartDownloadResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A class for downloading a file asynchronously to the specified file.
 */
public class AsyncFileDownload {
	
	private static final Logger logger = new Logger(AsyncFileDownload.class);

	// Callback listener interface
	public interface Observer {
		
		/**
		 * Called while download is in progress.
		 * 
		 * @param percentDownloadComplete [0, 100]
		 */
		void onDownloadProgressChanged(AsyncFileDownload downloader, int percentDownloadComplete);
		
		/**
		 * Download failed.
		 */
		void onDownloadFailed(AsyncFileDownload downloader, AsyncDownloadError downloadError);
		
		/**
		 * Download has completed successfully and is available in the file specified when constructing {@link AsyncFileDownload}.
		 */
		void onDownloadComplete(AsyncFileDownload downloader, File file);
	}

	private final Handler handler = new Handler();
	
	private final String url;
	
	private final File file;
	
	private final Context context;
	
	private final Observer observer;
	
	private static class DownloadHolder {
		AsyncDownload download;
	}
	
	/**
	 * Written in begin and read in cancel, both under the holder lock; it holds null until begin
	 * gets past file creation.
	 */
	private final DownloadHolder holder = new DownloadHolder();
	
	public AsyncFileDownload(String url, File file, Context context, Observer observer) {
		this.url = url;
		this.file = file;
		this.context = context;
		this.observer = observer;
	}
	
	/**
	 * Begin downloading the file.
	 * <p>
	 * If the file already exists it will be deleted.
	 * 
	 * @return AsyncStartDownloadResult
     */
	public AsyncStartDownloadResult begin() {
		if (file.exists()) {
			logger.d("begin deleting", file);
			file.delete();
		}
		
		try {
			file.getParentFile().mkdirs();
			// Creating the file up front turns path or permission problems into FILE_ERROR before
			// any network work begins.
			file.createNewFile();
		} catch (IOException e) {
			logger.e("begin create file FAILED", e.getMessage());
			e.printStackTrace();
			return AsyncStartDownloadResult.FILE_ERROR;
		}
		
		try {
			OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
			AsyncDownload download = new AsyncDownload(url, output, context, downloadObserver);
			synchronized (holder) {
				holder.download = download;
			}
			
			// The result of AsyncDownload.begin is passed through, so an unparsable URL gives
			// INVALID_URL_ERROR here.
			return download.begin();
		} catch (FileNotFoundException e) {
			logger.e("begin open output stream FAILED", e.getMessage());
			e.printStackTrace();
			return AsyncStartDownloadResult.FILE_ERROR;
		}
	}
	
	public void cancel() {
		logger.d("cancel");
		AsyncDownload download = null;
		synchronized (holder) {
			download = holder.download;
		}
		// Before begin has created a download, cancel does nothing.
		if (download != null) {
			download.cancel();
		}
	}
	

	private final AsyncDownload.Observer downloadObserver = new AsyncDownload.Observer() {
		
		@Override
		public void onDownloadProgressChanged(AsyncDownload downloader, final int percentDownloadComplete) {
			logger.d("<< onDownloadProgressChanged", percentDownloadComplete);
			// AsyncDownload already delivers this callback on its own handler; it is posted once
			// more so that the caller's callback runs on the looper of the thread that built this
			// object.
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadProgressChanged(AsyncFileDownload.this, percentDownloadComplete);
				}
			});
		}
		
		@Override
		public void onDownloadFailed(AsyncDownload downloader, final AsyncDownloadError downloadError) {
			logger.d("<< onDownloadFailed", downloadError);
			file.delete();
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadFailed(AsyncFileDownload.this, downloadError);
				}
			});
		}
		
		@Override
		public void onDownloadComplete(AsyncDownload downloader) {
			logger.d("<< onDownloadComplete");
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadComplete(AsyncFileDownload.this, file);
				}
			});
		}
		
		@Override
		public void onDownloadCancelComplete(AsyncDownload downloader) {
			logger.d("<< onDownloadCancelComplete");
			// The caller gets no callback for a cancelled download; the partial file is only
			// removed.
			file.delete();
		}
	};
}
