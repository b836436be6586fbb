/*
 * Talks to a device over a USB serial port by writing one ASCII command ending in CR LF, then
 * doing a single timed read into a shared 1024-byte buffer. Replies are parsed by turning the
 * whole buffer into a string and taking text or hex fields at fixed offsets, after checking that
 * the read returned enough bytes. Each IOException is swallowed, and a failed or short exchange
 * returns a default: null, an empty record, the default volume or false.
 */
package com.peldario.aisalarmconfiguration;

import com.peldario.aisalarmconfiguration.util.driver.UsbSerialPort;

import java.io.IOException;

public class AisInterface 
{
	private final UsbSerialPort serialPort;
	/**
	 * Reused by every exchange and never cleared, so bytes past the end of a short reply are left
	 * over from earlier reads.
	 */
	byte dataBuffer [] = new byte [1024];
	
	public AisInterface(UsbSerialPort serialPortIn)
	{
		serialPort = serialPortIn;
	}
	
	public String getSerialNumber()
	{
		String result = null;
		try 
		{
			// A reply of at least 32 bytes yields the eight characters at offsets 12 to 19;
			// otherwise null is returned.
			serialPort.write("&00:\r\n".getBytes(), 1000);
			int numBytesRead = serialPort.read(dataBuffer, 100);
			if (numBytesRead >= 32)
			{
				result = new String(dataBuffer);
				result = result.substring(12, 20);
			}
		} 
		catch (IOException e) 
		{
		}		
		return result;
	}
	
	private void flushBuffer()
	{
		try 
		{			
			serialPort.read(dataBuffer, 100);
		} 
		catch (IOException e) 
		{
		}		
	}
	
	public AisAlarmRecord readEntry(int index)
	{
		AisAlarmRecord result = new AisAlarmRecord();
		String outMessage = "&80:";
		// The index becomes two uppercase hex digits, e.g. 26 gives 1 and A, so the command sent
		// is &80:1A.
		outMessage += Integer.toHexString(index / 16).toUpperCase();
		outMessage += Integer.toHexString(index % 16).toUpperCase();
		outMessage += "\r\n";
		try 
		{
			serialPort.write(outMessage.getBytes(), 200);
			int numBytesRead = serialPort.read(dataBuffer, 200);
			if (numBytesRead >= 19)
			{
				String reply = new String(dataBuffer);
				// The MMSI is the nine characters at offsets 6 to 14, and the flags are the two
				// hex digits at 15 and 16.
				result.setMmsi(reply.substring(6, 15));
				result.setFlags(Integer.parseInt(reply.substring(15, 17), 16));
			}
		} 
		catch (IOException e) 
		{
		}
		return result;
	}
	
	public int readVolume()
	{
		int result = MainActivity.DEFAULT_VOLUME;
		try 
		{
			serialPort.write("&01:0019\r\n".getBytes(), 200);
			int numBytesRead = serialPort.read(dataBuffer, 200);
			if (numBytesRead >= 15)
			{
				String reply = new String(dataBuffer);
				// Volume, four hex digits at 8-11, is used only when the hex status at 12-13 is
				// zero; otherwise the default stays.
				if (Integer.parseInt(reply.substring(12, 14), 16) == 0)
				{
					result = Integer.parseInt(reply.substring(8,12), 16);
				}
			}
		} 
		catch (IOException e) 
		{
		}
		return result;
	}
	
	public boolean writeEntry(AisAlarmRecord record, int index)
	{
		// Starts false, so a timeout, short reply or IOException reports failure.
		boolean result = false;
		String outMessage = "&81:";
		outMessage += Integer.toHexString(index / 16).toUpperCase();
		outMessage += Integer.toHexString(index % 16).toUpperCase();

		outMessage += record.getMmsi();

		outMessage += Integer.toHexString(record.getFlags() / 16).toUpperCase();
		outMessage += Integer.toHexString(record.getFlags() % 16).toUpperCase();
		outMessage += "\r\n";
		try 
		{
			serialPort.write(outMessage.getBytes(), 200);
			int numBytesRead = serialPort.read(dataBuffer, 200);
			if (numBytesRead >= 20)
			{
				String reply = new String(dataBuffer);
				// The two hex digits at offsets 17 and 18 hold a status, and only zero counts as
				// success.
				if (Integer.parseInt(reply.substring(17, 19), 16) == 0)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		} 
		catch (IOException e) 
		{
		}
		return result;
	}

	public boolean writeVolume(int volume)
	{
		boolean result = false;
		String outMessage = "&02:001900";
		// The volume is sent as two hex digits after the fixed prefix, e.g. 10 becomes 0A.
		outMessage += Integer.toHexString(volume / 16).toUpperCase();
		outMessage += Integer.toHexString(volume % 16).toUpperCase();
		outMessage += "\r\n";
		try 
		{
			serialPort.write(outMessage.getBytes(), 200);
			int numBytesRead = serialPort.read(dataBuffer, 200);
			if (numBytesRead >= 15)
			{
				String reply = new String(dataBuffer);
				if (Integer.parseInt(reply.substring(12, 14), 16) == 0)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		} 
		catch (IOException e) 
		{
		}
		return result;
	}
}
