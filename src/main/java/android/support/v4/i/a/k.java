package android.support.v4.i.a;

import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class k {
   private static k.a_2 a;
   private final Object b;

   static {
      // Chosen once at class load by platform level: 19 and up also forwards b(int), 16 to 18
      // forwards three calls, and below 16 a() yields null.
      if(Build.VERSION.SDK_INT >= 19) {
         a = new k.c_2();
      } else if(Build.VERSION.SDK_INT >= 16) {
         a = new k.b_2();
      } else {
         a = new k.d();
      }

   }

   public k() {
      // The wrapped object comes from the selected strategy, so on levels below 16 b stays null.
      this.b = a.a(this);
   }

   /**
    * Wraps the given object as is, bypassing the strategy.
    */
   public k(Object provider) {
      this.b = provider;
   }

   /**
    * These defaults return null or false; the wrappers below pass a null result through unchanged.
    */
   public android.support.v4.i.a.c_2 a(int id) {
      return null;
   }

   public Object a() {
      return this.b;
   }

   public List<android.support.v4.i.a.c_2> a(String text, int id) {
      return null;
   }

   public android.support.v4.i.a.c_2 b(int id) {
      return null;
   }

   public boolean a(int id, int action, Bundle arguments) {
      return false;
   }

   static class b_2 extends k.d {
      public Object a(final k provider) {
         return l.a(new l.a_2() {
            public Object a(int id) {
               android.support.v4.i.a.c_2 info = provider.a(id);
               return info == null?null:info.a();
            }

            public List a(String text, int id) {
               // A null list stays null; otherwise each element is converted with a() in order, so
               // no element may be null.
               List infos = provider.a(text, id);
               ArrayList result;
               if(infos == null) {
                  result = null;
               } else {
                  result = new ArrayList();
                  int size = infos.size();

                  for(int i = 0; i < size; ++i) {
                     result.add(((android.support.v4.i.a.c_2)infos.get(i)).a());
                  }
               }

               return result;
            }

            public boolean a(int id, int action, Bundle arguments) {
               return provider.a(id, action, arguments);
            }
         });
      }
   }

   static class d implements k.a_2 {
      public Object a(k provider) {
         return null;
      }
   }

   static class c_2 extends k.d {
      public Object a(final k provider) {
         return m.a(new m.a_2() {
            public Object a(int id) {
               android.support.v4.i.a.c_2 info = provider.a(id);
               return info == null?null:info.a();
            }

            public List a(String text, int id) {
               List infos = provider.a(text, id);
               ArrayList result;
               if(infos == null) {
                  result = null;
               } else {
                  result = new ArrayList();
                  int size = infos.size();

                  for(int i = 0; i < size; ++i) {
                     result.add(((android.support.v4.i.a.c_2)infos.get(i)).a());
                  }
               }

               return result;
            }

            public boolean a(int id, int action, Bundle arguments) {
               return provider.a(id, action, arguments);
            }

            // Only the level-19 wrapper forwards b(int); on 16 to 18 it is never called.
            public Object b(int id) {
               android.support.v4.i.a.c_2 info = provider.b(id);
               return info == null?null:info.a();
            }
         });
      }
   }

   interface a_2 {
      Object a(k provider);
   }
}
