/*
 * Layout data of the widget faces in design units (K4 320x320, K4x2 320x160, K2 160x160), before
 * WidgetFace adds bodyTop to every y. P4, P2M and P2S are x,y pairs of the open path through each
 * body. T4G holds {x, y, size} rows, name then time, for fajr, shuruq, dhuhr, asr, maghrib and
 * isha, right to left in two rows of three; T2MG holds the six times of K4x2 the same way.
 */
package app.briviren;

final class WidgetSData {
    private WidgetSData() {}

    static final float[] P4 = {24f, 84f, 296f, 84f};
    static final float[] P2M = {24f, 48f, 296f, 48f};
    static final float[] P2S = {16f, 62f, 80f, 82f, 144f, 62f};

    static final float[][] T4G = {
        {266f, 40f, 15f}, {266f, 66f, 17f},
        {160f, 40f, 15f}, {160f, 66f, 17f},
        {54f, 40f, 15f}, {54f, 66f, 17f},
        {266f, 120f, 15f}, {266f, 146f, 17f},
        {160f, 120f, 15f}, {160f, 146f, 17f},
        {54f, 120f, 15f}, {54f, 146f, 17f},
    };

    static final float[][] T2MG = {
        {266f, 22f, 16f}, {160f, 22f, 16f}, {54f, 22f, 16f},
        {266f, 74f, 16f}, {160f, 74f, 16f}, {54f, 74f, 16f},
    };
}
