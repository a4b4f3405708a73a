/*
 * Paints the bubble entirely in onDraw: a soft shadow, a teal gradient disc with a faint rim, a
 * rounded light panel with num centred in it, and a gold disc with a white plus below. All sizes
 * are fractions of the width, so the drawing scales to any square size. One Paint is reset and
 * then reconfigured for each shape in turn, so the order of style, shader and colour changes
 * matters.
 */
package app.briviren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** الفقاعة: دائرة فيها شريحة العدّاد وزر ذهبي بعلامة +. */
public class BubbleView extends View {
    /**
     * Reused for every shape; each step must set or clear the shader and style left by the
     * previous one.
     */
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shows a zero digit until setNum is first called.
     */
    String num = "٠";
    RectF r = new RectF();

    public BubbleView(Context c) { super(c); }
    /**
     * invalidate schedules a fresh onDraw with the new text.
     */
    void setNum(String s) { num = s; invalidate(); }

    @Override protected void onDraw(Canvas cv) {
        // Only the width is read, so the drawing assumes a square view, as BubbleService gives it.
        float w = getWidth();
        // One percent of the width, e.g. 2.75 px for a 275 px bubble.
        float k = w / 100f;
        p.reset(); p.setAntiAlias(true);
        // ظل خفيف تحت الفقاعة
        p.setShader(new RadialGradient(w / 2f, w * 0.56f, w * 0.52f,
                new int[]{0x55000000, 0x00000000}, null, Shader.TileMode.CLAMP));
        // Centred slightly below the middle and slightly larger than the body, so the shadow shows
        // mainly at the lower edge.
        cv.drawCircle(w / 2f, w * 0.56f, w * 0.52f, p);
        // جسم الفقاعة
        p.setShader(new RadialGradient(w * 0.35f, w * 0.28f, w * 0.95f,
                new int[]{Color.parseColor("#17a38f"), Color.parseColor("#0f766e"), Color.parseColor("#0b4f4a")},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        // Inset by k so the rim stroke stays inside the view.
        cv.drawCircle(w / 2f, w / 2f, w / 2f - k, p);
        // حافة خفيفة
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f * k);
        p.setColor(0x40ffffff);
        cv.drawCircle(w / 2f, w / 2f, w / 2f - k, p);
        // شريحة العدّاد
        p.setStyle(Paint.Style.FILL);
        // Panel is 64% wide and 30% tall with its top at 20%; for w=275 that is 176 by 82.5 px at
        // (49.5, 55).
        float bw = w * 0.64f, bh = w * 0.30f;
        float bx = (w - bw) / 2f, by = w * 0.20f;
        r.set(bx, by, bx + bw, by + bh);
        p.setShader(new LinearGradient(0, by, 0, by + bh,
                Color.parseColor("#dfe9c8"), Color.parseColor("#cadbaf"), Shader.TileMode.CLAMP));
        cv.drawRoundRect(r, w * 0.06f, w * 0.06f, p);
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f * k);
        p.setColor(0x550b4f4a);
        cv.drawRoundRect(r, w * 0.06f, w * 0.06f, p);
        p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#2f3a2e"));
        p.setTextSize(bh * 0.62f); p.setTextAlign(Paint.Align.CENTER); p.setFakeBoldText(true);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs
        // vertically in the panel.
        float ty = by + bh / 2f - (fm.ascent + fm.descent) / 2f;
        cv.drawText(num, w / 2f, ty, p);
        p.setFakeBoldText(false);
        // زر ذهبي بعلامة + أسفل الشريحة
        float cr = w * 0.13f, cy = w * 0.72f, off = cr * 0.3f;
        p.setShader(new RadialGradient(w / 2f - off, cy - off, cr * 1.3f,
                new int[]{Color.parseColor("#fbbf24"), Color.parseColor("#d97706"), Color.parseColor("#b45309")},
                new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        cv.drawCircle(w / 2f, cy, cr, p);
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(cr * 0.18f);
        p.setStrokeCap(Paint.Cap.ROUND); p.setColor(Color.WHITE);
        // Each plus arm reaches 45% of the radius from the centre, drawn with a round-capped
        // stroke 18% of the radius wide.
        float arm = cr * 0.45f;
        cv.drawLine(w / 2f - arm, cy, w / 2f + arm, cy, p);
        cv.drawLine(w / 2f, cy - arm, w / 2f, cy + arm, p);
        p.setStyle(Paint.Style.FILL);
    }
}
