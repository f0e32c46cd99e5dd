package click;

/**
 * By filtering click events to prevent users from fast clicking cause wrong operation.
 */
public class ClickGuard {

  // 上一次记录的点击时间
  private static long lastClickTime = 0;
  
  public synchronized static boolean isRapidClick() {
    return isRapidClickWithin(300);
  }

  public synchronized static boolean isRapidClickWithin(int milliseconds) {
    long nowClickTime = System.currentTimeMillis();
    // The time is updated only on an accepted click. With 300 ms, clicks at 0, 200 and 350 ms give
    // false, true, false.
    if (Math.abs(nowClickTime - lastClickTime) < milliseconds) {
      return true;
    }
    lastClickTime = nowClickTime;
    return false;
  }
}
