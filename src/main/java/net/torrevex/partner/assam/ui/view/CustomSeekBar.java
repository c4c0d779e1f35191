package net.torrevex.partner.assam.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * A seek bar whose track is drawn as consecutive coloured zones, left to right, each as wide as
 * its percent of the track; the thumb is drawn on top.
 */
public class CustomSeekBar extends SeekBar {

    public ArrayList<SeekBarZone> zones = new ArrayList<SeekBarZone>();
    private final Paint paint = new Paint();

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (zones != null && zones.size() > 0) {
            int left = getPaddingLeft();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int top = getThumbOffset() / 2;
            int bottom = getHeight() - getThumbOffset() / 2;
            float x = left;
            for (int i = 0; i < zones.size(); i++) {
                SeekBarZone zone = zones.get(i);
                float right = x + zone.percent * width / 100f;
                // the last zone reaches the end of the track
                if (i == zones.size() - 1) {
                    right = left + width;
                }
                paint.setColor(ContextCompat.getColor(getContext(), zone.colorRes));
                canvas.drawRect(x, top, right, bottom, paint);
                x = right;
            }
        }
        super.onDraw(canvas);
    }
}
