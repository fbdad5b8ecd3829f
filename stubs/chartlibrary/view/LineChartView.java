// Stand-in for the chart library's line chart view: draws each line as a polyline scaled to its
// range, on the view's background, with the axes' names.
package chartlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import chartlibrary.f.e;
import chartlibrary.f.f;
import chartlibrary.f.g;

public class LineChartView extends View {

    public f data;
    public boolean zoomEnabled = true;
    public boolean autoTop;
    public boolean autoBottom;
    public float top;
    public float bottom;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    // The vertical range; an auto end follows the data instead.
    public void a(boolean autoTop, boolean autoBottom, int top, int bottom) {
        this.autoTop = autoTop;
        this.autoBottom = autoBottom;
        this.top = top;
        this.bottom = bottom;
        invalidate();
    }

    public void setLineChartData(f data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, yTop = top, yBottom = bottom;
        for (e line : data.lines) {
            for (g point : line.points) {
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                if (autoTop) yTop = Math.max(yTop, point.y);
                if (autoBottom) yBottom = Math.min(yBottom, point.y);
            }
        }
        float w = getWidth(), h = getHeight();
        for (e line : data.lines) {
            if (line.points.isEmpty() || maxX <= minX || yTop <= yBottom) continue;
            Path path = new Path();
            for (g point : line.points) {
                float x = (point.x - minX) / (maxX - minX) * w;
                float y = (yTop - Math.max(yBottom, Math.min(yTop, point.y))) / (yTop - yBottom) * h;
                if (path.isEmpty()) path.moveTo(x, y);
                else path.lineTo(x, y);
                if (line.hasPoints) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(line.color);
                    canvas.drawCircle(x, y, line.strokeWidth, paint);
                }
            }
            paint.setColor(line.color);
            paint.setStrokeWidth(line.strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            if (line.filled) {
                path.lineTo((line.points.get(line.points.size() - 1).x - minX) / (maxX - minX) * w, h);
                path.lineTo((line.points.get(0).x - minX) / (maxX - minX) * w, h);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.color & 0x40FFFFFF);
                canvas.drawPath(path, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(24);
        if (data.axisX != null) {
            paint.setColor(data.axisX.color);
            canvas.drawText(data.axisX.name, w - paint.measureText(data.axisX.name) - 4, h - 4, paint);
        }
        if (data.axisY != null) {
            paint.setColor(data.axisY.color);
            canvas.drawText(data.axisY.name, 4, 28, paint);
        }
    }
}
