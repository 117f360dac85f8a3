/*
 * STAND-IN for the map engine's OpenGL renderer (its native library is not to be had): a plain view
 * that takes the slice textures and frame requests MapBackgroundTexture hands it, counts them and
 * draws nothing. It tells its surface callback that the surface is there once it is attached.
 */
package com.zalmevex.mapview.cobject;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MapGLView extends View {
    /** textures taken, by kind: 0 undermost, 1 unknown slice, 2 slice */
    public final int[] textures = new int[3];
    public int frames;
    private SurfaceHolder.Callback surfaceCallback;

    public MapGLView(Context context) {
        super(context);
    }

    public void setSurfaceCallback(final SurfaceHolder.Callback callback) {
        surfaceCallback = callback;
        if (callback != null && isAttachedToWindow()) {
            // as a real surface: the callback hears of it later, after its setter's caller has finished
            post(new Runnable() {
                @Override
                public void run() {
                    if (surfaceCallback == callback && isAttachedToWindow()) {
                        callback.surfaceCreated(null);
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (surfaceCallback != null) {
            // The holder passed is null, whereas Android surfaces hand their callbacks a
            // SurfaceHolder, so callbacks here must not use it.
            surfaceCallback.surfaceCreated(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (surfaceCallback != null) {
            surfaceCallback.surfaceDestroyed(null);
        }
        super.onDetachedFromWindow();
    }

    public int createSliceTexture(int kind, SliceImageInfo info, int target, int level, int internalFormat, int width,
                                  int height, int border, int format, int type, ByteBuffer pixels) {
        if (pixels == null || kind < 0 || kind > 2) {
            return -1;
        }
        textures[kind]++;
        return 0;
    }

    public void drawFrame() {
        frames++;
        postInvalidate();
    }

    /** The visible slices still missing: none, as nothing is drawn. */
    public ArrayList<SliceImageInfo> refreshMapTexture() {
        return new ArrayList<>();
    }

    public static class SliceImageInfo {
        public int level;
        public int x;
        public int y;
    }
}
