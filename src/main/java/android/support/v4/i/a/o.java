package android.support.v4.i.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * Level 14 setters on a platform AccessibilityRecord.
 */
class o {
   static void a(Object record, int fromIndex) {
      ((AccessibilityRecord) record).setFromIndex(fromIndex);
   }

   static void b(Object record, int itemCount) {
      ((AccessibilityRecord) record).setItemCount(itemCount);
   }

   static void c(Object record, int scrollX) {
      ((AccessibilityRecord) record).setScrollX(scrollX);
   }

   static void d(Object record, int scrollY) {
      ((AccessibilityRecord) record).setScrollY(scrollY);
   }

   static void e(Object record, int toIndex) {
      ((AccessibilityRecord) record).setToIndex(toIndex);
   }

   static void a(Object record, boolean scrollable) {
      ((AccessibilityRecord) record).setScrollable(scrollable);
   }
}
