/*
 * Shows a countdown to a target time in a value text line placed under a title line, with both
 * centred inside a background layer. setTime stores the target and calls updateContent, which
 * formats the time left and posts itself again on a Handler, so each update schedules the next
 * one. setData only passes the "title" and "value" JSON objects on to the two text children.
 * Detaching from the window cancels the pending update, and reattaching restarts the loop once a
 * handler exists, which means after the first setTime.
 */
package com.cynetor.stadium.ui.controls.widgets;

import android.content.Context;
import android.os.Handler;

import com.cynetor.stadium.utils.Utils;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CountdownWidget extends Widget {

    /**
     * Target moment in epoch milliseconds, compared against System.currentTimeMillis in
     * updateContent.
     */
    private long time;
    private TextWidget titleWidget;
    private TextWidget valueWidget;
    /**
     * Created lazily on the first updateContent, so null means the countdown was never started;
     * onAttachedToWindow relies on that.
     */
    private Handler mHandler;
    private Timer timer;


    public CountdownWidget(Context context) {
        super(context);

        m_BackView = Utils.Layer.create(this);
        titleWidget = new TextWidget(context);
        this.addView(titleWidget);

        valueWidget = new TextWidget(context);
        this.addView(valueWidget);
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        m_BackView.layout(x, y, x + w, y + h);
        // A spec of 0 is UNSPECIFIED, so each text child reports its natural size whatever the
        // frame is.
        titleWidget.measure(0, 0);
        valueWidget.measure(0, 0);

        int titleWidgetW = titleWidget.getMeasuredWidth();
        int titleWidgetH = titleWidget.getMeasuredHeight();
        int valueWidgetW = valueWidget.getMeasuredWidth();
        int valueWidgetH = valueWidget.getMeasuredHeight();

        // The two lines are stacked and centred as one block; for example h=100 and totalH=40 put
        // the title's top at y+30.
        int totalH = titleWidgetH + valueWidgetH;

        int centreX = x + w / 2;
        x = centreX - titleWidgetW / 2;
        y = y + h / 2 - totalH / 2;

        titleWidget.layout(x, y, x + titleWidgetW, y + titleWidgetH);

        y += titleWidgetH;
        // The value sits directly under the title and is centred on its own width.
        x = centreX - valueWidgetW / 2;
        valueWidget.layout(x, y, x + valueWidgetW, y + valueWidgetH);
    }

    @Override
    public void setData(JSONObject obj, String envUrl, double baseWidth, double baseHeight, ActionListener listener) {
        super.setData(obj, envUrl, baseWidth, baseHeight, listener);
        JSONObject titleData = obj.optJSONObject("title");
        if(null != titleData){
            titleWidget.setData(titleData, envUrl, baseWidth, baseHeight, listener);
        }
        JSONObject valueData = obj.optJSONObject("value");
        if(null != valueData){
            valueWidget.setData(valueData, envUrl, baseWidth, baseHeight, listener);
        }
    }

    public void setTime(long countDownTime){
        time = countDownTime;
        updateContent();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(null != mHandler){
            updateContent();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(null != mHandler){
            // Removing every callback stops the self-reposting loop while the view is off screen.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    private void updateContent() {

        // Current system time
        long now = System.currentTimeMillis();
        // When the target has passed, diff is negative, so neither branch changes the text, and
        // "Enjoy" is shown with one-second polling.
        long diff = time - now;

        int timerSpeed = 1000;
        String text = "Enjoy";

        // toDays truncates, so 1.5 days left gives "1 Day", refreshed every 30 minutes until less
        // than a full day remains.
        long daysCount = TimeUnit.MILLISECONDS.toDays(diff);
        if(0 < daysCount){
            text = String.format("%d %s", daysCount, daysCount > 1 ? "Days" : "Day");
            timerSpeed = 1000 * 60 * 30; // every 30 minutes

        }else{
            long tmp = TimeUnit.MILLISECONDS.toSeconds(diff);
            // This branch is reached with under one day left and needs at least one whole second
            // remaining.
            if(tmp > 0){
                long seconds = (diff / 1000) % 60;
                long minutes = (diff / (1000 * 60)) % 60;
                long hours = (diff / (1000 * 60 * 60)) % 24;

                // For example, diff = 3,723,000 ms gives "1:2:3"; the fields are not zero-padded.
                text = String.format("%d:%d:%d", hours, minutes, seconds);
                timerSpeed = 1000; // every second
            }
        }

        if(null == mHandler){
            // The no-argument Handler binds to the calling thread's Looper, so updateContent must
            // first run on such a thread.
            mHandler = new Handler();
        }
        Runnable r = new Runnable() {
            public void run() {
                updateContent();
            }
        };

        // Clearing earlier posts keeps a single pending runnable, so repeated setTime calls or
        // reattaching do not start parallel loops.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(r, timerSpeed);
        valueWidget.setText(text);
    }
}
