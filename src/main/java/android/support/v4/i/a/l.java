package android.support.v4.i.a;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Level 16: a platform AccessibilityNodeProvider that answers through a bridge.
 */
class l {
   static Object a(l.a_2 bridge) {
      return new l.Provider(bridge);
   }

   static class Provider extends AccessibilityNodeProvider {
      private final l.a_2 bridge;

      Provider(l.a_2 bridge) {
         this.bridge = bridge;
      }

      @Override
      public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
         return (AccessibilityNodeInfo) bridge.a(id);
      }

      @Override
      @SuppressWarnings("unchecked")
      public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int id) {
         return bridge.a(text, id);
      }

      @Override
      public boolean performAction(int id, int action, Bundle arguments) {
         return bridge.a(id, action, arguments);
      }
   }

   interface a_2 {
      Object a(int id);

      List a(String text, int id);

      boolean a(int id, int action, Bundle arguments);
   }
}
