/*
 * Crops a bitmap to a centered square and draws it as an anti-aliased circle, optionally ringed by
 * a border of the given width and color. As a Picasso Transformation, it returns a new bitmap and
 * recycles the source.
 */
package actions;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    private int borderWidth;
    private int borderColor;

    public CircleTransform(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    public String key() {
        // Cache key from border width and color; the separator keeps width 1 color 23 and width
        // 12 color 3 apart.
        return String.valueOf(borderWidth) + "_" + String.valueOf(borderColor);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The output side is the shorter source side, e.g. a 200x120 source gives a 120x120
        // result.
        int size = Math.min(source.getWidth(), source.getHeight());

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if(source.getWidth() != source.getHeight()) {
            // center the source on the square
            Matrix matrix = new Matrix();
            // For 200x120 the shader shifts by (-40, 0), so the middle 120 columns land on the
            // square; integer division drops half a pixel when the difference is odd.
            matrix.setTranslate(-(source.getWidth() - size) / 2, -(source.getHeight() - size) / 2);
            shader.setLocalMatrix(matrix);
        }
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float x1 = size / 2f;
        float y1 = size / 2f;

        // The radius is pulled in by half the border, so a stroke of that width centered on it
        // ends exactly at the bitmap edge: size 100 and border 4 give radius 48 and a ring from 46
        // to 50.
        float r2 = (size - borderWidth) / 2f;

        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(x1, y1, r2, paint);

        if (borderWidth > 0) {
            Paint borderPaint = new Paint();
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(borderWidth);
            canvas.drawCircle(x1, y1, r2, borderPaint);
        }

        // Picasso requires the input to be recycled when a different bitmap is returned, so the
        // source must not be used after this.
        source.recycle();
        return bitmap;
    }

}
