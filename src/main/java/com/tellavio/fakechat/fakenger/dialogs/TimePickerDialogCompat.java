/*
 * Time picker dialog that may swap in a themed context before construction, and prints rather than
 * throws any exception from show or dismiss. The context helper is static because it runs inside
 * the super call.
 */
package com.tellavio.fakechat.fakenger.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;

public class TimePickerDialogCompat extends TimePickerDialog
{

    public TimePickerDialogCompat(Context context, OnTimeSetListener listener, 
    		int hourOfDay, int minute, boolean is24HourView)
    {
        super(themedContext(context), listener, hourOfDay, minute, is24HourView);
    }

    // Samsung devices on API 21-22 get the dialog wrapped in a Holo light theme
    private static android.content.Context themedContext(android.content.Context context)
    {
    	try
    	{
	        // If the check or the wrapping throws, the error is printed and the caller's own
	        // context is used.
	        if (isSamsungLegacy())
	            return new androidx.appcompat.view.ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return context;
    }

    @Override
    public void dismiss()
    {
    	try
    	{
            // Exceptions from dismissing are printed and dropped, so callers never see them; show
            // below does the same.
            super.dismiss();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void show()
    {
    	try
    	{
            super.show();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    private static boolean isSamsungLegacy()
    {
        // True only when the manufacturer is samsung, in any letter case, on API 21 or 22.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
