/*
 * A DialogFragment that builds a title-less dialog whose transparent window and empty
 * RelativeLayout span the whole screen, keeps itself across activity recreation, and prints rather
 * than rethrows any exception from show or dismiss.
 */
package com.tellavio.apprate;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class AppRateDialog extends DialogFragment {

    protected int styleRes;
    /**
     * Read only while the dialog is built, so changing it after onCreateDialog does not affect an
     * already created window.
     */
    protected boolean fullScreen = true;

    @Override
    public void show(FragmentManager manager, String tag) {
        // A failed show is only printed, so the caller gets no sign that nothing appeared.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this object, with its field values, when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout container = new RelativeLayout(getActivity());
        container.setLayoutParams(params);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        // getWindow may return null, and then the window styling is skipped.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window itself is sized here, not just the container.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (fullScreen) {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        return dialog;
    }

    @Override
    public void dismiss() {
        // As in show, failures are printed, not rethrown.
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
