package com.torneno.qxh.fragment.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.torneno.qxh.R;
import com.torneno.qxh.audiotips.ClickAudioListener;

public class CopyrightDialogFragment extends BaseDialogFragment {


    @Override
    protected View setContentView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_copyright,null);
        ImageView ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Only delegates, so the base still skips the add when a dialog under the same tag is
        // already showing.
        super.show(manager, tag);
    }

    @Override
    protected boolean isCancelAdapt() {
        //有图片资源，进行AutoSize适配
        return false;
    }
}
