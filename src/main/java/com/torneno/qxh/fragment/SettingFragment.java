package com.torneno.qxh.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.torneno.qxh.R;
import com.torneno.qxh.activity.FeedBackActivity;
import com.torneno.qxh.activity.FingerDebugActivity;
import com.torneno.qxh.activity.HelpCenterActivity;
import com.torneno.qxh.activity.ScanActivity;
import com.torneno.qxh.feature.MobEventRecord;
import com.torneno.qxh.fragment.dialog.ActivationCodeDialogFragment;
import com.torneno.qxh.fragment.dialog.CopyrightDialogFragment;
import com.torneno.qxh.fragment.dialog.ReadRecordDialogFragment;
import com.torneno.qxh.listener.LeftMenuListener;
import com.torneno.qxh.utils.PackageUtils;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.utils.SharedPrefsUtil;
import com.torneno.qxh.view.SwitchButtonView;
import com.dravaren.basesdk.VTBaseSDKManager;

import me.jessyan.autosize.AutoSizeConfig;

public class SettingFragment extends BaseFragment {

    /** The tag. */
    public static final String TAG = "SettingFragment";

    /** The root view. */
    private View rootView;

    /** The listener. */
    private LeftMenuListener listener;

    private TextView tvVersionName;
    private LinearLayout llActivationCode; // 激活码布局, 不显示隐藏
    private View lineActivationCode; // 激活码布局, 不显示隐藏

    /**
     * State for the hidden version-text gesture: onClickStartTime is when the current five-second
     * window began, onClickEndTime holds the milliseconds elapsed since then rather than an end
     * time, and onClickCount is the taps counted in that window.
     */
    private long onClickStartTime = 0;
    private long onClickEndTime = 0;
    private int onClickCount = 0;

    private SwitchButtonView switchEye;
    private ActivationCodeDialogFragment mActivationCodeDialogFragment;
    private CopyrightDialogFragment mCopyrightDialogFragment;

    private LinearLayout llCopyright, llHelp;
    private LinearLayout llCanNotRead; // 解读失败
    private LinearLayout llBookReport; // 阅读报告
    private ImageView ivBookReportNew; // 阅读报告，新报告
    private ReadRecordDialogFragment mReadRecordDialog;

    private FragmentManager manager;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape swaps the design size to 640 by 360 dp, so AutoSize always scales against the
        // longer edge as width; this runs in onCreate, ahead of the inflation in onCreateView.
        if (ScreenUtil.isLand(mActivity)) {
            // 当前是横屏
            AutoSizeConfig.getInstance().setDesignHeightInDp(360);
            AutoSizeConfig.getInstance().setDesignWidthInDp(640);
        } else {
            AutoSizeConfig.getInstance().setDesignHeightInDp(640);
            AutoSizeConfig.getInstance().setDesignWidthInDp(360);
        }

