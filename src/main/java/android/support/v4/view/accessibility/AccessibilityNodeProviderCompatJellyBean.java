/*
 * Builds a level-16 platform AccessibilityNodeProvider whose three overridden queries delegate to
 * a Bridge. Because the Bridge returns Object and a raw List, the casts here turn its results into
 * platform types. A bridge that returns anything else fails with ClassCastException at this point.
 */
package android.support.v4.view.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Level 16: a platform AccessibilityNodeProvider that answers through a bridge.
 */
class AccessibilityNodeProviderCompatJellyBean {
   static Object newProvider(Bridge bridge) {
      return new Provider(bridge);
   }

   /**
    * Package-visible and not final because the level-19 class subclasses it.
    */
   static class Provider extends AccessibilityNodeProvider {
      private final Bridge bridge;

      Provider(Bridge bridge) {
         this.bridge = bridge;
      }

      @Override
      public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
         return (AccessibilityNodeInfo) bridge.createAccessibilityNodeInfo(id);
      }

      @Override
      @SuppressWarnings("unchecked")
      public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int id) {
         // The list elements are not checked here; a wrong element type only shows up when the
         // platform reads it.
         return bridge.findAccessibilityNodeInfosByText(text, id);
      }

      @Override
      public boolean performAction(int id, int action, Bundle arguments) {
         return bridge.performAction(id, action, arguments);
      }
   }

   interface Bridge {
      Object createAccessibilityNodeInfo(int id);

      List findAccessibilityNodeInfosByText(String text, int id);

      boolean performAction(int id, int action, Bundle arguments);
   }
}
