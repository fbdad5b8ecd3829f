package android.support.v4.i.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * Level 15 setters on a platform AccessibilityRecord.
 */
class p {
   static void a(Object record, int maxScrollX) {
      ((AccessibilityRecord) record).setMaxScrollX(maxScrollX);
   }

   static void b(Object record, int maxScrollY) {
      ((AccessibilityRecord) record).setMaxScrollY(maxScrollY);
   }
}
