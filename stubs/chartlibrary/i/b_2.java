// Stand-in for the chart library's colour utilities: the colours the app passes, and a colour resource.
package chartlibrary.i;

import android.content.Context;

public class b_2 {
    public static final int g = 0xFFE53935; // red
    public static final int e = 0xFF43A047; // green
    public static final int c = 0xFF1E88E5; // blue
    public static final int d_3 = 0xFF424242; // axes

    public static int a(Context context, int colorId) {
        return context.getResources().getColor(colorId, null);
    }
}
