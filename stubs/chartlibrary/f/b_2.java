// Stand-in for the chart library's axis: whether it draws its line, its name and its colour.
package chartlibrary.f;

public class b_2 {
    public boolean hasLines;
    public String name = "";
    public int color = 0xFF000000;

    public b_2 a(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public b_2 a(String name) {
        this.name = name;
        return this;
    }

    public b_2 a(int color) {
        this.color = color;
        return this;
    }
}
