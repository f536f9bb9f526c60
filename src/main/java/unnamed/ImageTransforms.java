/*
 * Provides a dp-to-pixel conversion and two Picasso transformations: one cuts a horizontal band
 * out of a bitmap, the other redraws it as a rounded rectangle inset by a margin. Each
 * transformation returns a new bitmap and recycles the source it replaces, as Picasso expects of a
 * Transformation.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;

import com.squareup.picasso.Transformation;

public class ImageTransforms {
    public static int dpToPx(Context context, int dp) {
        // The scale is the horizontal screen dpi over the 160 dpi baseline, so at 320 xdpi it is
        // 2.0 and 8 dp returns 16 px.
        float density = context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }

    public static class CenterCropTransform implements Transformation {
        @Override
        public String key() {
            // The key is a constant, so Picasso's cache treats every instance of this crop as the
            // same transformation.
            return "yt-transform";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // Keeps the band that starts 14% down and spans 73% of the height, dropping the top
            // 14% and bottom 13%; for a 360 px tall source this starts at row 50 and keeps 262
            // rows.
            Bitmap result = Bitmap.createBitmap(
                    source,
                    0,
                    (int) (source.getHeight() * 0.14),
                    source.getWidth(),
                    (int) (source.getHeight() * 0.73));

            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }

            return result;
        }
    }

    public static class RoundedCornersTransform implements Transformation {
        private final int radius;
        private final int margin;

        public RoundedCornersTransform(final int radius, final int margin) {
            this.radius = radius;
            this.margin = margin;
        }

        @Override
        public String key() {
            // The key includes both settings, so images with a different radius or margin are
            // cached separately.
            return "rounded(radius=" + radius + ", margin=" + margin + ")";
        }

        @Override
        public Bitmap transform(final Bitmap source) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            // A new ARGB_8888 bitmap starts fully transparent, so everything outside the rounded
            // rectangle, including the margin strip, stays clear.
            final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            // The clamped shader paints source pixels at their own positions, so the shape cuts
            // the image rather than scaling it.
            canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

            if (source != output) {
                source.recycle();
            }

            return output;
        }
    }
}
