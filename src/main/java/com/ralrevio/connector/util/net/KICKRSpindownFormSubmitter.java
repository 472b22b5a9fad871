/*
 * Sends one spindown measurement as URL-encoded form fields in an HTTP POST to a fixed
 * form-response URL, off the calling thread. submitSpindownForm packs its arguments into a
 * SpindownRecord and starts a SpindownSubmitTask. Its doInBackground hands the record to postForm,
 * which maps fields to form keys via toNameValuePairs, executes the request, logs status and body,
 * and returns whether the exchange finished without an exception. onPostExecute passes that flag
 * to handleResult, which does nothing here, so the caller learns nothing of the outcome.
 */
package com.ralrevio.connector.util.net;

import android.os.AsyncTask;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class KICKRSpindownFormSubmitter {

	private static final Logger logger = new Logger(KICKRSpindownFormSubmitter.class);

	private static final String URL = "https://docs.google.com/forms/d/YOUR_FORM_ID/formResponse";

	/**
	 * Each ID_ constant is the form's field key for one value; toNameValuePairs pairs each key
	 * with one record field.
	 */
	private static final String ID_NAME        = "entry.1884593475";
	private static final String ID_SERIALNO    = "entry.2022381667";
	private static final String ID_TIME        = "entry.211727028";
	private static final String ID_TEMP        = "entry.737705569";
	private static final String ID_OFFSET      = "entry.1274977570";
	private static final String ID_FW_VERSION  = "entry.2049522";
	private static final String ID_OS          = "entry.348739877";
	
	/**
	 * Sent unchanged as the ID_OS value with every submission.
	 */
	private static final String OS = "android";
	
	/**
	 * Immutable holder for the arguments of one submission, carried from the caller's thread to
	 * the background task.
	 */
	private static class SpindownRecord {
		final String deviceName;
		final String serialNumber;
		final float  spindownTimeSec;
		final float  spindownTempDeg;
		final int spindownOffsetTicks;
		final String firmwareVersion;
		
		SpindownRecord(String deviceName, String serialNumber, float spindownTimeSec, float spindownTempDeg, int spindownOffsetTicks, String firmwareVersion) {
			this.deviceName = deviceName;
			this.serialNumber = serialNumber;
			this.spindownTimeSec = spindownTimeSec; 
			this.spindownTempDeg = spindownTempDeg; 
			this.spindownOffsetTicks = spindownOffsetTicks;
			this.firmwareVersion = firmwareVersion;
		}

		ArrayList<NameValuePair> toNameValuePairs() {
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair(ID_NAME, deviceName));
			pairs.add(new BasicNameValuePair(ID_SERIALNO, serialNumber));
			// String.format uses the default locale, so 12.3456f becomes "12.346", with the
			// locale's own decimal separator.
			pairs.add(new BasicNameValuePair(ID_TIME, String.format("%.3f", spindownTimeSec)));
			// Two decimals, e.g. 21.5f becomes "21.50".
			pairs.add(new BasicNameValuePair(ID_TEMP, String.format("%.2f", spindownTempDeg)));
			pairs.add(new BasicNameValuePair(ID_OFFSET, String.format("%d", spindownOffsetTicks)));
			pairs.add(new BasicNameValuePair(ID_FW_VERSION, firmwareVersion));
			pairs.add(new BasicNameValuePair(ID_OS, OS));
			return pairs;
		}

		@Override
		public String toString() {
			return "SpindownRecord [mDeviceName=" + deviceName + ", mSerialNumber=" + serialNumber
					+ ", mSpindownTimeSec=" + spindownTimeSec + ", mSpindownTempDeg=" + spindownTempDeg + ", mSpindownOffsetTicks="
					+ spindownOffsetTicks + ", mFirmwareVersion=" + firmwareVersion + "]";
		}
	}
	
	/**
	 * Raw AsyncTask, so parameters arrive as Object[] and the result as Object, both cast back
	 * below.
	 */
	@SuppressWarnings("unchecked")
	private static class SpindownSubmitTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] objects) {
			// The cast succeeds because submitSpindownForm passes a SpindownRecord[] itself as the
			// varargs array, so its runtime type is preserved.
			SpindownRecord[] spindownRecords = (SpindownRecord[])objects;
			return postForm(spindownRecords);
		}
		
		@Override
		protected void onPostExecute(Object obj) {
			// Runs on the main thread after doInBackground returns; the Boolean is the one built
			// by postForm.
			Boolean success = (Boolean)obj;
			handleResult(success);
		}

		protected Boolean postForm(SpindownRecord... spindownRecords) {
			boolean success = false;
			// Only the first record is sent; an empty array would throw here, before the try
			// block.
			SpindownRecord spindownRecord = spindownRecords[0];
			logger.i("doInBackground", spindownRecord);
			
			// Create a new HttpClient
			HttpClient httpClient = new DefaultHttpClient();

			// Set up the Google Form URL as the target for the HttpPost
			HttpPost httpPostRequest = new HttpPost(URL);
			
			// Need to set the content type to url encoded
			httpPostRequest.addHeader("content-type", "application/x-www-form-urlencoded");

			// Any exception from encoding, sending or reading the reply leaves success false.
			try {
				// Add data to the Http request
				httpPostRequest.setEntity(new UrlEncodedFormEntity(spindownRecord.toNameValuePairs()));

				// Execute the Http request
				HttpResponse httpResponse = httpClient.execute(httpPostRequest);

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
				logger.ie(statusCode == HttpStatus.SC_OK, "doInBackground repsonse received", statusCode, reasonPhrase);
				
				String content = readStream(httpResponse.getEntity().getContent());
				logger.i("doInBackground", content);
				
				// Reached once the body has been read, whatever status code came back; only an
				// exception keeps the result false.
				success = true;
			} catch (Exception e) {
				logger.e("doInBackground", e.getMessage());
				e.printStackTrace();
			} finally {
				// A new client is made per submission and its connections are shut down in finally
				// on both success and failure.
				httpClient.getConnectionManager().shutdown();
			}
			return success;
	    }

		/**
		 * Empty hook receiving the background result; nothing else reads it.
		 */
		protected void handleResult(Boolean success) {
		}
	}
	
	/**
	 * Reads the whole stream line by line and joins the lines with no separator, so "a\nb" yields
	 * "ab". On an IOException it returns what was read so far, and the reader, with the stream it
	 * wraps, is closed in finally.
	 */
	private static String readStream(InputStream is) {

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		StringBuilder stringBuilder = new StringBuilder();

		String bufferedStrChunk = null;

		try {
			while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
				stringBuilder.append(bufferedStrChunk);
			}
		} catch (IOException e) {
			logger.e("getStringFromInputStream", e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
				logger.e("getStringFromInputStream", e.getMessage());
			}
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Submits the given data to a Google form in the background.
	 */
	public static void submitSpindownForm( 
			String deviceName,
			String serialNumber,
			float  spindownTimeSec,
			float  spindownTempDeg,
			int    spindownOffsetTicks,
			String firmwareVersion) { 
		SpindownRecord spindownRecord = new SpindownRecord(deviceName, serialNumber, spindownTimeSec, spindownTempDeg, spindownOffsetTicks, firmwareVersion);
		logger.i("submitSpindownForm", spindownRecord);
		// Returns at once; the POST runs on AsyncTask's background executor.
		new SpindownSubmitTask().execute(new SpindownRecord[] { spindownRecord });
	}
}