        mCopyrightDialogFragment = new CopyrightDialogFragment();
        manager = getChildFragmentManager();
    }

    /* (non-Javadoc)
     * @see com.torneno.qxh.fragment.BaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.setting_fragment, container, false);

        initView(rootView);

        return rootView;
    }

    public void setListener(LeftMenuListener listener) {
        this.listener = listener;
    }

    public LeftMenuListener getListener() {
        return listener;
    }

    private void initView(View view) {
        llCopyright = view.findViewById(R.id.ll_copyright);
        switchEye = view.findViewById(R.id.switch_eye);
        tvVersionName = view.findViewById(R.id.tv_version_name);
        llActivationCode = view.findViewById(R.id.ll_activation_code);
        lineActivationCode = view.findViewById(R.id.line_activation_code);
        llBookReport = view.findViewById(R.id.ll_book_report);
        ivBookReportNew = view.findViewById(R.id.iv_book_report_new);
        llCanNotRead = view.findViewById(R.id.ll_can_not_read);
        // Goes through the startActivity override below, so the scan and help screens open without
        // animation.
        llCanNotRead.setOnClickListener(v -> startActivity(new Intent(getContext(), ScanActivity.class)));
        llHelp = view.findViewById(R.id.ll_help);
        llHelp.setOnClickListener(v -> startActivity(new Intent(getContext(), HelpCenterActivity.class)));

        // The new-report badge shows only while the stored flag is true; tapping the row clears
        // the flag and hides the badge.
        if (SharedPrefsUtil.getBookReportState(getContext())) {
            // 显示阅读报告
            ivBookReportNew.setVisibility(View.VISIBLE);
        }

        llBookReport.setOnClickListener(v -> {
            // The row is disabled before the dialog is shown so quick repeat taps cannot queue a
            // second show; showBookReportDialogFragment enables it again on each of its paths.
            llBookReport.setEnabled(false);
            SharedPrefsUtil.setBookReportState(getContext(), false);
            ivBookReportNew.setVisibility(View.GONE);
            showBookReportDialogFragment();
        });

        // 获取版本号
        String versionName = PackageUtils.getVersionName(mActivity);
        // 显示激活码输入框
        llActivationCode.setVisibility(View.VISIBLE);
        lineActivationCode.setVisibility(View.VISIBLE);
        llActivationCode.setOnClickListener(v -> showActivationCode());
        // 展示版本号
        tvVersionName.setText(getString(R.string.version, "亲小禾", versionName));
        tvVersionName.setOnClickListener(v -> {
            // Example: taps at 0, 1, 2, 3 and 4 s give counts 1 to 5 and the fifth opens
            // FeedBackActivity and sets the count back to 0; a tap more than 5000 ms after the
            // window start sets the count to 0 and starts a new window at that tap without
            // counting it, so the next tap becomes the first.
            if (onClickCount == 0) {
                onClickStartTime = System.currentTimeMillis();
            }
            onClickEndTime = System.currentTimeMillis() - onClickStartTime;
            if (onClickEndTime > 5000) {
                // 超过5秒，重置
                onClickCount = 0;
                onClickStartTime = System.currentTimeMillis();
            } else {
                // 5s 内点击 5 次，显示反馈页面
                onClickCount++;
                if (onClickCount == 5) {
                    onClickCount = 0;
                    startActivity(new Intent(getContext(), FeedBackActivity.class));
                }
            }
        });

        switchEye.setOnClickListener(v -> {
            // With no listener the tap is ignored, and no event is recorded either.
            if (listener == null) {
                return;
            }
            boolean flag = switchEye.isOpened();
            if (flag) {
                listener.openProtectEyeMode();
            } else {
                listener.closeProtectEyeMode();
            }

            // The event is keyed by the switch's view id, with OPEN or CLOSE taken from the same
            // isOpened value that chose the listener call.
            if (flag) {
                MobEventRecord.recordEvent(mActivity, switchEye.getId(), MobEventRecord.MobEventState.OPEN);
            } else {
                MobEventRecord.recordEvent(mActivity, switchEye.getId(), MobEventRecord.MobEventState.CLOSE);
            }
        });

        llCopyright.setOnClickListener(v -> {
            llCopyright.setEnabled(false);
            showCopyrightDialog();
        });

        // The switch starts from the stored eye-mode setting each time the view is built.
        isOpenProtectEyeMode = SharedPrefsUtil.getOpenEyeMode(getContext());
        switchEye.setOpened(isOpenProtectEyeMode);
    }

    private boolean isOpenProtectEyeMode = false;

    private void openFingerDebugActivity(View view) {
        startActivity(new Intent(getActivity(), FingerDebugActivity.class));
    }

    @Override
    public void startActivity(Intent intent) {
        // overridePendingTransition(0, 0) comes right after the launch, so neither the entering
        // nor the leaving screen animates.
        super.startActivity(intent);
        mActivity.overridePendingTransition(0,0);
    }

    /**
     * 查看阅读报告
     */
    private void showBookReportDialogFragment() {
        // The first call makes a new dialog; later calls look it up by tag in the child manager
        // and make a new one only if none is found there.
        if (mReadRecordDialog == null) {
            mReadRecordDialog = new ReadRecordDialogFragment();
        } else {
            mReadRecordDialog = (ReadRecordDialogFragment) getChildFragmentManager()
                    .findFragmentByTag(ReadRecordDialogFragment.class.getSimpleName());
            if (mReadRecordDialog == null) {
                mReadRecordDialog = new ReadRecordDialogFragment();
            }
        }
        // Already added means it is showing, so the row is just enabled again and nothing new is
        // added.
        if (mReadRecordDialog.isAdded()) {
            llBookReport.setEnabled(true);
            return;
        }
        // The dialog is shown under its class name as tag, with the read-record QR address taken
        // from the SDK manager.
        mReadRecordDialog.show(getChildFragmentManager(), ReadRecordDialogFragment.class.getSimpleName(),
                VTBaseSDKManager.getInstance().getReadRecordQRUrl());
        // Running the transaction at once makes isAdded true before the row is enabled again, so a
        // further tap takes the early return.
        getChildFragmentManager().executePendingTransactions();
        llBookReport.setEnabled(true);
    }

    /**
     * Show activation code input window.
     */
    private void showActivationCode() {
        // Here the tag lookup runs only while no dialog is cached; once a dialog is held, that
        // same instance is reused.
        if (mActivationCodeDialogFragment == null) {
            mActivationCodeDialogFragment = (ActivationCodeDialogFragment) getChildFragmentManager()
                    .findFragmentByTag(ActivationCodeDialogFragment.class.getSimpleName());
            if (mActivationCodeDialogFragment == null) {
                mActivationCodeDialogFragment = new ActivationCodeDialogFragment();
            }
        }
        // This row is never disabled, so a second tap while the dialog is up relies on this check
        // alone.
        if (mActivationCodeDialogFragment.isAdded()) {
            return;
        }
        mActivationCodeDialogFragment.show(getChildFragmentManager(), ActivationCodeDialogFragment.class.getSimpleName());
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * 版权信息
     */
    private void showCopyrightDialog() {
        // The click disabled the row, so it is enabled again before returning.
        if (mCopyrightDialogFragment == null) {
            llCopyright.setEnabled(true);
            return;
        }
        // Uses the child manager captured in onCreate, with the class simple name as tag. The show
        // is run at once, so a second tap finds the dialog added instead of adding it again.
        mCopyrightDialogFragment.show(manager, CopyrightDialogFragment.class.getSimpleName());
        manager.executePendingTransactions();
        llCopyright.setEnabled(true);
    }
}
