/*
 * Polls the latest location for one device and pushes it to the map screen. doInBackground makes
 * the REST call off the UI thread and publishes the result. On the UI thread, onProgressUpdate
 * hands each DeviceInfo that has a packet to updateMapInfo, then schedules the next run with
 * MAP_REFRESH_DELAY, so polling continues even when nothing came back. The context must be a
 * MapActivity.
 */
package com.beldelia.app.uitask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.beldelia.app.rest.Session;
import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.w2t.Application;
import com.beldelia.app.w2t.MapActivity;

public class DeviceLocationUpdateAnsyncTask extends AsyncTask<Void, BeldeLiaRest.DeviceLocationResult, Void>
{
	private Context context;
	private String mImei;
	private Marker mDeviceMarker;
	private GoogleMap mMap;
	private Polyline mPolyline; 
	
	public DeviceLocationUpdateAnsyncTask(Context context,
										  String imei, 
			               				  GoogleMap map, 
			               				  Marker marker,
			               				  Polyline polyline)
	{
		mImei = imei;
		mMap =map;
		mDeviceMarker = marker;
		mPolyline = polyline;
		this.context = context;
	}
	
	@Override
	protected void onProgressUpdate(BeldeLiaRest.DeviceLocationResult... values)
	{
		//update device info to map
		BeldeLiaRest.DeviceLocationResult result = values[0];
		
		if (result.locations.size() > 0)
		{
			for (BeldeLiaRest.DeviceInfo deviceInfo : result.locations)
			{
				// Records without a packet are skipped, so the map receives only entries that
				// carry packet data.
				if (deviceInfo.packet != null)
				{
					((MapActivity)context).updateMapInfo(deviceInfo);
				}
			}
		}
		
		((MapActivity)context).postUpdateRequest(Application.MAP_REFRESH_DELAY);
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		BeldeLiaRest.DeviceLocationResult deviceLocationResult = new BeldeLiaRest().deviceLocation(Session.getToken(), mImei);
		//send value to view				
		publishProgress(deviceLocationResult);		
		return null;
	}

}
