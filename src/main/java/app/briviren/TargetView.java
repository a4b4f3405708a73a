/*
 * The bubble's drag-to-dismiss target: a circle with an ×, painted in onDraw like BubbleView. It
 * turns red and full while hot, that is while the bubble is held over it.
 */
package app.briviren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** هدف "سحب للإغلاق": دائرة فيها ×، حمراء وهي ساخنة. */
public class TargetView extends View {
    boolean hot;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TargetView(Context c) { super(c); }

    @Override protected void onDraw(Canvas cv) {
        float w = getWidth(), r = w / 2f - w * 0.04f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(hot ? Color.parseColor("#dc2626") : 0x99202020);
        cv.drawCircle(w / 2f, w / 2f, hot ? r : r * 0.85f, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w * 0.06f);
        p.setStrokeCap(Paint.Cap.ROUND); p.setColor(Color.WHITE);
        float arm = w * 0.16f;
        cv.drawLine(w / 2f - arm, w / 2f - arm, w / 2f + arm, w / 2f + arm, p);
        cv.drawLine(w / 2f - arm, w / 2f + arm, w / 2f + arm, w / 2f - arm, p);
    }
}
