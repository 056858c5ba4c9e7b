/*
 * Client for a JSON-over-HTTP tracking server. Each public call builds a map of request fields,
 * and restExecute posts that map as one JSON object to Application.HOST plus an endpoint path and
 * returns the reply body as text, which the caller then parses into a holder with public fields.
 * Holder fields start at marker defaults such as Date(Long.MIN_VALUE), Double.MIN_VALUE or a
 * failure code, and are overwritten only by values the reply carries. Calls share no state: every
 * request opens its own connection manager and shuts it down. The public wrappers catch the JSON
 * and IO exceptions restExecute declares and fold them into the returned holder or a false result.
 */
package com.beldelia.app.rest;

import com.beldelia.app.w2t.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BeldeLiaRest {

	/**
	 * Endpoint paths, appended directly to Application.HOST by restExecute to form the POST URL.
	 */
	public final static String LOGIN_URL = "login/";
	public final static String CHECK_TOKEN = "check-token/";

	public final static String LOGOUT_URL = "logout/";
	public final static String DEVICE_LIST_URL = "device-list/";
	public final static String DEVICE_LOCATION_URL = "device-location/";
	public final static String GET_REPORT_PART_URL = "get-report-part/";
	
	public static final String LOGOUT_STATUS_OK = "ok";
	public static final String DEVICE_LIST_STATUS_OK = "ok";
	public static final String DEVICE_LIST_STATUS_ERROR = "error";

	/**
	 * Server status codes are compared as strings against the reply's status_code field; of these,
	 * only STATUS_CODE_OK is tested in this class.
	 */
	public static final String STATUS_CODE_OK = "200";
	public static final String STATUS_CODE_ERROR = "202";
	public static final String STATUS_CODE_FAILED = "205";
	public static final String STATUS_CODE_NO_SUCH_PAGE = "404";
	public static final String STATUS_CODE_NO_SUCH_REPORT = "405";
	public static final String STATUS_CODE_UNAUTHORIZED_LOGIN = "201";
	public static final String STATUS_CODE_INVALID_TOKEN = "500";
	public static final String STATUS_CODE_PARAMS_MISSING = "203";
	public static final String STATUS_CODE_BLACKLISTED = "204";
	
	/**
	 * Client-side codes used when no server code is available: IO_ERR after an IOException, ERR as
	 * the starting LogInResult code.
	 */
	public static final String STATUS_CODE_IO_ERROR = "#IO_ERR";
	public static final String STATUS_CODE_UNKNOWN_ERROR = "#ERR";

	private static final String NONE = "None";	// Constant value which BeldeLiaServer send when double is missing.

	/**
	 * Uses the same timeout for both connecting and waiting on reads, and sends a user agent of
	 * the form SOCKET_USER_AGENT/version. The http and https schemes are registered on their
	 * standard ports.
	 */
	private HttpClient createHttpClient() {
		HttpClient httpclient = null;

		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params,
					Application.SOCKET_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params,
					Application.SOCKET_CONNECTION_TIMEOUT);
			params.setParameter(
					"http.useragent",
					Application.SOCKET_USER_AGENT + "/"
							+ Application.version);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			httpclient = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			// The fallback client uses library defaults, so the timeouts and user agent set above
			// do not apply to it.
			httpclient = new DefaultHttpClient();
		}

		return httpclient;
	}

	/**
	 * method is an endpoint path such as LOGOUT_URL. Each map entry becomes one JSON member, with
	 * values put as-is, and keys must be Strings or the cast throws ClassCastException. For
	 * example, logOut posts {"token":"abc"} to HOST + "logout/".
	 */
	public String restExecute(String method, Map params) throws JSONException,
			IOException {

		HttpClient httpClient = createHttpClient();
		HttpPost httpPost = new HttpPost(Application.HOST
				+ method);

		Iterator iter = params.entrySet().iterator();
		JSONObject holder = new JSONObject();
		while (iter.hasNext()) {
			Map.Entry pairs = (Map.Entry) iter.next();
			String key = (String) pairs.getKey();
			holder.put(key, pairs.getValue());
		}

		StringEntity se = new StringEntity(holder.toString());

		httpPost.setEntity(se);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");

		// BasicResponseHandler returns the body for 2xx replies and throws HttpResponseException,
		// an IOException, for status 300 and above, so HTTP errors reach the callers' IOException
		// branches.
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String json = "";
		try {
			json = httpClient.execute(httpPost, responseHandler);
		} catch (RuntimeException e) {
			// A runtime failure is only printed, and the method then returns the initial empty
			// string instead of a body.
			e.printStackTrace();
		} finally {
			// Shutting down in finally releases this call's connection manager on both the success
			// and failure paths, so connections are never reused across calls.
			httpClient.getConnectionManager().shutdown();
		}
		return json;
	}

	/**
	 * The defaults mark "not set": a null token, dates at Long.MIN_VALUE and the unknown-error
	 * code, so a result that never reaches the server still carries a code.
	 */
	public static class LogInResult {
		public String token = null;
        public Date startTime = new Date(Long.MIN_VALUE); 
        public Date validTill = new Date(Long.MIN_VALUE) ;
		public String errorCode = STATUS_CODE_UNKNOWN_ERROR;
	}

	/*
	 * imei – IMEI number of the mobile handset, imsi – SIM number for the SIM,
	 * loginName – login name of the account, password – account password
	 */
	public LogInResult logIn(String imei, String imsi, String loginName,
			String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("login-name", loginName);
		params.put("password", password);
		
		LogInResult result = new LogInResult();
		
		try {
			String json = restExecute(LOGIN_URL,params);
			JSONTokener tokener = new JSONTokener(json);
			JSONObject jsonObj = (JSONObject) tokener.nextValue();
			
			// errorCode is stored before the data object is read, so a JSONException while reading
			// data leaves the server's code in place while token may still be null.
			result.errorCode = jsonObj.getString("status_code");
			if( result.errorCode.equals(STATUS_CODE_OK)) {
				JSONObject objData = jsonObj.getJSONObject("data");
				result.token = objData.getString("token");
				// Times arrive as decimal strings of seconds; for example, "1500" becomes
				// Date(1500000 ms). A non-numeric string makes Long.parseLong throw
				// NumberFormatException, which neither catch clause here handles.
				result.startTime = new Date(Long.parseLong(objData.getString("start_time")) * 1000);
				result.validTill = new Date(Long.parseLong(objData.getString("valid_till")) * 1000);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			result.errorCode = STATUS_CODE_IO_ERROR;
		}
		return result;
	}

	/**
	 * max_speed stays -1 when the reply omits it or sends "None", and packet stays null when the
	 * reply has no packet. tag is never set in this class and is left for the caller's use.
	 */
	public static class DeviceInfo {
		public String imei;
		public String name;
		public Date time = new Date(Long.MIN_VALUE);
		public String icon;
		public double max_speed = -1;
		public DevicePacket packet;
		public Object  tag;
		
	}

	/**
	 * Only some fields are filled by loadDevicePacket. protocol, time, mileage, ptime, fuel,
	 * tamper, sos and oil keep these defaults. Double.MIN_VALUE is the smallest positive double
	 * and serves here as the "missing" marker.
	 */
	public static class DevicePacket {
		public String protocol;
		public Date time = new Date(Long.MIN_VALUE);
		public double lat = Double.MIN_VALUE;
		public double lng = Double.MIN_VALUE;
		public String address;
		public double mileage = Double.MIN_VALUE;
		/**
		 * A missing or "None" orientation from the server becomes Double.MIN_VALUE in
		 * loadDevicePacket; this 0 remains only if parsing stops before that field.
		 */
		public double orientation = 0;
		public boolean ig;
		public boolean ac;
		public Date packet_time = new Date(Long.MIN_VALUE);
		public Date ptime = new Date(Long.MIN_VALUE);
		public String signal = "V";
		public double speed = Double.MIN_VALUE;
		public boolean ps;
		public double temperature = Double.MIN_VALUE ;
		public String lat_indicator,lng_indicator,fuel;
		public String door,tamper;
		public boolean sos;
		public double oil;
		public static final String GPS_SIGNAL_A = "A";
		public static final String GPS_SIGNAL_V = "V";
		public static final String DEVICE_DEFAULT = "default";
		public static final String DEVICE_TRUCK = "truck";
		public static final String DEVICE_CAR = "car";
		public static final String DEVICE_BUS = "bus";
		public static final String DEVICE_2_WHEELER = "2-wheeler";
		public static final String DEVICE_MOBILE = "mobile";
	}

	/**
	 * Fields are read in a fixed order, and the first exception ends parsing while the partly
	 * filled packet is still returned, so every field after the failing key keeps its default.
	 * address, ig, door, ps, packet_time, signal, lat_indicator and lng_indicator are read without
	 * a null check and fail the rest when absent.
	 */
	private DevicePacket loadDevicePacket(JSONObject objPacket) {

		DevicePacket packet = new DevicePacket();

		try {
			if (!objPacket.isNull("ac"))
				packet.ac = objPacket.getBoolean("ac");
			else
				packet.ac = false;

			packet.address = objPacket.getString("address");
			// getString returns the text of a numeric value too, so the "None" test works whether
			// the server sends a number or a string; getDouble then parses the value.
			if (!objPacket.isNull("speed")
					&& !objPacket.getString("speed").equals(NONE)) {
				packet.speed = objPacket.getDouble("speed");
			} else {
				packet.speed = Double.MIN_VALUE;
			}

			packet.ig = objPacket.getBoolean("ig");
			packet.door = objPacket.getString("door");
			packet.ps = objPacket.getBoolean("ps");

			// packet_time is in seconds and is scaled to milliseconds for Date.
			packet.packet_time = new Date(objPacket.getLong("packet_time") * 1000);

			packet.signal = objPacket.getString("signal");

			if (!objPacket.isNull("lat") && !objPacket.getString("lat").equals(NONE)) {
				packet.lat = objPacket.getDouble("lat");
			} else {
				packet.lat = Double.MIN_VALUE;
			}

			if (!objPacket.isNull("lng") && !objPacket.getString("lng").equals(NONE)) {
				packet.lng = objPacket.getDouble("lng");
			} else {
				packet.lng = Double.MIN_VALUE;
			}

			if (!objPacket.isNull("orientation")
					&& !objPacket.getString("orientation").equals(NONE)) {
				packet.orientation = objPacket.getDouble("orientation");
			} else {
				packet.orientation = Double.MIN_VALUE;
			}

			packet.lat_indicator = objPacket.getString("lat_indicator");
			packet.lng_indicator = objPacket.getString("lng_indicator");

			if (!objPacket.isNull("temperature")
					&& !objPacket.getString("temperature").equals(NONE)) {
				packet.temperature = objPacket.getDouble("temperature");
			} else
				packet.temperature = Double.MIN_VALUE;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return packet;
	}

	/**
	 * A non-static inner class, so it needs an enclosing BeldeLiaRest; deviceList and
	 * getReportPart both fill it. status starts at the "failed" code and is replaced by the
	 * reply's status field.
	 */
	public class DeviceListResult {
		public List<DeviceInfo> records = new ArrayList<DeviceInfo>();

		public int start_index = 0;
		public int end_index = 0;
		public int page_count = 0;
		public int page_index_requested = 0;
		public String report_id_requested;
		public String status = STATUS_CODE_FAILED;
	}

	/**
	 * Posts the token, name filter and sort key, then reads paging numbers from the top level and
	 * from page, and builds one DeviceInfo per record.
	 */
	public DeviceListResult deviceList(String token,String filter_device_name, String sort_by) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("filter_device_name", filter_device_name);
		params.put("sort_by", sort_by);

		DeviceListResult result = new DeviceListResult();

		try {
			String json = restExecute(DEVICE_LIST_URL, params);
			JSONTokener tokener = new JSONTokener(json);
			JSONObject jsonObj = (JSONObject) tokener.nextValue();
			
			// Check system status.
			result.status = jsonObj.getString("status");
			// Only "ok" is parsed further; any other status is kept as sent, with records left
			// empty.
			if( result.status.equals( DEVICE_LIST_STATUS_OK )) {
				if ( jsonObj.has("page_count") && !jsonObj.isNull("page_count")  ) {
					result.page_count =  jsonObj.getInt("page_count");
				}

				if ( jsonObj.has("page_index_requested") && !jsonObj.isNull("page_index_requested")  )  {
					result.page_index_requested =  jsonObj.getInt("page_index_requested");
				}


				if ( jsonObj.has("report_id_requested") && !jsonObj.isNull("report_id_requested")  ) {
					result.report_id_requested =  jsonObj.getString("report_id_requested");
				}
				
				// page is required. If it is missing, a JSONException leaves status at "ok" with
				// no records.
				JSONObject objPage = jsonObj.getJSONObject("page");

				if ( objPage.has("start_index") && !objPage.isNull("start_index")  )  {
					result.start_index = objPage.getInt("start_index");
				}

				if ( objPage.has("end_index") && !objPage.isNull("end_index")  )  {
					result.end_index = objPage.getInt("end_index");
				}

				JSONArray objRecords = objPage.getJSONArray("records");

				// Records are appended one by one, so an exception in record j keeps records
				// 0..j-1 and drops the rest.
				for (int j = 0; j < objRecords.length(); j++) {

					JSONObject objDevice = objRecords.getJSONObject(j);
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.imei = objDevice.getString("imei");
					deviceInfo.name = objDevice.getString("name");
					deviceInfo.time = new Date(objDevice.getLong("time") * 1000);
					deviceInfo.icon = objDevice.getString("icon");

					if (objDevice.has("packet") && !objDevice.isNull("packet")) {
						JSONObject objPacket = objDevice.getJSONObject("packet");
						deviceInfo.packet = loadDevicePacket(objPacket);
					}

					// Only presence is checked here, not JSON null; a "None" value leaves
					// max_speed at -1.
					if (objDevice.has("max_speed")
							&& !objDevice.getString("max_speed").equals(NONE)) {
						deviceInfo.max_speed = objDevice.getDouble("max_speed");
					}

					result.records.add(deviceInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
			// An IOException overrides any status already read, so callers see IO_ERR rather than
			// a stale "ok".
			result.status = STATUS_CODE_IO_ERROR;
		}

		return result;
	}
	
	
	/**
	 * Parses the same reply shape as deviceList, but the request keys are hyphenated, page_index
	 * is sent as text (3 becomes "3") and page_count is read from inside page rather than from the
	 * top level.
	 */
	public DeviceListResult getReportPart(String token, String report_id, int page_index) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("report-id", report_id);
		params.put("page-index", String.valueOf(page_index));
		
		DeviceListResult result = new DeviceListResult();
		
		try {
			String json = restExecute(GET_REPORT_PART_URL, params);
			JSONTokener tokener = new JSONTokener(json);
			JSONObject jsonObj = (JSONObject) tokener.nextValue();
			
			// Check system status.
			result.status = jsonObj.getString("status");
			if( result.status.equals( DEVICE_LIST_STATUS_OK )) {
				
				if ( jsonObj.has("page_index_requested") && !jsonObj.isNull("page_index_requested")  )  {
					result.page_index_requested =  jsonObj.getInt("page_index_requested");
				}


				if ( jsonObj.has("report_id_requested") && !jsonObj.isNull("report_id_requested")  ) {
					result.report_id_requested =  jsonObj.getString("report_id_requested");
				}
				
				JSONObject objPage = jsonObj.getJSONObject("page");

				if ( objPage.has("start_index") && !objPage.isNull("start_index")  )  {
					result.start_index = objPage.getInt("start_index");
				}

				if ( objPage.has("end_index") && !objPage.isNull("end_index")  )  {
					result.end_index = objPage.getInt("end_index");
				}
				
				if ( objPage.has("page_count") && !objPage.isNull("page_count")  )  {
					result.page_count = objPage.getInt("page_count");
				}

				JSONArray objRecords = objPage.getJSONArray("records");

				for (int j = 0; j < objRecords.length(); j++) {

					JSONObject objDevice = objRecords.getJSONObject(j);
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.imei = objDevice.getString("imei");
					deviceInfo.name = objDevice.getString("name");
					deviceInfo.time = new Date(objDevice.getLong("time") * 1000);
					deviceInfo.icon = objDevice.getString("icon");

					if (objDevice.has("packet") && !objDevice.isNull("packet")) {
						JSONObject objPacket = objDevice.getJSONObject("packet");
						deviceInfo.packet = loadDevicePacket(objPacket);
					}

					if (objDevice.has("max_speed")
							&& !objDevice.getString("max_speed").equals(NONE)) {
						deviceInfo.max_speed = objDevice.getDouble("max_speed");
					}

					result.records.add(deviceInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
			result.status = STATUS_CODE_IO_ERROR;
		}

		return result;
		
	}


	/**
	 * Returns true only when the reply's status field equals "ok"; any JSON or IO failure leaves
	 * false, so a failed call and a refused logout look the same.
	 */
	public boolean logOut(String token) {
		boolean result = false;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		
		try {
			String json =  restExecute(LOGOUT_URL, params);
			JSONTokener tokener = new JSONTokener(json);
			JSONObject jsonObj = (JSONObject) tokener.nextValue();
			result  = (jsonObj.getString("status").equals(LOGOUT_STATUS_OK)) ;
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	

	
	/**
	 * Unlike logOut, this tests the status_code field and is true only for "200"; a missing field
	 * or any exception gives false.
	 */
	public boolean checkToken(String token) {
		boolean result = false;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		
		try {
			String json =  restExecute(BeldeLiaRest.CHECK_TOKEN, params);
			JSONTokener tokener = new JSONTokener(json);
			JSONObject jsonObj = (JSONObject) tokener.nextValue();
			result  = (jsonObj.getString("status_code").equals(STATUS_CODE_OK)) ;
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * A non-static inner holder whose list stays empty unless a location array is parsed.
	 */
	public class DeviceLocationResult {
		public List<DeviceInfo> locations  = new ArrayList<DeviceInfo>();
	}
	
	
	/**
	 * No status field is checked: the reply must carry a location array, and if it is missing a
	 * JSONException returns an empty list. Records are built as in deviceList, and those parsed
	 * before a failure are kept.
	 */
	public DeviceLocationResult deviceLocation(String token, String imei) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("imei", imei);
		
		DeviceLocationResult result = new DeviceLocationResult();
		
		try {
			String json = restExecute(DEVICE_LOCATION_URL, params);
			JSONTokener tokener = new JSONTokener(json);
			JSONObject jsonObj = (JSONObject) tokener.nextValue();
			
			JSONArray objRecords = jsonObj.getJSONArray("location");
			
			for (int j = 0; j < objRecords.length(); j++) {

				JSONObject objDevice = objRecords.getJSONObject(j);
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.imei = objDevice.getString("imei");
				deviceInfo.name = objDevice.getString("name");
				deviceInfo.time = new Date(objDevice.getLong("time") * 1000);
				deviceInfo.icon = objDevice.getString("icon");

				if (objDevice.has("max_speed")
						&& !objDevice.getString("max_speed").equals(NONE)) {
					deviceInfo.max_speed = objDevice.getDouble("max_speed");
				}

				if (objDevice.has("packet") && !objDevice.isNull("packet")) {
					JSONObject objPacket = objDevice.getJSONObject("packet");
					deviceInfo.packet = loadDevicePacket(objPacket);
				}
				
				result.locations.add(deviceInfo);
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

}
