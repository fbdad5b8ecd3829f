// Stand-in for the chart library's line chart data: the lines and the two axes.
package chartlibrary.f;

import java.util.List;

public class f {
    public final List<e> lines;
    public b_2 axisX;
    public b_2 axisY;

    public f(List<e> lines) {
        this.lines = lines;
    }

    public void a(b_2 axis) {
        axisX = axis;
    }

    public void b(b_2 axis) {
        axisY = axis;
    }
}
