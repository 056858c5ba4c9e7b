/*
 * Loads the device list for the main screen, filters it by a name substring, sorts it by the
 * column saved in preferences and shows it in the ListView. onPreExecute and onPostExecute publish
 * START and DONE markers, so both UI steps run in onProgressUpdate. START saves the scroll
 * position and may show a loading text; DONE installs the adapter from the result that
 * doInBackground left in the static deviceListResult. When the server reports more than one page,
 * LoadDeviceListPageAnsyncTask fetches the rest and calls appendRecords, and the static process
 * value lets those page tasks see whether a newer load has begun.
 */
package com.beldelia.app.uitask;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldelia.app.R;
import com.beldelia.app.adapter.DeviceListAdapter;
import com.beldelia.app.rest.Session;
import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.w2t.Application;
import com.beldelia.app.w2t.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceListAnsyncTask extends AsyncTask<Void, String, Void>
{
	//rest
	private static BeldeLiaRest.DeviceListResult deviceListResult;
	
	/**
	 * Parallel arrays indexed by lastSortColumn: display labels, and the field name sent to the
	 * server. Index 1, time, is the default.
	 */
	public String[] sortColumns;
	public String[] sortColumnFields;
	public int lastSortColumn = 1;
	public static final String DEVICE_LIST_SORT_COL = "DEVICE_LIST_SORT_COL";
	//For limit  filter
	private String filterString = "";
	
	//ui refs
	private Context context;
	private ListView lvDevices;
	private TextView tvNoData;
	
	public static final String PROCESS_START = "start";
	public static final String PROCESS_PAGING = "paging";
	public static final String PROCESS_DONE = "done";
	
	/**
	 * Static progress marker shared with the page tasks: START while a load begins, PAGING while
	 * extra pages arrive, DONE otherwise.
	 */
	private static String process = "";
	
	public static String getCurrentProcess()
	{
		return process;
	}
	
	private void sort(BeldeLiaRest.DeviceListResult result)
	{
		if (result.records != null)
		{
			// Time (1) and speed (3) sort descending, while name and icon sort ascending. By speed,
			// devices without a packet come after those with one.
			Collections.sort(result.records, new Comparator<BeldeLiaRest.DeviceInfo>()
			{
	        	
				@Override
				public int compare(BeldeLiaRest.DeviceInfo item1, BeldeLiaRest.DeviceInfo item2)
				{
					int result = 0;
					// A lastSortColumn outside 0 to 3 yields 0 for every pair, so the list keeps
					// its incoming order because Collections.sort is stable.
					switch(lastSortColumn)
					{
					case 0:
						result = item1.name.compareTo(item2.name);
						break;
					case 1:
						result = item2.time.compareTo(item1.time);
						break;
					case 2:
						result = item1.icon.compareTo(item2.icon);
						break;
					case 3:
						if ((item1.packet != null) && (item2.packet != null))
						{
							result = Double.compare(item2.packet.speed, item1.packet.speed);
						}
						else
						{
							// When both packets are null, Boolean.compare returns 0, so those
							// devices keep their relative order.
							result = Boolean.compare(item1.packet == null, item2.packet == null);
						}
						break;
					}
					return result;
				}
			});
		}
	}
	
	/**
	 * Static scroll bookmark captured at each START; -1 means none has been saved, and
	 * tryToJumpToBookmark then does nothing.
	 */
	public static int lastFirstVisibleIndex = -1;
	
	public DeviceListAnsyncTask(Context context, String filterString)
	{
		this.context = context;
		
		tvNoData = (TextView)((MainActivity)context).findViewById(R.id.tvNoData);
		lvDevices = (ListView)((MainActivity)context).findViewById(R.id.lvDevices);
		this.filterString = filterString;
		
		lastSortColumn = PreferenceManager.getDefaultSharedPreferences(context).getInt(DEVICE_LIST_SORT_COL, 1);
		//options:
		//- name
		//- time
		//- type (device icon)
		//- speed
		sortColumns = new String[]{context.getString(R.string.name),
								   context.getString(R.string.time),
								   context.getString(R.string.device),
								   context.getString(R.string.speed)
						};
		sortColumnFields = new String[]{"name", "time", "icon", "speed"};
	}
	
	/**
	 * Merges one extra page into the list already shown, and does nothing until the DONE branch
	 * has set an adapter. Only the new page is filtered here; the combined list is then re-sorted
	 * and the adapter rebuilt. Change notifications are paused, so clear and add raise a single
	 * refresh at the end.
	 */
	public void appendRecords(BeldeLiaRest.DeviceListResult result)
	{
		if ((lvDevices.getAdapter() != null) && (result.records != null))
		{
			filter(result);
			
			if (result.records.size() > 0)
			{
				DeviceListAdapter adapter = (DeviceListAdapter)lvDevices.getAdapter();
				adapter.setNotifyOnChange(false);
				
				List<BeldeLiaRest.DeviceInfo> temp = new ArrayList<BeldeLiaRest.DeviceInfo>();
				for (int i = 0; i < adapter.getCount(); i++)
				{
					temp.add(adapter.getItem(i));
				}
				
				for (BeldeLiaRest.DeviceInfo di : result.records)
				{
					temp.add(di);
				}
				
				result.records = temp;
				
				sort(result);
				
				adapter.clear();
				for (BeldeLiaRest.DeviceInfo di : result.records)
				{
					adapter.add(di);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onPreExecute() 
	{
		process = PROCESS_START;
		publishProgress(PROCESS_START);
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		publishProgress(PROCESS_DONE);
	}
	
	private void filter(BeldeLiaRest.DeviceListResult result)
	{
		if ((filterString != null) && (filterString.trim().length() > 0))
		{
			// Normalizes the field itself, so later calls, including the per-page ones, see the
			// trimmed lowercase text; matching is a case-insensitive substring test on name.
			filterString = filterString.trim().toLowerCase();
			
			if ((result.records != null) && (result.records.size() > 0))
			{
				List<BeldeLiaRest.DeviceInfo> filter = new ArrayList<BeldeLiaRest.DeviceInfo>();
				for (BeldeLiaRest.DeviceInfo di : result.records)
				{
					if (di.name.toLowerCase().contains(filterString))
					{
						filter.add(di);
					}
				}
				result.records = filter;
			}
		}
	}
	
	/**
	 * Restores the scroll position saved at START, clamped to the last row: a bookmark of 40 with
	 * 25 rows selects row 24.
	 */
	public void tryToJumpToBookmark()
	{
			if (lastFirstVisibleIndex >= 0)
			{
				if (lastFirstVisibleIndex < lvDevices.getAdapter().getCount())
				{
					lvDevices.setSelection(lastFirstVisibleIndex);
				}
				else
				{
					lvDevices.setSelection(lvDevices.getAdapter().getCount() - 1);
				}
			}
	}
	
	@Override
	protected void onProgressUpdate(String... values) 
	{
		if (values[0].equals(PROCESS_START))
		{
			process = PROCESS_START;
			// Captured before the DONE branch replaces the adapter, so a refresh can return to
			// where the user was.
			lastFirstVisibleIndex = lvDevices.getFirstVisiblePosition();
			// The loading text shows only when the list is empty, so a refresh does not cover rows
			// already on screen.
			if ((lvDevices.getAdapter() == null) || (lvDevices.getAdapter().getCount() <= 0))
			{
				tvNoData.setText(context.getString(R.string.loading));
				tvNoData.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			process = PROCESS_DONE;
			if (deviceListResult.status.equals(BeldeLiaRest.DEVICE_LIST_STATUS_OK))
			{
				tvNoData.setText(context.getString(R.string.no_data));
				tvNoData.setTextColor(context.getResources().getColor(R.color.saigontechcom_color));
				// Visibility is decided from the record count as returned, before the local filter
				// below runs.
				tvNoData.setVisibility(deviceListResult.records.size() > 0 ? View.GONE : View.VISIBLE);
				
				//Filter
				filter(deviceListResult);
				
				//Sort
				//default sort is time column
				sort(deviceListResult);
				
				lvDevices.setAdapter(new DeviceListAdapter(context, R.layout.device_list_item, deviceListResult.records));
				// This result is page 0, so paging starts at index 1; process becomes PAGING first
				// so that the page task's check passes.
				if (deviceListResult.page_count > 1)
				{
					process = PROCESS_PAGING;
					new LoadDeviceListPageAnsyncTask(context, this, 1, deviceListResult.page_count, deviceListResult.report_id_requested).execute();
				}
				else
				{
					//Set callback to do again after delay.
					tryToJumpToBookmark();
					((MainActivity)context).postUpdateRequest(Application.DEVICE_LIST_REFRESH_DELAY);
				}
			}
			else
			{
				// On a server error the status is shown in red. If reconnecting fails the activity
				// is finished, and a refresh is posted either way.
				tvNoData.setText(String.format(context.getString(R.string.server_error_with_status), deviceListResult.status));
				tvNoData.setTextColor(context.getResources().getColor(R.color.red));
				if (!Session.tryToReconnectWithPreviousAccount(context))
				{
					((MainActivity)context).finish();
				}
				((MainActivity)context).postUpdateRequest(Application.DEVICE_LIST_REFRESH_DELAY);	
			}
		}//end if
	}
	
	//------------------------
	//background execution
	@Override
	protected Void doInBackground(Void... params) 
	{
		deviceListResult = new BeldeLiaRest().deviceList(Session.getToken(), filterString, sortColumnFields[lastSortColumn]);
		return null;
	}
}
