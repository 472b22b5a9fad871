/*
 * Streams the body of an HTTP GET into a caller-supplied OutputStream on a background AsyncTask
 * and reports progress, failure, completion or cancellation to an Observer. begin parses the URL
 * and starts the single task at most once. doInBackground does the transfer, checks for
 * cancellation between steps, and closes both streams and the connection in a finally block. Every
 * observer call is posted through a Handler created at construction, so callbacks run on the
 * looper of the constructing thread, which must therefore have a looper. A partial wake lock spans
 * the task's lifetime.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class for downloading a file asynchronously using {@link AsyncTask} to the specified output stream.
 */
public class AsyncDownload {

	private static final Logger logger = new Logger(AsyncDownload.class);

	// Callback listener interface
	public interface Observer {
		/**
		 * Called while download is in progress.
		 * 
		 * @param percentDownloadComplete [0, 100]
		 */
		void onDownloadProgressChanged(AsyncDownload downloader, int percentDownloadComplete);

		/**
		 * Download failed.
		 */
		void onDownloadFailed(AsyncDownload downloader, AsyncDownloadError downloadError);

		/**
		 * Download has completed successfully and was written to the output stream specified when constructing
		 * {@link AsyncDownload}.
		 */
		void onDownloadComplete(AsyncDownload downloader);
		
		/**
		 * Download cancelled completed.
		 */
		void onDownloadCancelComplete(AsyncDownload downloader);
	}

	public enum AsyncDownloadError {
		/**
		 * The server returned a non 200 response code.
		 */
		SERVER_ERROR,

		/**
		 * There was a connection error while downloading.
		 */
		CONNECTION_ERROR
	}

	public enum AsyncStartDownloadResult {
		SUCCESS,
		DOWNLOAD_IN_PROGRESS,
		FILE_ERROR,
		INVALID_URL_ERROR;
		
		public boolean success() {
			return this == SUCCESS;
		}
	}
	
	/**
	 * A partial wake lock is acquired in onPreExecute and released in onPostExecute or onCancelled,
	 * so the CPU keeps running while the screen is off.
	 */
	private final PowerManager.WakeLock wakeLock;

	private final Handler handler = new Handler();

	private final String url;
	
	private final OutputStream output;

	private final Observer observer;
	
	private class DownloadState {
		/**
		 * Guarded by synchronizing on state itself; it is set once and never cleared, because an
		 * AsyncTask instance can be executed only once.
		 */
		boolean started;
	}
	
	private final DownloadState state = new DownloadState();

	public AsyncDownload(String url, OutputStream output, Context context, Observer observer) {
		this.url = url;
		this.output = output;
		this.observer = observer;
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	}
	
	public AsyncStartDownloadResult begin() {
		URL url;
		try {
			// The URL is parsed on the caller's thread, so a malformed address comes back as a
			// result rather than through the observer.
			url = new URL(this.url);
		} catch (MalformedURLException e) {
			logger.e("begin", e.getMessage());
			e.printStackTrace();
			return AsyncStartDownloadResult.INVALID_URL_ERROR;
		}
		
		synchronized (state) {
			if (!state.started) {
				logger.d("begin starting download", this.url);
				state.started = true;
				task.execute(url);
				return AsyncStartDownloadResult.SUCCESS;
			} else {
				logger.e("begin already started");
				return AsyncStartDownloadResult.DOWNLOAD_IN_PROGRESS;
			}
		}
	}
	
	public void cancel() {
		logger.d("cancel");
		// Passing true interrupts the background thread if it is running; doInBackground stops at
		// its next isCancelled check.
		task.cancel(true);
	}
	
	public OutputStream getOutputStream() {
		return output;
	}

	public String getUrl() {
		return url;
	}

