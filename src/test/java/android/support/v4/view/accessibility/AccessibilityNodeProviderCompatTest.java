/*
 * Checks under Robolectric that the provider built by the no-argument constructor forwards each
 * platform call to the subclass's overrides. It also checks that the very platform nodes wrapped
 * there come back. This includes findFocus, which only the level-19 provider forwards, so the test
 * needs Robolectric's API level to be 19 or higher.
 */
package android.support.v4.view.accessibility;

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
public class AccessibilityNodeProviderCompatTest {

    @Test
    public void theProviderAnswersThroughTheSubclass() {
        final AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        final AccessibilityNodeInfo focused = AccessibilityNodeInfo.obtain();
        // The anonymous subclass's constructor runs the selected strategy, which wires the
        // returned provider back to these overrides.
        AccessibilityNodeProviderCompat compat = new AccessibilityNodeProviderCompat() {
            @Override
            public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int id) {
                return id == 7 ? new AccessibilityNodeInfoCompat(node) : null;
            }

            @Override
            public List<AccessibilityNodeInfoCompat> findAccessibilityNodeInfosByText(String text, int id) {
                return Collections.singletonList(new AccessibilityNodeInfoCompat(node));
            }

            @Override
            public AccessibilityNodeInfoCompat findFocus(int focus) {
                return new AccessibilityNodeInfoCompat(focused);
            }

            @Override
            public boolean performAction(int id, int action, Bundle arguments) {
                return action == AccessibilityNodeInfo.ACTION_CLICK;
            }
        };
        AccessibilityNodeProvider provider = (AccessibilityNodeProvider) compat.getProvider();
        // assertSame requires that the object returned is the one wrapped in
        // createAccessibilityNodeInfo for id 7.
        assertSame(node, provider.createAccessibilityNodeInfo(7));
        // Id 8 makes the override return null, which the bridge passes on as null.
        assertEquals(null, provider.createAccessibilityNodeInfo(8));
        assertSame(node, provider.findAccessibilityNodeInfosByText("x", 7).get(0));
        // Fails at levels 16 to 18, where the provider does not override findFocus.
        assertSame(focused, provider.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
        assertTrue(provider.performAction(7, AccessibilityNodeInfo.ACTION_CLICK, null));
    }
}
