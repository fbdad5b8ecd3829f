package android.support.v4.i.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NTest {

    @Test
    public void eachSetterChangesTheWrappedRecord() {
        AccessibilityEvent record = AccessibilityEvent.obtain();
        n compat = new n(record);
        compat.a(1);
        compat.b(2);
        compat.c(3);
        compat.d(4);
        compat.e(5);
        compat.f(6);
        compat.g(7);
        compat.a(true);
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
