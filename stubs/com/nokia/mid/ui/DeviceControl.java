package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves. The backlight is the phone's
 * own hardware; here the last request is only kept.
 */
public class DeviceControl
{
	private static int lightLevel;

	private DeviceControl()
	{
	}

	public static void setLights(int num, int level)
	{
		lightLevel = level;
	}
}
