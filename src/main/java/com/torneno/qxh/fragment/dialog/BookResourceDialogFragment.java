/*
 * Lets the user pick one book resource library from a list and asks the SDK to switch the book to
 * it. The caller passes the list and the index to preselect through the four-argument show, which
 * copies the list and records the choice before adding the fragment. When the view is created, the
 * window becomes a side panel in landscape or a bottom sheet in portrait. The adapter starts with
 * the preselected row, and each row click moves both the highlight and the current choice.
 * Confirming sends the current choice to VTBaseSDKManagerExt, reports the outcome to the listener
 * and closes the dialog either way.
 */
package com.torneno.qxh.fragment.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torneno.qxh.R;
import com.torneno.qxh.adapter.RvBookResourceAdapter;
import com.torneno.qxh.audiotips.ClickAudioListener;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.utils.ViewUtil;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.service.basecloud.callback.BookResourceLibraryUpdateCallback;
import com.dravaren.basesdk.service.basecloud.entity.BookResourceLibraryInfoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 图书资源选择（选择并更新至对应的图书资源库)
 *
 * 使用：
 *  1). 调用 show方法，传入sdk提供的库对象列表，和初始化选择的图书资源索引。
 *      bookResourceDialogFragment.show(getSupportFragmentManager(), tag, 对象列表, 索引);
 *  2). 提供图书转换后处理监听器 ，设置监听器。
 *      bookResourceDialogFragment.setBookResourceListener(new BookResourceDialogFragment.IBookResourceListener());
 */
public class BookResourceDialogFragment extends DialogFragment {


    protected final String TAG = this.getClass().getSimpleName();

    private View mView;
    private View mDecorView;
    private IBookResourceListener bookResourceListener;

    /**
     * 仓库转换成功后的监听
     */
    public interface IBookResourceListener {
        /**
         * 选择转换成功
         */
        void onBookResource(BookResourceLibraryInfoEntity entity);

        /**
         * 转换失败
         */
        void onBookResourceFailure(int errorCode, String errorInfo);

    }


    RecyclerView rvBookResource;
    private List<BookResourceLibraryInfoEntity> bookResourceLibraryInfoEntities;
    private RvBookResourceAdapter rvBookResourceAdapter;
    private TextView tvOk;

    /**
     * 初始选中的图书资源索引
     */
    private int currentBookResourceIndex;

    /**
     * 当前选中的图书仓库对象
     */
    private BookResourceLibraryInfoEntity mCurrentBookResource;


    /**
     * 显示弹窗
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        DialogFragment fragment = (DialogFragment) manager.findFragmentByTag(tag);
        // Same guard as BaseDialogFragment.show, repeated because this class extends
        // DialogFragment directly: a dialog already showing under the tag blocks the add.
        if (fragment != null && fragment.isAdded() && fragment.getDialog() != null && fragment.getDialog().isShowing()) {
            return;
        }
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            LogUtils.e(TAG, "show:" + e.getLocalizedMessage());
        }
    }

    @Override
    public void dismiss() {
        try {
            // A dismiss that throws, as it does after the state is saved, falls back to
            // dismissAllowingStateLoss.
            super.dismiss();
        } catch (Exception e) {
            super.dismissAllowingStateLoss();
            LogUtils.e(TAG, e.getLocalizedMessage());
        }
    }

    public void setBookResourceListener(IBookResourceListener bookResourceListener) {
        this.bookResourceListener = bookResourceListener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before onCreateDialog builds the dialog, so the landscape full-screen
        // theme is chosen here; portrait keeps the default style.
        if (ScreenUtil.isLand(getContext())) {
            //如果是横屏
            setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // DialogFragment builds its dialog before onCreateView, so initDialog below can already
        // use getDialog().
        mView = inflater.inflate(R.layout.dialog_book_resource_select, container, false);
        rvBookResource = mView.findViewById(R.id.rv_book_resource);
        tvOk = mView.findViewById(R.id.tv_ok);
        tvOk.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                updateBookResource();
            }
        });
        //保持宽高比
        tvOk.post(() -> {
            int tvOkHeight = tvOk.getHeight();
            int tvOkWidth = (int) (tvOkHeight * 6.9714284f);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvOk.getLayoutParams();
            layoutParams.width = tvOkWidth;
            tvOk.setLayoutParams(layoutParams);
        });
        initDialog();
        return mView;
    }


    /**
     * 请求sdk转换图书资源
     */
    private void updateBookResource() {
        if (mCurrentBookResource != null) {
            // The SDK receives the book id and the library id of the current choice; both outcomes
            // report to the listener first and then close the dialog.
            VTBaseSDKManagerExt.getInstance().updateBookRepo(mCurrentBookResource.getBookId(), mCurrentBookResource.getId(), new BookResourceLibraryUpdateCallback() {
                @Override
                public void updateBookResourceLibrarySuccess() {
                    if (bookResourceListener != null) {
                        bookResourceListener.onBookResource(mCurrentBookResource);
                    }
                    dismiss();
                }

                @Override
                public void updateBookResourceLibraryFailure(int errorCode, String errorInfo) {
                    if (bookResourceListener != null) {
                        bookResourceListener.onBookResourceFailure(errorCode, errorInfo);
                    }
                    dismiss();
                }
            });
        } else {
            dismiss();
        }
    }