	private final AsyncTask<URL, Void, Void> task = new AsyncTask<URL, Void, Void>() {

		@Override
		protected void onPreExecute() {
			logger.d("onPreExecute");
			super.onPreExecute();
			wakeLock.acquire();
			
			// Reports 0 percent before any network work starts.
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadProgressChanged(AsyncDownload.this, 0);
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {
			logger.d("onPostExecute");
			wakeLock.release();
		}

		@Override
		protected void onCancelled() {
			logger.d("onCancelled");
			wakeLock.release();
		}

		static final int BUFFER_SIZE = 4096;
		
		private void publishProgress(final int percent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadProgressChanged(AsyncDownload.this, percent);
				}
			});
		}
		
		@Override
		protected Void doInBackground(URL... params) {
			logger.d("doInBackground");
			HttpURLConnection connection = null;
			InputStream input = null;
			
			try {
				URL url = params[0];
				
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				
				// Cancellation is checked after each blocking step; CancelledException jumps to
				// the finally block without posting a failure.
				if (isCancelled()) throw new CancelledException();
				
				final int responseCode = connection.getResponseCode();

				if (isCancelled()) throw new CancelledException();
				
				if (responseCode != HttpURLConnection.HTTP_OK) {
					final String responseMessage = connection.getResponseMessage();

					logger.e("doInBackground invalid response code", responseCode, responseMessage, url);
					
					handler.post(new Runnable() {
						public void run() {
							observer.onDownloadFailed(AsyncDownload.this, AsyncDownloadError.SERVER_ERROR);
						}
					});
					
					// Returning here still runs the finally block but skips the cancel-complete
					// check below it.
					return null;
				} else {
					publishProgress(0);
					
					byte[] buffer = new byte[BUFFER_SIZE];
					// getContentLength is -1 when the server sends no length, and then no
					// percentage beyond 0 is published.
					final int fileLength = connection.getContentLength();
					input = connection.getInputStream();
					// total is a long so total * 100 cannot overflow; e.g. 2048 of 8192 bytes
					// gives 25 percent, posted after each read of up to 4096 bytes.
					long total = 0;
					int readLen = 0;

					while ((readLen = input.read(buffer)) != -1) {
						if (isCancelled()) throw new CancelledException();
						
						total += readLen;

						if (fileLength > 0) {
							int integerPercent = (int) (total * 100 / fileLength);
							publishProgress(integerPercent);
						}
						
						output.write(buffer, 0, readLen);
					}
					
					if (isCancelled()) throw new CancelledException();
					
					// Closing here flushes the output before completion is posted; the finally
					// block closes it again.
					output.close();

					logger.d("doInBackground download complete");

					handler.post(new Runnable() {
						public void run() {
							observer.onDownloadComplete(AsyncDownload.this);
						}
					});
				}
			} catch (IOException e) {
				logger.e("doInBackground", e.getMessage());
				e.printStackTrace();
				handler.post(new Runnable() {
					public void run() {
						observer.onDownloadFailed(AsyncDownload.this, AsyncDownloadError.CONNECTION_ERROR);
					}
				});
			} catch (CancelledException e) {
				logger.w("doInBackground download cancelled");
			} finally {
				logger.d("doInBackground closing");
				try {
					if (input != null)
						input.close();
				} catch (IOException e) {
					logger.e("doInBackground close input error", e.getMessage());
					e.printStackTrace();
				}

				try {
					if (output != null)
						output.close();
				} catch (IOException e) {
					logger.e("doInBackground close output error", e.getMessage());
					e.printStackTrace();
				}

				if (connection != null)
					connection.disconnect();
			}
			
			// Reached after success, an IOException or a CancelledException; the cancel-complete
			// callback is posted only if cancel was requested.
			if (isCancelled()) {
				handler.post(new Runnable() {
					public void run() {
						observer.onDownloadCancelComplete(AsyncDownload.this);
					}
				});
			}
			return null;
		}
	};

	/**
	 * Checked exception used only to leave the transfer on cancellation, kept separate from
	 * IOException so no failure is reported.
	 */
	private static class CancelledException extends Exception {
		
		private static final long serialVersionUID = 1L;
	}
}
