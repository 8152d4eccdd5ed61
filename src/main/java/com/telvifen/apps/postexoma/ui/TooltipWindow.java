/*
 * Popup tooltip that inflates a layout once and shows it beside an anchor view, centred
 * horizontally on the anchor with its top at the anchor's vertical middle. Each showing queues a
 * dismissal message on a Handler for 4000 milliseconds later, and when that message arrives the
 * Handler closes the popup if it is still showing.
 */
package com.telvifen.apps.postexoma.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class TooltipWindow {

    private Context ctx;
    private PopupWindow tipWindow;
    private View contentView;
    private static final int MSG_DISMISS_TOOLTIP = 100;
    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that built this object.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DISMISS_TOOLTIP && tipWindow != null && tipWindow.isShowing()) {
                tipWindow.dismiss();
            }
        }
    };
    private LayoutInflater inflater;

    public TooltipWindow(Context ctx, int layoutId) {
        this.ctx = ctx;
        this.tipWindow = new PopupWindow(ctx);
        this.inflater = (LayoutInflater)
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated once without a parent, so the same view is reused for every showing.
        this.contentView = inflater.inflate(layoutId, null);
    }


    public void showToolTip(View anchorView) {
        tipWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        tipWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        tipWindow.setOutsideTouchable(true);
        tipWindow.setTouchable(true);
        tipWindow.setFocusable(true);
        tipWindow.setBackgroundDrawable(new BitmapDrawable());

        tipWindow.setContentView(contentView);
        int[] pos = new int[2];
        anchorView.getLocationOnScreen(pos);
        // Anchor bounds in screen coordinates, which matches the screen position that
        // showAtLocation takes with no gravity.
        Rect location = new Rect(pos[0], pos[1], pos[0] + anchorView.getWidth(), pos[1] + anchorView.getHeight());
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int contentHeight = contentView.getMeasuredHeight();
        int contentWidth = contentView.getMeasuredWidth();
        // For an anchor at (100, 300) sized 200 by 80 with content 120 wide, x = 200 - 60 = 140
        // and y = 380 - 40 = 340.
        int x = location.centerX() - (contentWidth / 2);
        int y = location.bottom - location.height() / 2;
        tipWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);

        // Each showing replaces any dismissal still queued from an earlier one. The dismissal
        // fires only if the window is showing at that time.
        handler.removeMessages(MSG_DISMISS_TOOLTIP);
        handler.sendEmptyMessageDelayed(MSG_DISMISS_TOOLTIP, 4000);
    }

    public boolean isTooltipShown() {
        return tipWindow != null && tipWindow.isShowing();
    }

    public void dismissTooltip() {
        if (tipWindow != null && tipWindow.isShowing())
            tipWindow.dismiss();
    }

    public void setClickListener(int id, View.OnClickListener l) {
        View button = contentView.findViewById(id);
        // The id must exist in the inflated layout, since the view found is used without a check.
        button.setOnClickListener(l);
    }

    public View findViewById(int resId) {
        return contentView.findViewById(resId);
    }
}
