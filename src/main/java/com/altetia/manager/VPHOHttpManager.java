/*
 * Sends form-encoded HTTP POSTs to the backend for registration, generic requests, price checks,
 * product lists and in-app purchase verification, using an Apache HttpClient built fresh for each
 * call by getNewHttpClient. Most replies have the form key=value&key=value and are parsed into a
 * map; the product list is read as JSON, and purchase verification returns only a boolean. A
 * non-200 answer yields null, and errors from execute reach the caller, except that the purchase
 * path catches I/O failures. A device identifier UUID is also derived from telephony and system
 * settings values.
 */
package com.altetia.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.google.analytics.tracking.android.Tracker;
import com.altetia.NativeLib;
import com.altetia.VPHOData;
import com.altetia.constant.VPHOConstant;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPHOHttpManager {
	/**
	 * Lazily created shared instance; getInstance creates it on the first call and returns the
	 * same object afterwards.
	 */
	private static VPHOHttpManager httpManager = null;

	public static VPHOHttpManager getInstance() {
		if (httpManager == null)
			httpManager = new VPHOHttpManager();
		return httpManager;
	}

	/**
	 * Builds a new client on each call. Above API level 8 the library default is used. Otherwise a
	 * client is configured by hand with HTTP/1.1, UTF-8, plain port 80 and TLS port 443 on a
	 * thread-safe connection manager. Any exception during setup falls back to the default client.
	 */
	public HttpClient getNewHttpClient() {
		DefaultHttpClient result;
		try {
			if (NativeLib.getSDKNumber() > 8) {
				result = new DefaultHttpClient();
			} else {
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				// The browser-compatible verifier lets a wildcard certificate name match hosts at
				// any subdomain depth.
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				HttpParams params = new BasicHttpParams();
				HttpProtocolParams
						.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);

				result = new DefaultHttpClient(ccm, params);
			}
		} catch (Exception e) {
			result = new DefaultHttpClient();
		}
		return result;
	}

	/**
	 * Maps the registration step to a URL and an analytics action label; an unknown step returns
	 * null before any network call.
	 */
	public HashMap<String, String> registrationRequest(short step,
		List<NameValuePair> postParams, Tracker gATracker)
			throws Exception {
		String analyticsAction = null, postUrl = null;
		switch (step) {
		case VPHOConstant.REGISTRATION_VERIFY_PHONE:
			analyticsAction = "VERIFY_PHONE_NUMBER";
			postUrl = VPHOConstant.REGISTRATION_VERIFY_PHONE_URL_RELEASE;
			break;
		case VPHOConstant.REGISTRATION_VERIFY_PIN:
			analyticsAction = "VERIFY_PIN";
			postUrl = VPHOConstant.REGISTRATION_VERIFY_PIN_URL_RELEASE;
			break;
		case VPHOConstant.REGISTRATION_VERIFY_NAME:
			analyticsAction = "VERIFY_NAME";
			postUrl = VPHOConstant.REGISTRATION_VERIFY_NAME_URL_RELEASE;
			break;
		case VPHOConstant.REGISTRATION_REQUEST_IVR:
			analyticsAction = "VERIFY_PHONE_IVR";
			postUrl = VPHOConstant.REGISTRATION_REQUEST_IVR_URL_RELEASE;
			break;
		default:
			return null;
		}
		HttpClient httpclient = getNewHttpClient();
		HttpPost httpPost = new HttpPost(postUrl);
		httpPost
				.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

		HttpResponse response = httpclient.execute(httpPost);

		StatusLine statusLine = response.getStatusLine();
		// Only an exact 200 is parsed; any other status shuts down the client's connections and
		// returns null.
		if (statusLine.getStatusCode() == 200) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			// toString decodes the bytes with the platform default charset, not the UTF-8 used for
			// the request body.
			String responseString = out.toString();
			if (gATracker != null)
				gATracker.sendEvent("ANDROID_REGISTRATION_PROCESS",
						analyticsAction, "RESULT_FROM_BACKEND:"
								+ responseString.trim(), null);

			// Splits on & and then splits each pair on =. For example, "status=ok&pin=" gives
			// status→ok and pin→"", because the -1 limit keeps the trailing empty value; in
			// "a=b=c" only "b" is stored. Empty segments, such as those from "&&", are skipped,
			// and a repeated key keeps its last value.
			String[] requestResult = responseString.split("&");
			HashMap<String, String> map = new HashMap<String, String>(
					requestResult.length);
			for (int i = 0; i < requestResult.length; i++) {
				if (requestResult[i].length() == 0)
					continue;
				String[] requestBuffer = requestResult[i].split("=", -1);
				map.put(requestBuffer[0], requestBuffer[1]);
				Log.d("VPHOHttpManager", "Verification result for step ("
						+ step + ") " + requestBuffer[0] + "="
						+ requestBuffer[1]);
			}
			return map;
		} else {
			httpclient.getConnectionManager().shutdown();
			return null;
		}
	}
	
	/**
	 * Same form post and key=value parsing as registrationRequest, but to any URL the caller
	 * gives, with the fixed analytics action "RequestToServer".
	 */
	public HashMap<String, String> postRequestToBackend(String postUrl,
			List<NameValuePair> postParams, Tracker gATracker)
					throws Exception {
		
		HttpClient httpclient = getNewHttpClient();
		HttpPost httpPost = new HttpPost(postUrl);
		httpPost
		.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
		
		HttpResponse response = httpclient.execute(httpPost);
		
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == 200) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			String responseString = out.toString();
			if (gATracker != null)
				gATracker.sendEvent("ANDROID_REGISTRATION_PROCESS",
						"RequestToServer", "RESULT_FROM_BACKEND:"
								+ responseString.trim(), null);
			
			String[] requestResult = responseString.split("&");
			HashMap<String, String> map = new HashMap<String, String>(
					requestResult.length);
			for (int i = 0; i < requestResult.length; i++) {
				if (requestResult[i].length() == 0)
					continue;
				String[] requestBuffer = requestResult[i].split("=", -1);
				map.put(requestBuffer[0], requestBuffer[1]);
				Log.d("VPHOHttpManager", "Result for request: " + postUrl +" || "  
						+ requestBuffer[0] + "=" + requestBuffer[1]);
			}
			return map;
		} else {
			httpclient.getConnectionManager().shutdown();
			return null;
		}
	}

	/**
	 * Posts to the price-check URL and parses the reply into a map like registrationRequest, but
	 * sends no analytics event.
	 */
	public HashMap<String, String> checkPriceRequest(List<NameValuePair> postParams)
			throws Exception {

		String postUrl = VPHOConstant.CALLING_OUT_CHECK_PRICE_URL_RELEASE;

		HttpClient httpclient = getNewHttpClient();
		HttpPost httpPost = new HttpPost(postUrl);
		httpPost
				.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

		HttpResponse response = httpclient.execute(httpPost);

		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == 200) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			String responseString = out.toString();

			String[] requestResult = responseString.split("&");
			HashMap<String, String> map = new HashMap<String, String>(
					requestResult.length);
			for (int i = 0; i < requestResult.length; i++) {
				if (requestResult[i].length() == 0)
					continue;
				String[] requestBuffer = requestResult[i].split("=", -1);
				map.put(requestBuffer[0], requestBuffer[1]);
				Log.d("VPHOHttpManager", "Check price result "
						+ requestBuffer[0] + "=" + requestBuffer[1]);
			}

			return map;
		} else {
			httpclient.getConnectionManager().shutdown();
			return null;
		}

	}

	/**
	 * Expects a JSON object with an integer rc and an array elements, and returns them as a
	 * two-item list in that order: index 0 is the code and index 1 is the JSONArray. A missing key
	 * throws JSONException to the caller, and a non-200 status returns null.
	 */
	public ArrayList<Object> productRequest(List<NameValuePair> postParams)
			throws Exception {

		String postUrl = VPHOConstant.CALLING_OUT_GET_PRODUCT_LIST_URL_RELEASE;

		HttpClient httpclient = getNewHttpClient();
		HttpPost httpPost = new HttpPost(postUrl);
		httpPost
				.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
		HttpResponse response = httpclient.execute(httpPost);
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == 200) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			String responseString = out.toString();
			Log.d("VPHO:HttpManager", "response from server:"
					+ responseString);

			ArrayList<Object> list = new ArrayList<Object>();
			JSONObject jObject = new JSONObject(responseString);
			list.add(jObject.getInt("rc"));
			list.add(jObject.getJSONArray("elements"));
			return list;
		} else
			return null;
	}

	/**
	 * Collects the order ids whose purchaseState reads "0" from the signed JSON and posts at most
	 * the first of them. It returns true whenever at least one such order exists, whatever the
	 * server answers, and returns false for malformed JSON or when no order qualifies.
	 */
	public boolean checkPurchaseResult(String signedData, String signature) {
		HttpClient httpclient = getNewHttpClient();
		String url = VPHOConstant.CALLING_OUT_CHECK_PURCHASE_URL_RELEASE;
		HttpPost httpPost = new HttpPost(url);

		SharedPreferences settings = VPHOData.getMe()
				.getSharedPreferences(
						VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, 0);
		String regcode = settings.getString(VPHOConstant.VPHO_LOGIN_USER_NAME,
				"");
		// The password field is derived from the stored login name, which is read as the empty
		// string when absent.
		String regpass = StringUtil.getSysPass(regcode);

		Vector<String> orderIds = null;
		try {
			JSONObject jObject = new JSONObject(signedData);
			JSONArray jElements = jObject.getJSONArray("orders");
			orderIds = new Vector<String>();
			for (int i = 0; i < jElements.length(); i++) {
				if (jElements.getJSONObject(i).getString("purchaseState").equals("0")) {
					orderIds.add(jElements.getJSONObject(i).getString("orderId"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		/* let just try to send 1 order at a time */
		if (orderIds.size() >= 1) {
			// With a bound of 1, only orderIds.get(0) is posted per call, as the comment above
			// says.
			for (int i = 0; i < 1; i++) {
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						7);
				nameValuePairs.add(new BasicNameValuePair("appType", "google"));
				nameValuePairs.add(new BasicNameValuePair("regpass", regpass));
				nameValuePairs.add(new BasicNameValuePair("regCode", regcode));
				// isFirstTime is read from config under the order id, with "1" as the last
				// argument; after a 200 reply the same key is set to "0" below.
				nameValuePairs.add(new BasicNameValuePair("isFirstTime",
						VPHOConfigManager.getConfigString(VPHOData.getMe(),
								orderIds.get(i),
								"1")));
				nameValuePairs.add(new BasicNameValuePair("purchId", orderIds
						.get(i)));
				nameValuePairs.add(new BasicNameValuePair(
						"transactionReceipt", signedData));
				nameValuePairs.add(new BasicNameValuePair("inappSignature",
						signature));

				Log.d("VPHO:HttpManager", "Data sent to the server: \n"
						+ "appType=" + "google" + "\n" + "regpass=" + "***"
						+ "\n" + "regCode=" + regcode + "\n" + "isFirstTime="
						+ VPHOConfigManager.getConfigString(VPHOData.getMe(),
								orderIds.get(i),
								"1")
						+ "\n" + "purchId=" + orderIds.get(i) + "\n"
						+ "transactionReceipt=" + signedData + "\n"
						+ "inappSignature=" + signature);

				try {

					// This entity is built without the UTF-8 argument that the other requests
					// pass, so the library's default form encoding applies.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = null;
					response = httpclient.execute(httpPost);
					StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == 200) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						String responseString = out.toString();
						Log.d("VPHO:HttpManager", "response from server:"
								+ responseString);
						VPHOConfigManager
								.setConfigString(VPHOData.getMe(),
										orderIds.get(i),
										"0");
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}				
			return true;
		} else return false;
	}

	/**
	 * Combines the telephony device id, the SIM serial and ANDROID_ID into a UUID string. Because
	 * "" + value turns a null into "null", missing values still produce a hash.
	 */
	public String getDeviceId(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = ""
				+ android.provider.Settings.Secure.getString(context
						.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		// The ANDROID_ID hash fills the high 64 bits; the low 64 bits combine the device-id hash
		// shifted into the upper half with the SIM-serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice
				.hashCode() << 32)
				| tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		Log.d("VPHOHttpManager", "Device ID: " + deviceId);
		return deviceId;
	}
}
