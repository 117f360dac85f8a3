/*
 * A spinner of twelve petal shapes arranged around the view's center, each drawn with its own
 * alpha. An infinite one-second animator, started in every constructor, sweeps a shared value from
 * 0 to 255. Each update shifts that value per petal and invalidates the view. onDraw builds the
 * petal paths once from the measured size on the first draw, then paints each petal with the
 * shared Paint at that petal's alpha.
 */
package com.github.lorsavan.libs;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View implements ValueAnimator.AnimatorUpdateListener {

    private ValueAnimator animator;
    private Paint paint;
    protected int width, height;
    private int pathCount = 12;
    protected Path[] paths = new Path[pathCount];
    private int paintColor = Color.WHITE;
    /**
     * This is set on the first draw, and the paths are not rebuilt if the view is later resized.
     */
    private boolean pathsBuilt = false;
    private int[] alphas = new int[pathCount];

    public LoadingView(Context context) {
        super(context);
        initAnimator();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }

    /**
     * Creates the single Paint lazily with the stored color, then sets only the alpha on each
     * call, so all petals share one Paint that is changed between drawPath calls.
     */
    private Paint obtainPaint(int alpha) {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1);
            paint.setColor(Color.BLACK);
            paint.setTextSize(20);
            paint.setColor(paintColor);
        }
        paint.setAlpha(alpha);
        return paint;
    }

    private void buildPaths() {
        for (int i = 0; i < pathCount; i++) {
            Path path = new Path();
            // height / 10 and height / 20 are integer divisions, while height / pathLength is a
            // float. With height 100, the top arc box spans 0..10 and the bottom arc is centered
            // at 31.25.
            path.moveTo(0, height / 10);
            addTopArc(path);
            path.lineTo(height / 10, height / pathLength);
            addBottomArc(path);
            path.lineTo(0, height / 20);
            Matrix matrix = new Matrix();
            // The post calls apply in order: each petal is halved, moved to the top center, then
            // rotated about the view's center by 360 / 12 = 30 degrees times its index.
            matrix.postScale(0.5f, 0.5f);
            //缩放之后右移 右移之后下移
            matrix.postTranslate(width / 2 - height / 30, height / 8);
            matrix.postRotate(360 / pathCount * i, width / 2, height / 2);
            path.transform(matrix);
            paths[i] = path;
        }
    }


    private void addTopArc(Path path) {
        path.addArc(new RectF(0, 0, height / 10, height / 10), 0, -180);
    }

    /**
     * Divides height to place the bottom arc. A change takes effect only if made before the first
     * draw builds the paths.
     */
    public float pathLength = 3.2f;

    public float getPathLength() {
        return pathLength;
    }

    public void setPathLength(float pathLength) {
        this.pathLength = pathLength;
    }

    private void initAnimator() {
        animator = ValueAnimator.ofInt(0, 255);
        animator.setDuration(1000);
        animator.setInterpolator(null);
        // A null interpolator makes the alpha sweep linear.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(this);
        for (int i = 0; i < pathCount; i++) {
            alphas[i] = 255;
        }
        animator.start();
    }

    private void addBottomArc(Path path) {
        path.addArc(new RectF(0, height / pathLength - height / 20, height / 10, height / pathLength + height / 20), 0, 180);
    }

    public void cancel() {
        animator.cancel();
    }

    public void start() {
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each petal's alpha is the shared value offset by its index share of 255, wrapped back
        // into range; e.g. j = 6 gives offset 127, and at value = 200 that is 327 - 255 = 72.
        int value = (int) animation.getAnimatedValue();
        for (int j = 0; j < alphas.length; j++) {
            int alpha = (int) ((float) j / pathCount * 255) + value;
            if (alpha > 255) {
                alphas[j] = alpha - 255;
            } else {
                alphas[j] = alpha;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        if (!pathsBuilt) {
            buildPaths();
            pathsBuilt = true;
        }
        for (int i = 0; i < paths.length; i++) {
            canvas.drawPath(paths[i], obtainPaint(alphas[i]));
        }
    }

    /**
     * Before the first draw, the color is stored for obtainPaint; after that, it is set directly
     * on the existing Paint.
     */
    public void setPaintColor(int color) {
        if (paint == null) {
            paintColor = color;
        } else {
            paint.setColor(color);
        }
    }
}
