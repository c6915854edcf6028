/*
 * Sorts a throwable from a foreground-service start into platform refusal or not. Each newer
 * exception type is tested only after the API level that added it is confirmed.
 */
package foreground;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.ForegroundServiceTypeException;
import android.os.Build;

/** Tells the platform's refusals of a foreground start apart from other failures. */
public final class ForegroundErrors {
  private ForegroundErrors() {}

  /**
   * True when the platform refused the foreground start: not allowed from the background (Android 12+),
   * a missing or invalid foreground service type (Android 14+), or a missing permission.
   */
  public static boolean isRefusal(Throwable throwable) {
    // A SecurityException counts at any API level, which covers a missing permission.
    if (throwable instanceof SecurityException) return true;
    if (Build.VERSION.SDK_INT >= 31 && throwable instanceof ForegroundServiceStartNotAllowedException) return true;
    return Build.VERSION.SDK_INT >= 34 && throwable instanceof ForegroundServiceTypeException;
  }
}
