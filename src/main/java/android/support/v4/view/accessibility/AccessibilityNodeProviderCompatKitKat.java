/*
 * Returns an anonymous subclass of the level-16 provider that also overrides findFocus. The same
 * Bridge object, which adds findFocus to the level-16 Bridge, answers all four queries.
 */
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Level 19: the level-16 provider that also answers findFocus through the bridge.
 */
class AccessibilityNodeProviderCompatKitKat {
   static Object newProvider(final Bridge bridge) {
      return new AccessibilityNodeProviderCompatJellyBean.Provider(bridge) {
         @Override
         public AccessibilityNodeInfo findFocus(int focus) {
            return (AccessibilityNodeInfo) bridge.findFocus(focus);
         }
      };
   }

   interface Bridge extends AccessibilityNodeProviderCompatJellyBean.Bridge {
      Object findFocus(int focus);
   }
}
