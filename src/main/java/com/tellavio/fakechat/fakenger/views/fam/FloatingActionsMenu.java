package com.tellavio.fakechat.fakenger.views.fam;

import android.content.Context;
import android.util.AttributeSet;

/**
 * com.getbase's FloatingActionsMenu that remembers which of its buttons was clicked while it was
 * expanded (clickedButtonId, set by the screen before it collapses the menu) and reports that id
 * to the FloatingMenuListener once the menu has collapsed. Written in Java so that callers may
 * both assign clickedButtonId and call setClickedButtonId.
 */
public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {

    public interface FloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    private int clickedButtonId;
    private FloatingActionsMenuUpdateListener updateListener;
    private FloatingMenuListener floatingMenuListener;

    public FloatingActionsMenu(Context context) {
        super(context);
        listenToMenu();
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenToMenu();
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listenToMenu();
    }

    private void listenToMenu() {
        super.setOnFloatingActionsMenuUpdateListener(new OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                if (updateListener != null) updateListener.onMenuExpanded();
            }

            @Override
            public void onMenuCollapsed() {
                if (updateListener != null) updateListener.onMenuCollapsed();
                int buttonId = clickedButtonId;
                clickedButtonId = 0;
                if (buttonId != 0 && floatingMenuListener != null) floatingMenuListener.onMenuButtonClicked(buttonId);
            }
        });
    }

    public int getClickedButtonId() {
        return clickedButtonId;
    }

    public void setClickedButtonId(int clickedButtonId) {
        this.clickedButtonId = clickedButtonId;
    }

    public void setOnFloatingActionsMenuUpdateListener(FloatingActionsMenuUpdateListener listener) {
        updateListener = listener;
    }

    public void setFloatingMenuListener(FloatingMenuListener listener) {
        floatingMenuListener = listener;
    }
}
