package com.tellavio.fakechat.fakenger.adlimit;

import android.content.Context;

public class AdFrequencyLimiter
{
	private static AdFrequencyLimiter instance;
	
	public static AdFrequencyLimiter getInstance()
	{
		if(instance == null) instance = new AdFrequencyLimiter();
		
		return instance;
	}
	
	private int counter;
	
	private AdFrequencyLimiter()
	{
		// Starting at 5 makes the first tick wrap to 0, then 1, 2, 3, 4, 0 again.
		counter = 5;
	}
	
	// Cycles the counter back to 0 once it reaches 5; reports true on each wrap to 0, one tick in 5
	public boolean tick(Context ctx)
	{
		try
		{
			counter++;
			
			if(counter >= 5)
			{
				counter = 0;
			}
		}
		catch(Exception e)
		{
			
		}
		
		return counter == 0;
	}
}
