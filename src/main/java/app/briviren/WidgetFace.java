/*
 * Paints the widget into a new ARGB bitmap for one of three layout variants. Background colour,
 * paper texture and the darkened strip band are drawn in pixels. The canvas is then scaled by the
 * width ratio, so the ring path, texts, header texts and menu glyph are placed in design units.
 * Finally the corners are cleared to transparent. Colours, stroke widths and what to show are read
 * through WidgetCfg with built-in defaults, and the static helpers at the end give each variant's
 * design size, strip height, body offset and stroke defaults.
 */
package app.briviren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Renders the widget face into a bitmap.
 *
 * Everything is laid out in design units and scaled to the live widget size;
 * the area outside a rounded rect is cleared at the end.
 */
final class WidgetFace {

    /**
     * Variant ids; going by designW and designH, K4 is a 320x320 design, K4x2 is 320x160 and K2 is
     * 160x160.
     */
    static final int K4 = 0, K4x2 = 1, K2 = 2;

    static final String[] TIMES = {"fajr", "shuruq", "dhuhr", "asr", "maghrib", "isha"};

    // system sans-serif, regular weight
    private static final Typeface TF = Typeface.create("sans-serif", Typeface.NORMAL);

    private WidgetFace() {}

    // ---- ring geometry per variant ----

    private static float[] path(int v) {
        // Any id other than K4 or K4x2 gets the P2S points.
        return v == K4 ? WidgetSData.P4
             : v == K4x2 ? WidgetSData.P2M
             : WidgetSData.P2S;
    }

    /** Build an open polyline from flat [x,y,…] at a vertical drop. */
    private static Path mk(float[] p, float drop) {
        Path r = new Path();
        r.moveTo(p[0], p[1] + drop);
        // Points are read as x,y pairs; the i + 1 bound skips a trailing odd value, and at least
        // two values are needed for the initial moveTo.
        for (int i = 2; i + 1 < p.length; i += 2) r.lineTo(p[i], p[i + 1] + drop);
        return r;
    }

    private static void txt(Canvas cv, String s, float x, float y, float px, int color,
                            int shadow, float shadowW, boolean center) {
        if (s == null || s.length() == 0) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(TF);
        p.setTextSize(px);
        // Alignment is always centred, so x is the text's centre. The center flag only moves y so
        // the glyph box midline sits on it: ascent -11 and descent 3 give y += 4.
        p.setTextAlign(Paint.Align.CENTER);
        if (center) {
            Paint.FontMetrics fm = p.getFontMetrics();
            y = y - (fm.ascent + fm.descent) / 2f;
        }
        // The halo is a stroked outline drawn first, with the fill drawn over it; a shadow colour
        // of 0 disables it.
        if (shadow != 0) {
            Paint st = new Paint(p);
            st.setStyle(Paint.Style.STROKE);
            st.setStrokeWidth(shadowW);
            st.setColor(shadow);
            st.setStrokeJoin(Paint.Join.ROUND);
            cv.drawText(s, x, y, st);
        }
        p.setColor(color);
        cv.drawText(s, x, y, p);
    }

    static Bitmap build(Context ctx, int w, int h, int variant, String brand, String clock,
                        String[] labels, String[] times, String soonLabel, String countdown, String phrase) {
        final int DW = designW(variant);
        // Scale follows width only and never drops below 1. For example, w = 640 on K4 gives s =
        // 2, and w = 250 gives 1, so narrower widgets are not shrunk and the height is not matched
        // separately.
        final float s = Math.max(1f, w / (float) DW);

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        // filtered scale so the textures stay smooth when stretched
        Paint bp = new Paint(pt);
        bp.setFilterBitmap(true);

        // parchment: configurable flat base, then the paper texture scaled to fill
        cv.drawColor(WidgetCfg.col(ctx, "colors.paper", "#efe2cf"));
        Bitmap paper = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.wg_paper);
        if (paper != null) {
            // A null source rect stretches the whole texture over the bitmap; it is recycled right
            // away because it is decoded fresh on every build.
            cv.drawBitmap(paper, null, new RectF(0, 0, w, h), bp);
            paper.recycle();
        }

