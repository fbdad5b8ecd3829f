// Stand-in for the chart library's point value (the library itself can't run here): x and y.
package chartlibrary.f;

public class g {
    public final float x;
    public final float y;

    public g(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
