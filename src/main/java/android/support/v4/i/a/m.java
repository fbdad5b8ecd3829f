package android.support.v4.i.a;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Level 19: the level-16 provider that also answers findFocus through the bridge.
 */
class m {
   static Object a(final m.a_2 bridge) {
      return new l.Provider(bridge) {
         @Override
         public AccessibilityNodeInfo findFocus(int focus) {
            return (AccessibilityNodeInfo) bridge.b(focus);
         }
      };
   }

   interface a_2 extends l.a_2 {
      Object b(int focus);
   }
}
