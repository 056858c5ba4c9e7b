/*
 * Turns a device record from the REST layer into what the UI shows for it, and packs a device's
 * details into a small XML string. getDeviceState first picks one status from the latest packet,
 * checking the GPS signal, then power, then speed against the device's limit. It then maps that
 * status to a label, a text color and an icon chosen by device type. getXmlEncoded writes one info
 * element whose child tags are named by the key constants, formatting time, speed and on/off flags
 * through the app's shared formatters and string resources.
 */
package com.beldelia.app.uitask;

import android.content.Context;
import android.util.Xml;

import com.beldelia.app.R;
import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.rest.BeldeLiaRest.DevicePacket;
import com.beldelia.app.w2t.Application;

import java.io.StringWriter;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class DeviceHelper
{
	/**
	 * Key strings; getXmlEncoded uses some of them as XML element names, so changing a value
	 * changes the tag names in its output.
	 */
	public static final String LOGO_KEY = "LOGO_KEY";
	public static final String DEVICE_NAME_KEY = "DEVICE_NAME_KEY";
	public static final String TIME_KEY = "TIME_KEY";
	public static final String STATE_KEY = "STATE_KEY";
	public static final String IGNITION_KEY = "IGNITION_KEY";
	public static final String AC_KEY = "AC_KEY";
	public static final String ADDRESS_KEY = "ADDRESS_KEY";
	public static final String STATE_COLOR_KEY = "STATE_COLOR_KEY";
	public static final String SPEED_KEY = "SPEED_KEY";
	public static final String LAT_KEY = "LAT_KEY";
	public static final String LNG_KEY = "LNG_KEY";
	public static final String ORIENTATION_KEY = "ORIENTATION_KEY";
	public static final String PS_KEY = "PS_KEY";
	public static final String SIGNAL_KEY = "SIGNAL_KEY";
	public static final String TEMPERATURE_KEY = "TEMPERATURE_KEY";
	public static final String ICON_KEY = "ICON_KEY";
	public static final String IMEI_KEY = "IMEI_KEY";
	
	/**
	 * Private status codes kept in DisplayDeviceInfo.status and matched by the switch in
	 * getDeviceState; each must stay distinct for the switch to take the right branch.
	 */
	private static final int IDLE = 0;
	private static final int STOPPED = 1;
	private static final int MOVING = 2;
	private static final int POWER_OFF = 3;
	private static final int OVER_SPEED = 4;
	private static final int NO_GPS = 5;
	
	/**
	 * Result holder filled by getDeviceState. It is an inner, non-static class, so an instance
	 * needs an enclosing DeviceHelper. status starts at IDLE and is overwritten by the checks,
	 * while textColor and icon stay 0 until a branch sets them.
	 */
	public class DisplayDeviceInfo
	{
		public String state;
		public int status = IDLE;
		public int textColor;
		public int icon;
	}
	
	
	/**
	 * The first failing check wins, so a device without a valid signal reports NO_GPS even if it
	 * is also powered off or moving. deviceInfo must be non-null, and when a packet exists its
	 * signal must be non-null because equals is called on it.
	 */
	public DisplayDeviceInfo getDeviceState(Context context, BeldeLiaRest.DeviceInfo deviceInfo)
	{
		DisplayDeviceInfo state = new DisplayDeviceInfo();
		// Writes the default type back into the passed record, so the later equals calls on icon
		// cannot hit null and callers also see the default.
		if (deviceInfo.icon == null) deviceInfo.icon = DevicePacket.DEVICE_DEFAULT;
		//------------------------------
		//Check NO_GPS
		//------------------------------
		if (deviceInfo.packet == null)
		{
			// With no packet at all the switch is skipped, so only icon and label are set;
			// textColor keeps 0 and status keeps IDLE.
			state.icon = R.drawable.ic_no_gps;
			state.state = context.getString(R.string.no_gps);
		}
		else
		{
			if (!deviceInfo.packet.signal.equals(DevicePacket.GPS_SIGNAL_A))
			{
				state.status = NO_GPS;
			}
			else
			{
				if (!deviceInfo.packet.ps)
				{
					state.status = POWER_OFF;
				}
				else
				{
					// Zero or negative speed means the device is standing; ig true then gives IDLE
					// and ig false gives STOPPED.
					if (deviceInfo.packet.speed <= 0.0)
					{
						if (deviceInfo.packet.ig) state.status = IDLE;
						else state.status= STOPPED;
					}
					else
					{
						// This second test matters only for a NaN speed, which fails both
						// comparisons and leaves status at its IDLE default.
						if (deviceInfo.packet.speed > 0.0)
						{
							state.status = MOVING;
							// A max_speed of 0 or below turns the limit off. With max_speed 60,
							// speed 75 gives OVER_SPEED while speed 60 stays MOVING, since the
							// test is strictly greater.
							if ((deviceInfo.max_speed > 0) && (deviceInfo.packet.speed > deviceInfo.max_speed)) state.status= OVER_SPEED;
						}
					}
				}
			}

			// Each status sets a label and color, then picks the icon from the device type; a type
			// not in the list falls back to the generic icon for that status.
			switch(state.status)
			{
			case IDLE:
				state.state = context.getString(R.string.idle);
				state.textColor = context.getResources().getColor(R.color.orange);
			
				if (deviceInfo.icon.equals(DevicePacket.DEVICE_BUS))
				{
					state.icon = R.drawable.ic_bus_idle;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_CAR))
				{
					state.icon = R.drawable.ic_car_idle;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_TRUCK))
				{
					state.icon = R.drawable.ic_truck_idle;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_2_WHEELER))
				{
					state.icon = R.drawable.ic_2_wheeler_idle;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_MOBILE))
				{
					state.icon = R.drawable.ic_mobile_idle;
				}
				else
				{
					state.icon = R.drawable.ic_idle;
				}
				break;
			case STOPPED:
				state.state = context.getString(R.string.stopped);
				state.textColor = context.getResources().getColor(R.color.red);
				
				if (deviceInfo.icon.equals(DevicePacket.DEVICE_BUS))
				{
					state.icon = R.drawable.ic_bus_stopped;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_CAR))
				{
					state.icon = R.drawable.ic_car_stopped;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_TRUCK))
				{
					state.icon = R.drawable.ic_truck_stopped;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_2_WHEELER))
				{
					state.icon = R.drawable.ic_2_wheeler_stopped;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_MOBILE))
				{
					state.icon = R.drawable.ic_mobile_stopped;
				}
				else
				{
					state.icon = R.drawable.ic_stopped;
				}
				break;
			case MOVING:
				state.state = context.getString(R.string.moving);
				state.textColor = context.getResources().getColor(R.color.green);
				
				if (deviceInfo.icon.equals(DevicePacket.DEVICE_BUS))
				{
					state.icon = R.drawable.ic_bus_moving;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_CAR))
				{
					state.icon = R.drawable.ic_car_moving;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_TRUCK))
				{
					state.icon = R.drawable.ic_truck_moving;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_2_WHEELER))
				{
					state.icon = R.drawable.ic_2_wheeler_moving;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_MOBILE))
				{
					state.icon = R.drawable.ic_mobile_moving;
				}
				else
				{
					state.icon = R.drawable.ic_moving;
				}
				break;
			case OVER_SPEED:
				state.state = context.getString(R.string.over_speed);
				state.textColor = context.getResources().getColor(R.color.blue);
				
				if (deviceInfo.icon.equals(DevicePacket.DEVICE_BUS))
				{
					state.icon = R.drawable.ic_bus_overspeed;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_CAR))
				{
					state.icon = R.drawable.ic_car_overspeed;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_TRUCK))
				{
					state.icon = R.drawable.ic_truck_overspeed;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_2_WHEELER))
				{
					state.icon = R.drawable.ic_2_wheeler_overspeed;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_MOBILE))
				{
					state.icon = R.drawable.ic_mobile_over_speed;
				}
				else
				{
					state.icon = R.drawable.ic_over_speed;
				}
				break;
			case POWER_OFF:
				state.state = context.getString(R.string.off);
				state.textColor = context.getResources().getColor(R.color.gray);
				
				if (deviceInfo.icon.equals(DevicePacket.DEVICE_BUS))
				{
					state.icon = R.drawable.ic_bus_no_ps;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_CAR))
				{
					state.icon = R.drawable.ic_car_no_ps;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_TRUCK))
				{
					state.icon = R.drawable.ic_no_ps_truck;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_2_WHEELER))
				{
					state.icon = R.drawable.ic_2_whleer_no_ps;
				}
				else if (deviceInfo.icon.equals(DevicePacket.DEVICE_MOBILE))
				{
					state.icon = R.drawable.ic_mobile_no_ps;
				}
				else
				{
					state.icon = R.drawable.ic_no_ps;
				}
				break;
			// NO_GPS uses one icon whatever the device type.
			case NO_GPS:
				state.state = context.getString(R.string.no_gps);
				state.textColor = context.getResources().getColor(R.color.red);
				state.icon = R.drawable.ic_no_gps;
				break;
			}//end switch
		}//end else
		
		return state;
	}
	
	/**
	 * Any exception thrown inside, including a NullPointerException from a null time, is rethrown
	 * wrapped in a RuntimeException, so callers see no checked exception.
	 */
	public String getXmlEncoded(Context context, 
			int icon, String deviceName, Date time, 
			String state, boolean ignition, 
			double speed, boolean ac, String address)
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try
		{
			serializer.setOutput(writer);
			
			// Declares UTF-8 and standalone in the header; the indent feature set right after
			// makes the output line-broken and indented.
			serializer.startDocument("UTF-8", true);
	        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	       	serializer.startTag("", "info");
	        
	        serializer.startTag("", DeviceHelper.LOGO_KEY);
	        serializer.text(String.valueOf(icon));
	        serializer.endTag("", DeviceHelper.LOGO_KEY);
	        
	        serializer.startTag("", DeviceHelper.DEVICE_NAME_KEY);
	        serializer.text(deviceName);
	        serializer.endTag("", DeviceHelper.DEVICE_NAME_KEY);
	        
	        serializer.startTag("", DeviceHelper.TIME_KEY);
	        // Times at or below Application.MIN_DATE_INTERVAL_IN_PYTHON are written as a dash
	        // instead of a formatted date.
	        if (time.getTime() > Application.MIN_DATE_INTERVAL_IN_PYTHON)
	        {
	        	serializer.text(Application.datetimeFormat.format(time));
	        }
	        else
	        {
	        	serializer.text("-");
	        }
	        serializer.endTag("", DeviceHelper.TIME_KEY);
	        
	        serializer.startTag("", DeviceHelper.STATE_KEY);
	        serializer.text(state);
	        serializer.endTag("", DeviceHelper.STATE_KEY);
	       
	        serializer.startTag("", DeviceHelper.IGNITION_KEY);
	        // Booleans become the localized on/off strings rather than true/false.
	        serializer.text(ignition ? context.getString(R.string.on) : context.getString(R.string.off));
	        serializer.endTag("", DeviceHelper.IGNITION_KEY);
	        
	        serializer.startTag("", DeviceHelper.SPEED_KEY);
	        // speed is formatted by the shared decimal formatter, and the result is then placed
	        // into the speed_in_km_h resource pattern.
	        serializer.text(String.format(context.getString(R.string.speed_in_km_h), Application.decimalFormat.format(speed)));
	        serializer.endTag("", DeviceHelper.SPEED_KEY);
	        
	        String acString = ac ? context.getString(R.string.on) : context.getString(R.string.off);
	        serializer.startTag("", DeviceHelper.AC_KEY);
	        serializer.text(acString);
	        serializer.endTag("", DeviceHelper.AC_KEY);
	        
	        serializer.startTag("", DeviceHelper.ADDRESS_KEY);
	        serializer.text(address);
	        serializer.endTag("", DeviceHelper.ADDRESS_KEY);
	        
	        serializer.endTag("", "info");
	        serializer.endDocument();
	       
	        return writer.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
