/*
 * Picks the largest band not above the total, which relies on BANDS staying ascending: 1234 gives
 * "ms-1000", 9 gives "ms-lo".
 */
package app.briviren;

/** إجمالي الذكر → مقطع ms-<band> المحفوظ. يختار أكبر شريحة ≤ العدد. */
class MsClip {
  static final long[] BANDS = {10,25,50,75,100,150,200,300,400,500,600,700,800,900,1000,1500,2000,2500,3000,4000,5000,6000,7000,8000,9000,10000,15000,20000,30000,40000,50000,75000,100000,150000,200000,300000,500000,1000000};
  static String name(long t) {
    long b = -1; for (long x : BANDS) if (t >= x) b = x;
    return b < 0 ? "ms-lo" : "ms-" + b;
  }
}
