/*
 * Casts an untyped record to the platform AccessibilityRecord and sets its maximum horizontal or
 * vertical scroll; a non-record argument throws ClassCastException.
 */
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityRecord;

/**
 * Level 15 setters on a platform AccessibilityRecord.
 */
class AccessibilityRecordCompatIcsMr1 {
   static void setMaxScrollX(Object record, int maxScrollX) {
      ((AccessibilityRecord) record).setMaxScrollX(maxScrollX);
   }

   static void setMaxScrollY(Object record, int maxScrollY) {
      ((AccessibilityRecord) record).setMaxScrollY(maxScrollY);
   }
}
