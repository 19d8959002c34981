/*
 * Shows a mini program QR code image loaded from a URL passed in the launching intent, under an
 * underlined prompt that opens QRCodeScanActivity and forwards the same URL. The URL is read once
 * in onCreate. The image is loaded again on every onResume, but only when the URL is non-null.
 * Sizing follows the CustomAdapt settings, which change with screen orientation.
 */
package com.torneno.qxh.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torneno.qxh.AppActivityMgr;
import com.torneno.qxh.R;
import com.torneno.qxh.utils.GlideUtils;
import com.torneno.qxh.utils.ScreenUtil;

import me.jessyan.autosize.internal.CustomAdapt;

public class AdActivateActivity extends BaseActivity implements CustomAdapt {
    private static final String TAG = AdActivateActivity.class.getSimpleName();
    private LinearLayout llGotoQrCode;
    private TextView tvTips;
    private ImageView ivQrcode;
    @Nullable
    private String mMiniProgramQRCodeUrl;
    private Context mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activate_activity);
        mContext = this;
        mMiniProgramQRCodeUrl = getIntent().getStringExtra("mini_program_qrcode_url");
        AppActivityMgr.getInstance().addActivity(this);
        // Must run after setContentView, otherwise the findViewById lookups below would return
        // null.
        initView();
    }

    private void initView() {
        ivQrcode = findViewById(R.id.iv_mini_program_qrcode);
        tvTips = findViewById(R.id.tv_goto_qrcode_tips);
        // Wrapping the string in u tags makes Html.fromHtml render the prompt underlined, like a
        // link.
        tvTips.setText(Html.fromHtml("<u>"+getString(R.string.goto_qrcode_tips)+"</u>"));
        llGotoQrCode = findViewById(R.id.ll_goto_qrcode);
        llGotoQrCode.setOnClickListener(v->{
           Intent intent = new Intent(mContext,QRCodeScanActivity.class);
           // The URL is forwarded as received, including when it is null.
           intent.putExtra("mini_program_qrcode_url",mMiniProgramQRCodeUrl);
           startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mMiniProgramQRCodeUrl!=null){
            GlideUtils.getInstance().loadBitmap(this,ivQrcode,mMiniProgramQRCodeUrl);
        }
    }

    @Override
    public float getSizeInDp() {
        // Design height in dp, because isBaseOnWidth returns false: 360 in landscape and 640 in
        // portrait.
        if(ScreenUtil.isLand(this)){
            return 360;
        }else{
            return 640;
        }
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }
}
