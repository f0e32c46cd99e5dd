/*
 * Tells whether a call comes too soon after the previous call of the same kind. Taps and actions
 * keep separate timestamps behind one class-wide lock.
 */
package clickutil;

public class RapidActionGuard {
    private static long lastActionTime;
    private static long lastTapTime;

    // 检测连续点击
    public synchronized static boolean isRapidTap() {
        return isRapidTapWithin(DURATION);
    }

    // 检测连续点击
    public synchronized static boolean isRapidTapWithin(int duration) {
        long currentTime = System.currentTimeMillis();
        // Every call records its time, even when it reports a rapid call. For example, with 500
        // ms, calls at 1000 and 1400 give true, and a third call at 2000 gives false. A clock that
        // moves backward gives false.
        boolean isRapidTap = currentTime >= lastTapTime && currentTime - lastTapTime < duration;
        lastTapTime = currentTime;
        return isRapidTap;
    }

    private static final int DURATION = 500;// 点击最快间隔时间 单位 ms


    // 检测连续点击
    public synchronized static boolean isRapidAction() {
        return isRapidActionWithin(DURATION);
    }

    // 检测连续点击
    public synchronized static boolean isRapidActionWithin(int duration) {
        long currentTime = System.currentTimeMillis();
        boolean isRapidAction = currentTime >= lastActionTime && currentTime - lastActionTime < duration;
        lastActionTime = currentTime;
        return isRapidAction;
    }




}
