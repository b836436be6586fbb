/*
 * Holds one alarm entry as an MMSI string and an integer of flags, starting as an empty string and
 * zero flags when built without arguments.
 */
package com.peldario.aisalarmconfiguration;

public class AisAlarmRecord 
{
	private String mmsi;
	private int flags;
	
	public AisAlarmRecord()
	{
		mmsi = "";
		flags = 0;
	}
	
	public AisAlarmRecord(String new_mmsi, int new_flags)
	{
		mmsi = new_mmsi;
		flags = new_flags;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public void setFlags(int new_flags)
	{
		flags = new_flags;
	}

	public String getMmsi()
	{
		return mmsi;
	}
	
	public void setMmsi(String new_mmsi)
	{
		mmsi = new_mmsi;
	}
}
