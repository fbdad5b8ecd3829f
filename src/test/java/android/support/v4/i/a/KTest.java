package android.support.v4.i.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KTest {

    @Test
    public void theProviderAnswersThroughTheSubclass() {
        final AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        final AccessibilityNodeInfo focused = AccessibilityNodeInfo.obtain();
        k compat = new k() {
            @Override
            public android.support.v4.i.a.c_2 a(int id) {
                return id == 7 ? new android.support.v4.i.a.c_2(node) : null;
            }

            @Override
            public List<android.support.v4.i.a.c_2> a(String text, int id) {
                return Collections.singletonList(new android.support.v4.i.a.c_2(node));
            }

            @Override
            public android.support.v4.i.a.c_2 b(int focus) {
                return new android.support.v4.i.a.c_2(focused);
            }

            @Override
            public boolean a(int id, int action, Bundle arguments) {
                return action == AccessibilityNodeInfo.ACTION_CLICK;
            }
        };
        AccessibilityNodeProvider provider = (AccessibilityNodeProvider) compat.a();
        assertSame(node, provider.createAccessibilityNodeInfo(7));
        assertEquals(null, provider.createAccessibilityNodeInfo(8));
        assertSame(node, provider.findAccessibilityNodeInfosByText("x", 7).get(0));
        assertSame(focused, provider.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
        assertTrue(provider.performAction(7, AccessibilityNodeInfo.ACTION_CLICK, null));
    }
}
