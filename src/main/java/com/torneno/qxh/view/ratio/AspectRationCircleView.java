/*
 * Overlays one green filled dot of radius 5 on a view. drawPoint receives a point in the
 * coordinates of a decoded, rotated and flipped frame. It rescales that point into this view's
 * size using the frame's dimensions, then requests a redraw through postInvalidate, which can be
 * called from any thread. draw paints the dot after the normal view content, and -1 on either
 * coordinate means no dot.
 */
package com.torneno.qxh.view.ratio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.common.utils.BitmapUtils;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;

public class AspectRationCircleView extends View {

    private Paint paint;
    /**
     * -1 marks "no point", so the dot stays hidden until drawPoint is called with real
     * coordinates.
     */
    private float circleX = -1, circleY = -1;
    /**
     * Sizes from the incoming measure specs, not the final measured size, used as the target scale
     * for the point.
     */
    private float width, height;
    private byte[] data;

    public AspectRationCircleView(Context context) {
        super(context);
        initPaint();
    }

    public AspectRationCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public AspectRationCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
    }

    /**
     * When both coordinates differ from -1, data must be a decodable image, because handlePoint
     * decodes it on the caller's thread to read its size.
     */
    public void drawPoint(byte[] data, float x, float y) {
        circleX = x;
        circleY = y;
        this.data = data;

        if (x != -1 && y != -1) {
            handlePoint();
        }

        postInvalidate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A point whose scaled coordinates are -1 is hidden, as is the point before any call.
        if (circleY != -1 && circleX != -1) {
            canvas.drawCircle(circleX, circleY, 5, paint);
        }
    }

    private void handlePoint() {
        Bitmap bitmap = generateBitmap(data);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Scale is view size over frame size, e.g. a 1080x720 view and a 640x480 frame give 1.6875
        // and 1.5, so point (320, 240) becomes (540, 360).
        float widthScale = this.width / width;
        float heightScale = this.height / height;

        circleX = circleX * widthScale;
        circleY = circleY * heightScale;
    }

    /**
     * Uses the same rotation rule as the frame view, so the size read here matches the frame that
     * is displayed; rotating by 90 or 270 swaps width and height.
     */
    private Bitmap generateBitmap(byte[] data) {
        String cloudParams = DeviceConfig.getCloudParams();
        int rotate = 0;
        int fliptype = 0;

        if (cloudParams != null) {
            DeviceConfigEntity.CloudParam params = new Gson().fromJson(cloudParams, DeviceConfigEntity.CloudParam.class);
            rotate = 360 - params.getRotate();
            fliptype = params.getFlip_type();
        }

        return BitmapUtils.rotateAndFlipBitmap(BitmapFactory.decodeByteArray(data, 0, data.length),
                rotate, fliptype);
    }
}
