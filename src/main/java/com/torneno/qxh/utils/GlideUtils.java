/*
 * Loads a URL into an ImageView through Glide, with the same error and placeholder image on every
 * request and Glide's automatic disk caching. One shared instance is reached through getInstance.
 * The three-argument loadBitmap uses the stored options. Each loadCircleBitmap overload builds
 * fresh options that center-crop and then round the corners, then hands them to the four-argument
 * loadBitmap.
 */
package com.torneno.qxh.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.torneno.qxh.R;
import com.torneno.qxh.view.BlackWhiteTransformation;

public class GlideUtils {
    /**
     * Default options for the three-argument loadBitmap, built once per instance; since the
     * instance is shared, every such call gets the same center crop with no corner rounding.
     */
    RequestOptions options = new RequestOptions()
            .error(R.mipmap.ic_error)
            .placeholder(R.mipmap.ic_error)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

    /**
     * The holder class is loaded on the first call, so the single instance is created lazily, and
     * the JVM's class initialization makes that creation happen once.
     */
    public static GlideUtils getInstance() {
        return Instance.instance;
    }

    private static class Instance {
        private static final GlideUtils instance = new GlideUtils();
    }

    /**
     * All loads end here: Glide.with(context) ties the request to that context's lifecycle, and
     * into(imageView) replaces any earlier request on the same view.
     */
    public void loadBitmap(Context context, ImageView imageView, String strUrl, RequestOptions options) {
        Glide.with(context).load(strUrl).apply(options).into(imageView);
    }

    public void loadCircleBitmap(Context context, ImageView imageView, String strUrl) {
        RoundedCorners roundedCorners = new RoundedCorners(ScreenUtil.dip2px(context, 9f));
        // MultiTransformation applies its parts in order, so the bitmap is cropped to the view's
        // shape before the 9 dp corners are cut; reversed, the crop would trim the rounded corners
        // off.
        MultiTransformation<Bitmap> multi = new MultiTransformation<>(new CenterCrop(), roundedCorners);
        RequestOptions requestOptions = new RequestOptions()
                .error(R.mipmap.ic_error)
                .placeholder(R.mipmap.ic_error)
                .transform(multi)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        loadBitmap(context, imageView, strUrl, requestOptions);
    }

    public void loadCircleBitmap(Context context, ImageView imageView, String strUrl, int width, int height) {
        RoundedCorners roundedCorners = new RoundedCorners(ScreenUtil.dip2px(context, 9f));
        //通过RequestOptions扩展功能,override:采样率,因为ImageView就这么大,可以压缩图片,降低内存消耗
        MultiTransformation<Bitmap> multi = new MultiTransformation<>(new CenterCrop(), roundedCorners);
        RequestOptions requestOptions = new RequestOptions()
                .error(R.mipmap.ic_error)
                .placeholder(R.mipmap.ic_error)
                .transform(multi)
                .override(width, height)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        loadBitmap(context, imageView, strUrl, requestOptions);
    }

    public void loadCircleBitmap(Context context, ImageView imageView, String strUrl, float radius) {
        // Radius is in dp; one under a pixel, such as 0, gives square corners, as RoundedCorners
        // takes only a positive radius.
        int radiusPx = ScreenUtil.dip2px(context, radius);
        MultiTransformation<Bitmap> multi = radiusPx > 0
                ? new MultiTransformation<>(new CenterCrop(), new RoundedCorners(radiusPx))
                : new MultiTransformation<>(new CenterCrop());
        RequestOptions requestOptions = new RequestOptions()
                .error(R.mipmap.ic_error)
                .placeholder(R.mipmap.ic_error)
                .transform(multi)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        loadBitmap(context, imageView, strUrl, requestOptions);
    }

    public void loadCircleBitmap(Context context, ImageView imageView, String strUrl, int width, int height, boolean isBlackWhite) {
        RoundedCorners roundedCorners = new RoundedCorners(ScreenUtil.dip2px(context, 9f));
        MultiTransformation<Bitmap> multi = null;
        //通过RequestOptions扩展功能,override:采样率,因为ImageView就这么大,可以压缩图片,降低内存消耗
        if (isBlackWhite) {
            BlackWhiteTransformation blackWhiteTransformation = new BlackWhiteTransformation();
            // The order is crop, then BlackWhiteTransformation, then corners, so the corners are
            // cut last on the final bitmap; with the flag off this matches the overload that takes
            // only width and height.
            multi = new MultiTransformation<>(new CenterCrop(), blackWhiteTransformation, roundedCorners);
        } else {
            multi = new MultiTransformation<>(new CenterCrop(), roundedCorners);
        }
        RequestOptions requestOptions = new RequestOptions()
                .error(R.mipmap.ic_error)
                .placeholder(R.mipmap.ic_error)
                .transform(multi)
                .override(width, height)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        loadBitmap(context, imageView, strUrl, requestOptions);
    }

    public void loadBitmap(Context context, ImageView imageView, String strUrl) {
        Glide.with(context).load(strUrl).apply(options).into(imageView);
    }
}
