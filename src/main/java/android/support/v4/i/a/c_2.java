package android.support.v4.i.a;

/**
 * Wraps a platform android.view.accessibility.AccessibilityNodeInfo.
 */
public class c_2 {
   private final Object a;

   public c_2(Object info) {
      this.a = info;
   }

   public Object a() {
      return this.a;
   }
}
