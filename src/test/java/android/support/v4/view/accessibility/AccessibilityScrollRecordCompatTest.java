/*
 * Wraps a platform AccessibilityEvent, which is an AccessibilityRecord, and checks that all eight
 * setters reach it. The max-scroll values only stick when Robolectric's API level picks a strategy
 * for 15 or higher. The distinct values 1 to 7 expose a setter that writes the wrong field.
 */
package android.support.v4.view.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityScrollRecordCompatTest {

    @Test
    public void eachSetterChangesTheWrappedRecord() {
        AccessibilityEvent record = AccessibilityEvent.obtain();
        AccessibilityScrollRecordCompat compat = new AccessibilityScrollRecordCompat(record);
        compat.setItemCount(1);
        compat.setFromIndex(2);
        compat.setToIndex(3);
        compat.setScrollX(4);
        compat.setScrollY(5);
        compat.setMaxScrollX(6);
        compat.setMaxScrollY(7);
        compat.setScrollable(true);
        assertEquals(1, record.getItemCount());
        assertEquals(2, record.getFromIndex());
        assertEquals(3, record.getToIndex());
        assertEquals(4, record.getScrollX());
        assertEquals(5, record.getScrollY());
        assertEquals(6, record.getMaxScrollX());
        assertEquals(7, record.getMaxScrollY());
        assertTrue(record.isScrollable());
    }
}
