/*
 * Lets a subclass answer accessibility node queries through a platform provider object. The
 * no-argument constructor asks the strategy picked in the static block to build that platform
 * object. The strategy hands it an anonymous bridge that holds this instance, so each platform
 * call reaches the subclass's overrides. Each AccessibilityNodeInfoCompat result is unwrapped with
 * getImpl() before it goes back to the platform. The one-argument constructor skips the strategy
 * and only stores the object it is given.
 */
package android.support.v4.view.accessibility;

import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityNodeProviderCompat {
   /**
    * Shared by every instance; it is set in the static block before any constructor can run and is
    * never reassigned.
    */
   private static ProviderImpl impl;
   /**
    * The platform provider object, or null when the stub strategy built it or the caller passed
    * null.
    */
   private final Object provider;

   static {
      // Chosen once at class load by platform level: 19 and up also forwards findFocus, 16 to 18
      // forwards three calls, and below 16 getProvider() yields null.
      if(Build.VERSION.SDK_INT >= 19) {
         impl = new KitKatImpl();
      } else if(Build.VERSION.SDK_INT >= 16) {
         impl = new JellyBeanImpl();
      } else {
         impl = new StubImpl();
      }

   }

   public AccessibilityNodeProviderCompat() {
      // The wrapped object comes from the selected strategy, so below level 16 provider stays null.
      this.provider = impl.newProvider(this);
   }

   /**
    * No bridge is created here, so nothing ties the given object to this instance's query methods.
    */
   public AccessibilityNodeProviderCompat(Object provider) {
      this.provider = provider;
   }

   /**
    * Default answer of no node; the bridges turn a null result into null for the platform.
    */
   public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int id) {
      return null;
   }

   public Object getProvider() {
      return this.provider;
   }

   /**
    * Returning null, rather than an empty list, makes the bridges return null as well.
    */
   public List<AccessibilityNodeInfoCompat> findAccessibilityNodeInfosByText(String text, int id) {
      return null;
   }

   /**
    * Default of no focused node; only the bridge built at level 19 and up calls this.
    */
   public AccessibilityNodeInfoCompat findFocus(int id) {
      return null;
   }

   /**
    * False by default, which the bridges pass back unchanged as the platform's result.
    */
   public boolean performAction(int id, int action, Bundle arguments) {
      return false;
   }

   /**
    * Level 16 to 18 strategy: its bridge forwards create, find-by-text and performAction to the
    * captured compat instance, but not findFocus.
    */
   static class JellyBeanImpl extends StubImpl {
      public Object newProvider(final AccessibilityNodeProviderCompat provider) {
         return AccessibilityNodeProviderCompatJellyBean.newProvider(new AccessibilityNodeProviderCompatJellyBean.Bridge() {
            public Object createAccessibilityNodeInfo(int id) {
               AccessibilityNodeInfoCompat info = provider.createAccessibilityNodeInfo(id);
               // Null passes through as null; any other node is replaced by its platform object.
               return info == null?null:info.getImpl();
            }

            public List findAccessibilityNodeInfosByText(String text, int id) {
               // A null list stays null; otherwise each element is converted with getImpl() in order, so
               // no element may be null.
               List infos = provider.findAccessibilityNodeInfosByText(text, id);
               ArrayList result;
               if(infos == null) {
                  result = null;
               } else {
                  // A new list is filled with platform objects, so the subclass's own list is read
                  // but left unchanged.
                  result = new ArrayList();
                  int size = infos.size();

                  for(int i = 0; i < size; ++i) {
                     result.add(((AccessibilityNodeInfoCompat)infos.get(i)).getImpl());
                  }
               }

               return result;
            }

            public boolean performAction(int id, int action, Bundle arguments) {
               return provider.performAction(id, action, arguments);
            }
         });
      }
   }

   /**
    * Base of both platform strategies and the one used below level 16; the null it returns becomes
    * the provider field.
    */
   static class StubImpl implements ProviderImpl {
      public Object newProvider(AccessibilityNodeProviderCompat provider) {
         return null;
      }
   }

   /**
    * Level 19 strategy: the same three conversions as JellyBeanImpl, plus findFocus forwarded
    * through the wider KitKat bridge.
    */
   static class KitKatImpl extends StubImpl {
      public Object newProvider(final AccessibilityNodeProviderCompat provider) {
         return AccessibilityNodeProviderCompatKitKat.newProvider(new AccessibilityNodeProviderCompatKitKat.Bridge() {
            public Object createAccessibilityNodeInfo(int id) {
               AccessibilityNodeInfoCompat info = provider.createAccessibilityNodeInfo(id);
               return info == null?null:info.getImpl();
            }

            public List findAccessibilityNodeInfosByText(String text, int id) {
               List infos = provider.findAccessibilityNodeInfosByText(text, id);
               ArrayList result;
               if(infos == null) {
                  result = null;
               } else {
                  result = new ArrayList();
                  int size = infos.size();

                  for(int i = 0; i < size; ++i) {
                     result.add(((AccessibilityNodeInfoCompat)infos.get(i)).getImpl());
                  }
               }

               return result;
            }

            public boolean performAction(int id, int action, Bundle arguments) {
               return provider.performAction(id, action, arguments);
            }

            // Only the level-19 wrapper forwards findFocus; on 16 to 18 it is never called.
            public Object findFocus(int id) {
               AccessibilityNodeInfoCompat info = provider.findFocus(id);
               return info == null?null:info.getImpl();
            }
         });
      }
   }

   /**
    * Factory taking the compat instance that the built provider must call back into.
    */
   interface ProviderImpl {
      Object newProvider(AccessibilityNodeProviderCompat provider);
   }
}
