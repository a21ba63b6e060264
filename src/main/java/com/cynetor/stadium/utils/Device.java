/*
 * Tracks device state for the app. A singleton Device, created by initInstance, registers
 * receivers for Bluetooth state and location provider broadcasts and forwards each one to its
 * listeners on the UI thread by Listener method name. The Location helpers,
 * Bluetooth.openBluetoothSettings and hasPermanentMenuKey all use the shared m_Context, so they
 * depend on initInstance having run. SystemSettings reads and changes brightness through
 * MainActivity.getInstance instead. clearInstance unregisters both receivers and drops the
 * singleton.
 */
package com.cynetor.stadium.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.DataActivity;

public class Device extends DataActivity 
{
	/**
	 * The singleton set by initInstance; it is null before that call and after clearInstance.
	 */
	protected static Device g_Instance = null;
	/**
	 * Static so the nested helper classes can reach it. Each new Device overwrites it, and
	 * clearInstance leaves it set.
	 */
	protected static Context m_Context = null;
	/**
	 * The context the receivers were registered on, kept per instance so unregistering uses that
	 * same context even after m_Context has been replaced.
	 */
	private Context m_ReceiverContext = null;
	private BluetoothReceiver m_BluetoothReceiver = null;
	private ProviderChangedReceiver m_ProviderChangedReceiver = null;

	// Methods...
	public static void initInstance(Context context)
	{
		// Each call builds a new Device, which registers two receivers. MainActivity releases the
		// previous instance's receivers through clearInstance when it is destroyed or restarts.
		g_Instance = new Device(context);
	}
	
	public static void clearInstance()
	{
		if (g_Instance != null)
		{
			g_Instance.unregisterReceivers();
		}
		g_Instance = null;
	}
	
	private void unregisterReceivers()
	{
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. clearInstance nulls g_Instance, so a second clearInstance call does not
		// reach this method.
		m_ReceiverContext.unregisterReceiver(m_BluetoothReceiver);
		m_ReceiverContext.unregisterReceiver(m_ProviderChangedReceiver);
	}
	
	public static Device getInstance()
	{
		return(g_Instance);
	}
	
	@Override
	protected Class<Listener> getListenerClass() {
		return Listener.class;
	}

	// Probing Methods...
	@SuppressLint("NewApi")
	public static int hasPermanentMenuKey()
	{
		// SDK 10 and below answer True outright, and SDK 14 and up ask ViewConfiguration. SDK 11
		// to 13, or a null context, stay Unknown.
		int permanentMenuKeyRet = Result.Unknown;
		
		if (Build.VERSION.SDK_INT <= 10)
		{
			permanentMenuKeyRet = Result.True;
		}
		else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT && m_Context != null)
		{
			ViewConfiguration config = ViewConfiguration.get(m_Context);
			permanentMenuKeyRet = (config.hasPermanentMenuKey()) ? Result.True : Result.False;
		}

		return(permanentMenuKeyRet);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Constructor...
	public Device(Context context)
	{
		super(context);
		
		m_Context = context;
		
		m_ReceiverContext = context;
		m_BluetoothReceiver = new BluetoothReceiver();
		m_ProviderChangedReceiver = new ProviderChangedReceiver();
		m_Context.registerReceiver(m_BluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));        
		m_Context.registerReceiver(m_ProviderChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	}

	///////////////////////////////////////////////////////////////////////////////////
	public static class Result
	{
		/**
		 * Three-state int codes returned by probes such as hasPermanentMenuKey.
		 */
		public static int False = 0;
		public static int True = 1;
		public static int Unknown = -1;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	public static class Bluetooth
	{
	    public static boolean isBluetoothOn()
	    {
	        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        // A device with no Bluetooth adapter reports off rather than failing.
	        return((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled()));
	    }			

	    public static void openBluetoothSettings()
	    {
	    	try
		    {
			   Intent intentBluetooth = new Intent();
			   intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			   // FLAG_ACTIVITY_NEW_TASK lets startActivity run from m_Context even when it is not
			   // an Activity. Failures such as a missing settings screen or a null m_Context are
			   // printed and swallowed.
			   intentBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   m_Context.startActivity(intentBluetooth);
		    } 
		    catch (Exception e) 
		    {
		          e.printStackTrace();
		    }
	    }
	}

	///////////////////////////////////////////////////////////////////////////////////
	public static class Location
	{
		public static boolean isLocationServicesOn()
		{
			boolean enabled = false;
			
			try
			{
				LocationManager lm = (LocationManager)m_Context.getSystemService(Context.LOCATION_SERVICE);
				// Only the GPS provider counts, and any failure, a null m_Context included, falls
				// through to false.
				enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
				// TODO: are we interested in non gps?...
			}
			catch(Exception ex)
			{
			}

			return(enabled);
		}			

		public static void openLocationSettings()
		{
			try
			{
				Intent intentLocation = new Intent();
				intentLocation.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intentLocation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_Context.startActivity(intentLocation);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}	
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	public static class Listener extends DataActivity.Listener
	{
		public void onBluetoothStatusChanged()
		{
		}
		
		public void onLocationOnOffStatusChanged()
		{
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	public class BluetoothReceiver extends BroadcastReceiver
	{
	    /**
	     * An inner class, not a static one, so it can notify the listeners of the Device that
	     * registered it.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// If it's a bluetooth status changed...
	    	if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
	    	{
	    		// The notification carries no state; the current value comes from
	    		// Bluetooth.isBluetoothOn.
	    		notifyListenersOnUiThread("onBluetoothStatusChanged");
	    	}
	    }
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	public static class SystemSettings
	{
		public static int getSystemBrightness()
		{
			// -1 is returned when the brightness setting is missing.
			int brightness = -1;
			
			try
			{
				brightness = Settings.System.getInt(MainActivity.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			}
			catch (Settings.SettingNotFoundException e)
			{
				
			}

			return (brightness);
		}
		
		public static void setWindowBrightness(int brightness)
		{
			Window window = MainActivity.getInstance().getWindow();
			WindowManager.LayoutParams layoutpars = window.getAttributes();
			// Converts the 0-255 system scale to the window's 0..1 fraction, so 128 gives about
			// 0.502. The -1 from a failed read gives about -0.004, and the window treats any
			// negative value as using the user's preferred brightness.
			layoutpars.screenBrightness = brightness/255f;
			window.setAttributes(layoutpars);
		}
		
		public static boolean isAutomaticBrightness()
		{
			// Defaults to automatic when the mode setting cannot be read.
			boolean isAutomatic = true;
			
			try
			{
				int mode = Settings.System.getInt(MainActivity.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
				isAutomatic = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			} 
			catch (Settings.SettingNotFoundException e)
			{
				
			}

			return (isAutomatic);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	public class ProviderChangedReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// If it's a location status changed...
	    	if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION))
	    	{
	    		// Same pattern as BluetoothReceiver, raised when a location provider is switched
	    		// on or off.
	    		notifyListenersOnUiThread("onLocationOnOffStatusChanged");
	    	}
	    }
	}
}