    /**
     * 显示列表
     */
    public void show(FragmentManager manager, String tag, List<BookResourceLibraryInfoEntity> entityList, int currentBookResourceIndex) {
        // The list object is reused across calls: old entries are cleared and the caller's entries
        // copied in, so later adds or removes on entityList do not reach the dialog.
        if (bookResourceLibraryInfoEntities != null) {
            bookResourceLibraryInfoEntities.clear();
        } else {
            bookResourceLibraryInfoEntities = new ArrayList<>();
        }
        bookResourceLibraryInfoEntities.addAll(entityList);
        this.currentBookResourceIndex = currentBookResourceIndex;
        // The index must lie within the list; an empty list or an out-of-range index throws here,
        // before anything is shown.
        mCurrentBookResource = entityList.get(currentBookResourceIndex);
        show(manager, tag);
    }


    private void initDialog() {
        mDecorView = getDialog().getWindow().getDecorView();
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        //判断横竖屏，设置弹窗位置
        if (ScreenUtil.isLand(getContext())) {
            //侧边栏
            lp.gravity = Gravity.END;
            lp.windowAnimations = R.style.window_right_anim_style;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = ScreenUtil.dip2px(getContext(), 228);
        } else {
            //底部
            lp.gravity = Gravity.BOTTOM;
            lp.windowAnimations = R.style.window_bottom_anim_style;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.6f);

        window.setAttributes(lp);
        // Zero decor padding lets the layout reach the window edges, and FLAG_FULLSCREEN hides the
        // status bar over the dialog.
        mDecorView.setPadding(0, 0, 0, 0);
        //全屏显示
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initAdapter();

    }

    /**
     * 设置适配器(默认选中)
     */
    private void initAdapter() {
        // When the plain two-argument show was used, no list was given, so an empty list is shown
        // with index 0 marked.
        if (bookResourceLibraryInfoEntities == null) {
            bookResourceLibraryInfoEntities = new ArrayList<>();
        }
        rvBookResourceAdapter = new RvBookResourceAdapter(getContext(), bookResourceLibraryInfoEntities, (position, holder) -> {
            rvBookResourceAdapter.setCurrentPosition(position);
            mCurrentBookResource = bookResourceLibraryInfoEntities.get(position);
        });
        rvBookResourceAdapter.setCurrentPosition(currentBookResourceIndex);
        if (rvBookResource != null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            rvBookResource.setLayoutManager(linearLayoutManager);
            rvBookResource.setAdapter(rvBookResourceAdapter);
        }
    }


    @Override
    public void onStart() {
        // The window stays non-focusable while super.onStart shows it and hideBottomUIMenu runs,
        // so the bar-hiding settings are in place before it can take focus. Clearing the flag
        // afterwards lets the dialog accept input again.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.onStart();
        if (getDialog().getWindow() != null) {
            ViewUtil.hideBottomUIMenu(getDialog().getWindow());
        }
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }
}
