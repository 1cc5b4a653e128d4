/*
 * Robolectric shadows that log every bitmap upload and frame-buffer blit into static lists, so
 * rendering can be checked without a GPU. The lists are shared by all tests and outlive each one,
 * so callers clear them first, as RoxLoadOperationTest does in setUp.
 */
package ly.img.android;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the bitmap uploads and frame buffer blits, which are no-ops under Robolectric. */
public class GlRecorder {
    public static final List<Bitmap> uploads = new ArrayList<>();
    public static final List<List<Integer>> blits = new ArrayList<>();

    @Implements(GLUtils.class)
    public static class ShadowGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            uploads.add(bitmap);
        }
    }

    @Implements(GLES30.class)
    public static class ShadowGLES30 {
        @Implementation
        protected static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
            // Keeps only the source and destination rectangles; mask and filter are dropped.
            blits.add(List.of(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1));
        }
    }
}
