// Stand-in for the chart library's line: its points, colour and the styling calls made on it.
package chartlibrary.f;

import java.util.ArrayList;
import java.util.List;

public class e {
    public final List<g> points;
    public int color = 0xFF000000;
    public boolean filled;
    public boolean cubic;
    public boolean hasPoints = true;
    public int strokeWidth = 3;

    // null points make an empty line
    public e(List<g> points) {
        this.points = points == null ? new ArrayList<g>() : points;
    }

    public e a(int color) {
        this.color = color;
        return this;
    }

    public e c(boolean filled) {
        this.filled = filled;
        return this;
    }

    public e a(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public e b(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public e b(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
