/*
 * Hosts the main screen: a ViewPager holding a preview page and, on Android 6.0 and up, a second
 * page, with dot indicators, a settings button, a signal indicator, a hidden log-upload trigger
 * and a button that opens a WeChat mini program. onCreateView builds the handler before initView,
 * so the pre-6.0 show-view message can be posted, then subscribes to the signal bus and installs
 * the SDK latency listener. Latency from the listener and values from the bus both end in
 * SignalState, with the last latency kept in the rtt field. Swiping stays off until a
 * HANDLER_SHOW_VIEW message runs showView.
 */
package com.torneno.qxh.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.torneno.qxh.R;
import com.torneno.qxh.activity.BRBaseActivity;
import com.torneno.qxh.adapter.VPFragmentAdapter;
import com.torneno.qxh.audiotips.ClickAudioListener;
import com.torneno.qxh.feature.MobEventRecord;
import com.torneno.qxh.fragment.dialog.LoadingFragment;
import com.dravaren.basesdk.utils.LiveDataBus1;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ProtectEyeModuleUtils;
import com.torneno.qxh.utils.SharedPrefsUtil;
import com.torneno.qxh.utils.ZipUtil;
import com.torneno.qxh.view.AutoViewPager;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.basesdk.network.urlswitch.UrlGenerator;
import com.dravaren.basesdk.service.base.BaseEntityT;
import com.dravaren.basesdk.service.log.callback.UploadLogCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainFragment extends BaseFragment {
    public static final String TAG = MainFragment.class.getSimpleName();

    /**
     * The only message code ViewHandler acts on; messages with any other what value are ignored.
     */
    private static final int HANDLER_SHOW_VIEW = 2;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
    public static final String HOST = "HOST";
    private PreviewFragment mPreviewFragment;
    private UnityFragment mUnityFragment;
    private AutoViewPager vp;
    private LinearLayout llSelectPoint;
    private ImageView ivSetting;
    private TextView tvTransmissionTime;
    private ImageView ivSignalType;
    private ImageView iv_borrowb_book;       // 借阅电子图书
    private View viewBg;
    private ViewHandler viewHandler;
    private List<Fragment> fragmentList;
    private ImageView ivHomepage;
    private ImageView ivPreview;
    public static final long DEFAULT_NET_INIT_TIME = 0L;
    /**
     * Ceiling for the shown latency: listener values above 8000 are cut to 8000.
     */
    public static final long DEFAULT_NET_TIMEOUT = 8000L;
    /**
     * Last latency from the SDK listener, 0 until the first report; it is passed as the second
     * argument to SignalState alongside bus values.
     */
    private long rtt = DEFAULT_NET_INIT_TIME;
    private SignalState mSignalState;
    private TextView tvHost;
    private TextView tvSaveLog;
    /**
     * Tap-burst state for the hidden log upload: the start of the current burst, the time elapsed
     * since that start, and the taps counted so far.
     */
    private long onClickStartTime = 0L;
    private long onClickEndTime = 0L;
    private int onClickCount = 0;
    private LoadingFragment mLoadingFragment;

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both pages are created once per fragment instance, before onCreateView places them in
        // the adapter list.
        mUnityFragment = new UnityFragment();
        mPreviewFragment = new PreviewFragment();
    }

    private void test(View view) {
        View rlSwitch = view.findViewById(R.id.rl_switch);
        rlSwitch.setVisibility(View.GONE);
        view.findViewById(R.id.btn_login).setOnClickListener(v -> {
            if (mActivity instanceof BRBaseActivity) {
                ((BRBaseActivity)mActivity).initializeLicense("");
            }
        });
        view.findViewById(R.id.btn_switch_url).setOnClickListener(v->{
            try {
                UrlGenerator.setIndex();
            } catch (Exception e) {
                Toast.makeText(mActivity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
        tvHost = view.findViewById(R.id.tv_host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        // Must exist before initView runs, because on pre-6.0 devices initView calls
        // shouldShowView; with a null handler that message would be dropped and swiping would stay
        // off.
        viewHandler = new ViewHandler(getActivity());
        initView(view);
        initLiveDataBus();
        // Registers the latency listener with the SDK; onDestroy clears it again.
        showSignalState();
        return view;
    }

    /**
     * Clears pending messages so no show-view message runs after the fragment is gone, and lets go
     * of the latency listener that the SDK would otherwise keep.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewHandler != null) {
            viewHandler.removeCallbacksAndMessages(null);
        }
        VTBaseSDKManager.getInstance().setHttpRttListener(null);
    }

    private void initView(View view) {
        vp = view.findViewById(R.id.vp);
        // Swiping stays off until showView turns it on.
        vp.setCanMove(false);
        llSelectPoint = view.findViewById(R.id.ll_select_point);
        ivSetting = view.findViewById(R.id.iv_setting);
        tvTransmissionTime = view.findViewById(R.id.tv_signal_transmission_time);
        ivSignalType = view.findViewById(R.id.preview_ic_signal_type);

        viewBg = view.findViewById(R.id.translate);
        ProtectEyeModuleUtils.getInstance().setViewBg(viewBg);

        ivHomepage = view.findViewById(R.id.iv_homepage);
        ivPreview = view.findViewById(R.id.iv_preview);

        ivSetting.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                ProtectEyeModuleUtils.getInstance().touchWindow(mActivity, viewBg);
                // Posts "openLeft" under the drawer key, for whichever observer listens to that
                // key.
                LiveDataBus1.get().with("DATA_BUS_DRAWLAYOUT_OPEN_LEFT", String.class).postValue("openLeft");
            }
        });
        // Page 1 is the second page, which is added only on 6.0 and up; page 0 is the preview.
        ivHomepage.setOnClickListener(v -> vp.setCurrentItem(1));
        ivPreview.setOnClickListener(v -> vp.setCurrentItem(0));

        fragmentList = new ArrayList<>();
        fragmentList.add(mPreviewFragment);
        // Below 6.0 the list holds only the preview page, so index 1 does not exist and
        // refreshBottomPoint hides the dots.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragmentList.add(mUnityFragment);
        }

        VPFragmentAdapter vpAdapter = new VPFragmentAdapter(getChildFragmentManager(), fragmentList);
        vp.setAdapter(vpAdapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position doubles as the MobEventRecord key: 0 is VIEW_ID_PREVIEW_PAGE and 1
                // is VIEW_ID_MIN_PAGE, giving the exposure_previewpage and exposure_minpage
                // events.
                MobEventRecord.recordEvent(mActivity, position, MobEventRecord.MobEventState.OPEN);
                refreshBottomPoint(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Restores the saved page. The dots are refreshed directly because ViewPager fires no
        // page-selected callback when the saved page is already the current one.
        int openView = SharedPrefsUtil.getOpenView(getContext());
        vp.setCurrentItem(openView);
        refreshBottomPoint(openView);
        boolean openEye = SharedPrefsUtil.getOpenEyeMode(getContext());
        // Applies the saved eye-protection flag to the overlay view found above.
        ProtectEyeModuleUtils.getInstance().openWindowLight(getActivity(), viewBg, openEye);

        tvSaveLog = view.findViewById(R.id.tv_savelog);
        tvSaveLog.setOnClickListener(v -> saveLogFile());
        // 低于Android 6.0时直接显示控件
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            shouldShowView();
        }
        // 信号
        mSignalState = new SignalState(mActivity, ivSignalType, tvTransmissionTime);

        iv_borrowb_book = view.findViewById(R.id.iv_borrowb_book);
        iv_borrowb_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /**
                 * 打开小程序
                 */
                IWXAPI api = WXAPIFactory.createWXAPI(getContext(), "WECHAT_APP_ID");

                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "MINI_PROGRAM_ORIGINAL_ID";  // 填小程序原始id
                req.path = "/pages/welcome/welcome?source=app";  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                // Hands the launch request to the WeChat app; this handler ignores the boolean
                // that sendReq returns.
                api.sendReq(req);
            }
        });


    }

    /**
     * Hidden trigger: five taps within 3000 ms of a burst's first tap zip the log folder and
     * upload it. Trace: tap 1 sets the start time and counts 1, and taps 2 to 5 inside the window
     * bring the count to 5, which starts the upload. A tap more than 3000 ms after the start
     * restarts the window without being counted, so the tap after it counts as 1.
     */
    private void saveLogFile() {
        if (onClickCount == 0){
            onClickStartTime = System.currentTimeMillis();
        }

        onClickEndTime = System.currentTimeMillis()-onClickStartTime;

        if (onClickEndTime > 3000){
            onClickCount = 0;
            onClickStartTime = System.currentTimeMillis();
        }else {
            onClickCount += 1;
            if (onClickCount == 5){
                // The count is reset first, so taps made during the upload start a fresh burst.
                onClickCount = 0;
                showLoading();
                String logPath = LogUtils.getLogPath();
                String zipName = String.format("%s.zip", dateFormat.format(new Date(System.currentTimeMillis())));
                // Writing to logPath/zip keeps the archive out of logPath/log, the folder being
                // zipped.
                String zipPath = logPath + "/zip/" + zipName;
                FileUtils.createDir(logPath + "/zip");
                try {
                    ZipUtil.zipFile(zipPath, new File(logPath + "/log"));

                    File file = new File(logPath + "/zip",  zipName);
                    // Uploads only if the zip file was actually written; otherwise the spinner is
                    // closed here, since no callback will close it.
                    if (file.isFile()){
                        uploadLog(file);
                    }else {
                        dismissLoading();
                    }

                } catch (Exception e) {
                    // Any zip error closes the spinner and shows the failure toast; the log files
                    // stay in place.
                    dismissLoading();
                    e.printStackTrace();
                    Toast.makeText(mActivity, "反馈失败，请联系客服人员", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    private void showLoading() {
        if (mLoadingFragment != null) {
            mLoadingFragment = (LoadingFragment) getFragmentManager().findFragmentByTag(LoadingFragment.class.getSimpleName());
        }
        if (mLoadingFragment == null) {
            mLoadingFragment = new LoadingFragment();
        }
        if (!mLoadingFragment.isAdded()) {
            mLoadingFragment.show(getFragmentManager(), LoadingFragment.class.getSimpleName());
        }
    }

    /**
     * Dismisses while the dialog is showing or not yet created (its show still queued); repeated
     * calls do nothing.
     */
    private void dismissLoading() {
        if (mLoadingFragment == null) {
            return;
        }
        if (mLoadingFragment.getDialog() == null || mLoadingFragment.getDialog().isShowing()) {
            mLoadingFragment.dismiss();
        }
    }

    /**
     * From here the callback owns the spinner and the zip. Both outcomes delete the zip and
     * dismiss the loading dialog, but only success also clears the log folder, so after a failed
     * upload the logs are still there for another try.
     */
    private void uploadLog(File file){
        VTBaseSDKManagerExt.getInstance().uploadLog(file, new UploadLogCallback() {
            @Override
            public void onSuccess(BaseEntityT<Object> responseData, long rtt) {
                file.delete();
                dismissLoading();
                Toast.makeText(mActivity, "反馈成功，请通知客服人员", Toast.LENGTH_SHORT).show();

                // Deletes every file listed under logPath/log once the upload succeeds; a null
                // list means there is nothing to delete.
                List<File> files = FileUtils.sortByTimeDescend(LogUtils.getLogPath()+"/log");
                if (files == null)return;
                for (int i = 0; i < files.size(); i++) {
                    files.get(i).delete();

                }
            }

            @Override
            public void onFailure(int code, String msg) {
                LogUtils.d(TAG, "code:"+code+",msg:"+msg);
                file.delete();
                dismissLoading();
                Toast.makeText(mActivity, "反馈失败，请联系客服人员", Toast.LENGTH_SHORT).show();

            }
        });
    }


        private void refreshBottomPoint (int index){
            if (llSelectPoint == null || ivPreview == null || ivHomepage == null) {
                return;
            }

            // Below 6.0 there is only one page, so the dots are hidden instead of updated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                llSelectPoint.setVisibility(View.GONE);
                return;
            }

            // Page 1 marks the homepage icon selected and page 0 the preview icon; any other index
            // leaves both icons unchanged.
            if (index == 1) {
                homepageItem();
            } else if (index == 0) {
                readItem();
            }
        }

        private void homepageItem () {
            ivHomepage.setImageResource(R.mipmap.select_icon);
            ivPreview.setImageResource(R.mipmap.not_select_icon);
        }

        private void readItem () {
            ivHomepage.setImageResource(R.mipmap.not_select_icon);
            ivPreview.setImageResource(R.mipmap.select_icon);
        }


        /**
         * Posts the change instead of calling showView, so the views update on the handler's
         * thread after the current work finishes. Does nothing before onCreateView has built the
         * handler.
         */
        public void shouldShowView () {
            if (viewHandler != null) {
                viewHandler.sendEmptyMessage(HANDLER_SHOW_VIEW);
            }
        }


        /**
         * Holds the activity weakly and drops the message once the activity is gone, so showView
         * does not run for a collected activity.
         */
        public class ViewHandler extends Handler {

            private WeakReference<Activity> weakReference;

            private ViewHandler(Activity activity) {
                weakReference = new WeakReference<>(activity);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Activity activity = weakReference.get();
                if (activity == null) {
                    return;
                }
                if (msg.what == HANDLER_SHOW_VIEW) {
                    showView();
                }
            }
        }

        /**
         * Lifts the startup lock: enables swiping and shows the settings icon, plus the page dots
         * on 6.0 and up; below 6.0 the dots stay hidden.
         */
        private void showView () {
            vp.setCanMove(true);
            if (ivSetting != null) {
                ivSetting.setVisibility(View.VISIBLE);
            }
            if (llSelectPoint != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                llSelectPoint.setVisibility(View.VISIBLE);
            }
        }

        private void initLiveDataBus () {
            // The fragment is the lifecycle owner, so values arrive only while it is active and
            // the observer is removed on destroy. Each value becomes SignalState's first argument,
            // with the stored listener latency as the second.
            LiveDataBus1.get().with("DATA_BUS_SIGNAL", Long.class).observe(this, new Observer<Long>() {
                @Override
                public void onChanged(Long aLong) {
                    showSignalState(aLong);
                }
            });
        }

        private void showHost (String host){
            LogUtils.d("Host", host);
            if (tvHost != null) {
                tvHost.setText(host);
            }
        }

        public void showSignalState () {
            // Each report is capped at DEFAULT_NET_TIMEOUT, stored in the rtt field and redrawn
            // through runOnUiThread, so views are touched only on the main thread; e.g. a report
            // of 12000 is stored and shown as 8000.
            VTBaseSDKManager.getInstance().setHttpRttListener(rtt -> {
                if (rtt > DEFAULT_NET_TIMEOUT) {
                    rtt = DEFAULT_NET_TIMEOUT;
                }
                MainFragment.this.rtt = rtt;
                mActivity.runOnUiThread(() -> showSignalState(MainFragment.this.rtt));
            });
        }

        /**
         * Called from the listener, both arguments carry the same value; called from the bus, the
         * first is the bus value and the second the last listener latency. Does nothing before
         * initView creates mSignalState.
         */
        private void showSignalState (long rtt){
            if (mSignalState != null) {
                mSignalState.showSignalState(rtt, this.rtt);
            }
        }
    }
