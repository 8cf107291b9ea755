/*
 * Wraps the TapTargetView library so callers can spotlight a view with a title and description
 * through one singleton. The full showTutorial builds a TapTarget with fixed colours, text sizes
 * and typeface, then applies the caller's cancel, tint, transparency and radius choices. It shows
 * the target over the activity and forwards the library callbacks to an optional
 * TapTargetListener. The shown flag is separate state that callers set themselves; showing a
 * tutorial leaves it unchanged.
 */
package com.tellavio.fakechat.fakenger.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.tellavio.fakechat.fakenger.R;

public class TapTargetTutorial
{
	private static TapTargetTutorial instance;

	/**
	 * Each method receives the view the tutorial was anchored to, not the library's overlay view.
	 */
	public static interface TapTargetListener
	{
		public void onTargetClick(View v);
		public void onTargetLongClick(View v);
		public void onOuterCircleClick(View v);
		public void onTargetCancel(View v);
	}

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized TapTargetTutorial getInstance()
	{
		if(instance == null) instance = new TapTargetTutorial();

		return instance;
	}

	private boolean shown;


	private TapTargetTutorial()
	{
		
	}

	public void showOverlay(Context ctx, View v, String text, boolean auto, int alphaPercent)
	{
		
	}

	public void setOverlayEnabled(boolean b)
	{
		
	}

	public void setTargetEnabled(boolean b)
	{
		
	}


	public void showTutorial(final Activity ctx, final View v, String title, String text, boolean outsideTouchable, boolean drawBackground, boolean transparentBackground, final TapTargetTutorial.TapTargetListener listener)
	{
		// Same as the full overload, with the target radius fixed at 60.
		showTutorial(ctx, v, title, text, outsideTouchable, drawBackground, transparentBackground, 60, listener);
	}

	public void showTutorial(final Activity ctx, final View v, String title, String text, boolean outsideTouchable, boolean drawBackground, boolean transparentBackground, int targetRadius, final TapTargetTutorial.TapTargetListener listener)
	{
		try
		{
			// Anchors the highlight on v, with title as the heading and text as the description.
			com.getkeepsafe.taptargetview.TapTarget tutorialDetails = com.getkeepsafe.taptargetview.TapTarget.forView(v, title, text);

			tutorialDetails.outerCircleColor(R.color.primary_material_dark);
			tutorialDetails.outerCircleAlpha(0.96f);
			tutorialDetails.targetCircleColor(R.color.white);
			tutorialDetails.titleTextSize(20);
			tutorialDetails.titleTextColor(R.color.white);
			tutorialDetails.descriptionTextSize(10);
			tutorialDetails.descriptionTextColor(R.color.white);
			tutorialDetails.textColor(R.color.white);
			tutorialDetails.textTypeface(Typeface
			.
			SANS_SERIF); // Specify a typeface for the text
			tutorialDetails.dimColor(R.color.mdtp_red);
			tutorialDetails.drawShadow(true);
			// outsideTouchable decides whether the tutorial can be cancelled, which is the path
			// that reaches onTargetCancel below.
			tutorialDetails.cancelable(outsideTouchable);
			tutorialDetails.tintTarget(drawBackground);
			tutorialDetails.transparentTarget(transparentBackground);
			tutorialDetails.targetRadius(targetRadius);

			com.getkeepsafe.taptargetview.TapTargetView.showFor(ctx, tutorialDetails, new com.getkeepsafe.taptargetview.TapTargetView.Listener() { // We'll be using TapTargetView.Listener to handle the target's clicks
				@Override
				public void onOuterCircleClick(com.getkeepsafe.taptargetview.TapTargetView view) {
					super.onOuterCircleClick(view);
					
					// Only this callback calls view.dismiss(false) before notifying the listener.
					view.dismiss(false);

					// Passes the anchored view v rather than the TapTargetView.
					if(listener != null) listener.onOuterCircleClick(v);
				}

				@Override
				public void onTargetCancel(com.getkeepsafe.taptargetview.TapTargetView view) {
					super.onTargetCancel(view);

					if(listener != null) listener.onTargetCancel(v);
				}

				@Override
				public void onTargetClick(com.getkeepsafe.taptargetview.TapTargetView view) {
					super.onTargetClick(view);

					if(listener != null) listener.onTargetClick(v);
				}

				@Override
				public void onTargetLongClick(com.getkeepsafe.taptargetview.TapTargetView view) {
					super.onTargetLongClick(view);

					if(listener != null) listener.onTargetLongClick(v);
				}

			});
		}
		catch(Exception e)
		{
			// Any failure while building or showing is only printed, so the caller gets no
			// tutorial and no callback instead of a crash.
			e.printStackTrace();
		}
	}

	public boolean isShown()
	{
		// Returns only what setShown last stored, false until then.
		return shown;
	}

	public void setShown(boolean shown)
	{
		this.shown = shown;
	}
}