        // sage band: top two thirds of the strip texture, then a faint dark wash over it
        final float TOP = stripH(variant) * s;
        Bitmap strip = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.wg_strip);
        if (strip != null) {
            // Only the top 66% of the texture height is used, truncated to whole pixels by the int
            // cast.
            float srcH = strip.getHeight() * 0.66f;
            cv.drawBitmap(strip, new Rect(0, 0, strip.getWidth(), (int) srcH), new RectF(0, 0, w, TOP), bp);
            strip.recycle();
        }
        Paint wash = new Paint();
        wash.setColor(Color.argb(70, 8, 12, 10));
        cv.drawRect(0, 0, w, TOP, wash);

        // Everything until the matching restore is in design units; TOP above was computed in
        // pixels because it is drawn before this scale.
        cv.save();
        cv.scale(s, s);
        final float D = bodyTop(variant); // body shifts down below the strip

        // ---- ring path with a faint offset shadow ----
        final int TCOL = WidgetCfg.col(ctx, "colors.s", "#0f766e");
        // The key becomes e.g. "stroke.2m" for K4x2 with default 6; values outside num's accepted
        // range fall back to that default.
        final float TW = WidgetCfg.num(ctx, "stroke." + strokeKey(variant), defStroke(variant));
        if (WidgetCfg.flag(ctx, "show.s", true)) {
            Path ring = mk(path(variant), D);
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
            gp.setStyle(Paint.Style.STROKE); gp.setStrokeWidth(TW);
            gp.setStrokeCap(Paint.Cap.ROUND); gp.setStrokeJoin(Paint.Join.ROUND);
            gp.setColor(Color.argb(45, 45, 32, 12)); // faint warm shadow (dx+1, dy+2)
            // The offset is applied under the design scale, so the shadow shift grows with s.
            cv.save(); cv.translate(1f, 2f); cv.drawPath(ring, gp); cv.restore();
            gp.setColor(TCOL); cv.drawPath(ring, gp);
        }

        final int HALO = WidgetCfg.col(ctx, "colors.halo", "#061a18");
        final float HALOW = WidgetCfg.num(ctx, "halo", variant == K4 ? 2.6f : 2.4f);
        final int TIME = WidgetCfg.col(ctx, "colors.time", "#fdf8ec");
        final int FAJR = WidgetCfg.col(ctx, "colors.fajr", "#ffe0a0");
        final int NAME = WidgetCfg.col(ctx, "colors.name", "#e6f2ef");

        if (variant == K4) {
            // name and time for each of the six entries, at their design positions
            for (int i = 0; i < 6; i++) {
                // T4G holds two [x, y, size] triplets per entry, name then time, and entry 0 takes
                // the FAJR colour. labels and times therefore need at least six elements here, and
                // times does for K4x2.
                float[] nc = WidgetSData.T4G[2 * i];
                float[] tc = WidgetSData.T4G[2 * i + 1];
                txt(cv, labels[i], nc[0], nc[1] + D, nc[2], i == 0 ? FAJR : NAME, HALO, HALOW, false);
                txt(cv, times[i], tc[0], tc[1] + D, tc[2], i == 0 ? FAJR : TIME, HALO, HALOW, false);
            }
            if (WidgetCfg.flag(ctx, "show.line", true) && phrase != null)
                txt(cv, phrase, 160f, 284f, 15f, WidgetCfg.col(ctx, "colors.line", "#fdf8ec"), HALO, 3f, false);
        } else if (variant == K4x2) {
            for (int i = 0; i < 6; i++) {
                float[] tc = WidgetSData.T2MG[i];
                txt(cv, times[i], tc[0], tc[1] + D, tc[2], i == 0 ? FAJR : TIME, HALO, HALOW, true);
            }
        } else { // K2 — stacked down the body
            // K2 shows only the next prayer's label and the optional countdown, with no per-entry
            // times.
            txt(cv, soonLabel, 80f, 46f, 10f, FAJR, HALO, 2.6f, false);
            if (WidgetCfg.flag(ctx, "show.remain", true))
                txt(cv, countdown, 80f, 62f, 8f, TIME, HALO, 2.4f, false);
        }

        // header texts, vertically centred on the band, right-aligned in design space
        final float HS = variant == K4 ? 11f : variant == K4x2 ? 8.5f : 7.5f;
        final int HCOL = WidgetCfg.col(ctx, "colors.stripText", "#ffffff");
        // Both texts are centred at offsets from the right design edge, vertically at strip middle
        // plus 0.36 HS, e.g. K4: 31 + 3.96 = 34.96. The clock is drawn at 0.86 of the
        // header size.
        txt(cv, clock, DW - 26f, stripH(variant) / 2f + HS * 0.36f, HS * 0.86f, HCOL, 0, 0, false);
        txt(cv, brand, DW - 62f, stripH(variant) / 2f + HS * 0.36f, HS, HCOL, 0, 0, false);

        // menu glyph in the top-left corner: dark disc, light ring, three short lines
        final float GS = variant == K4 ? 22f : variant == K4x2 ? 16f : 14f;
        // For K4, GS = 22 puts the centre at (16, 15) with radius 11.
        final float gx = 5f + GS / 2f, gy = 4f + GS / 2f;
        Paint gd = new Paint(Paint.ANTI_ALIAS_FLAG);
        gd.setColor(Color.argb(128, 8, 26, 24));
        cv.drawCircle(gx, gy, GS / 2f, gd);
        Paint gc = new Paint(Paint.ANTI_ALIAS_FLAG);
        gc.setStyle(Paint.Style.STROKE); gc.setStrokeWidth(0.9f);
        gc.setColor(Color.argb(115, 255, 255, 255));
        cv.drawCircle(gx, gy, GS / 2f, gc);
        Paint gl = new Paint(Paint.ANTI_ALIAS_FLAG);
        gl.setColor(Color.WHITE);
        // Line thickness is 9% of the glyph size but at least 1 design unit, e.g. 1.98 for K4.
        gl.setStrokeWidth(Math.max(1f, GS * 0.09f));
        gl.setStrokeCap(Paint.Cap.ROUND);
        float lh = GS * 0.30f;
        // Three lines sit at gy − 0.2 GS, gy and gy + 0.2 GS, each 0.6 GS long.
        for (int gi = -1; gi <= 1; gi++) {
            float ly = gy + gi * GS * 0.2f;
            cv.drawLine(gx - lh, ly, gx + lh, ly, gl);
        }

        cv.restore();

        // clear everything outside a rounded rect so all four corners are round
        float rad = 14f * s;
        Path outer = new Path();
        outer.addRoundRect(new RectF(0, 0, w, h), rad, rad, Path.Direction.CW);
        Path full = new Path();
        full.addRect(0, 0, w, h, Path.Direction.CW);
        // Subtracting the rounded rect from the full rect leaves only the four corner slivers,
        // which CLEAR makes fully transparent.
        full.op(outer, Path.Op.DIFFERENCE);
        Paint clr = new Paint();
        clr.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clr.setAntiAlias(true);
        cv.drawPath(full, clr);

        return bmp;
    }

    // ---- per-variant layout constants (design units) ----

    static int designW(int v) { return v == K2 ? 160 : 320; }

    /**
     * Only K4 is 320 tall; both other variants are 160, matching the 320 or 160 width from
     * designW.
     */
    static int designH(int v) { return v == K4 ? 320 : 160; }

    /** The body is shifted down by this much so the strip sits above the path. */
    static float bodyTop(int v) { return v == K4 ? 68f : v == K4x2 ? 40f : 50f; }

    /** Sage strip height in design units. */
    static float stripH(int v) { return v == K4 ? 62f : v == K4x2 ? 36f : 32f; }

    /** Default stroke weight (WidgetCfg can override). */
    static float defStroke(int v) { return v == K4 ? 4f : v == K4x2 ? 6f : 5f; }

    /** Per-variant suffix of the "stroke." config key. */
    static String strokeKey(int v) { return v == K4 ? "4" : v == K4x2 ? "2m" : "2"; }
}
