/*
 * Runs the main reading screen on top of the Unity player. It sets up a drawer with a settings
 * page and a main page, and it opens the camera only once the preview surface exists and the
 * inherited init flag is set. When the app starts it chains two requests: first it fetches goods
 * info, then it fetches activation-code info. Their results drive the activate button, the expiry
 * dialog and the payment flow. It also lets the user switch a book's resource package, and it
 * sends face changes to Unity. Whenever any request reports a login from another device, it runs
 * one shared logout path.
 */
package com.torneno.qxh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.torneno.qxh.AppActivityMgr;
import com.torneno.qxh.R;
import com.torneno.qxh.constant.OrderState;
import com.torneno.qxh.constant.PayConstants;
import com.torneno.qxh.constant.SysAudioConstant;
import com.torneno.qxh.feature.SquirrelBox;
import com.torneno.qxh.fragment.MainFragment;
import com.torneno.qxh.fragment.SettingFragment;
import com.torneno.qxh.fragment.dialog.BookResourceDialogFragment;
import com.torneno.qxh.fragment.dialog.DeviceLogoutDialogFragment;
import com.torneno.qxh.fragment.dialog.ExpiredDialog;
import com.torneno.qxh.fragment.dialog.GuideDialogFragment;
import com.torneno.qxh.fragment.dialog.PayResultDialogFragment;
import com.torneno.qxh.listener.IDialogListener;
import com.torneno.qxh.preview.VTCameraCtrl;
import com.torneno.qxh.preview.VTCameraPreview;
import com.dravaren.basesdk.utils.LiveDataBus1;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.utils.SharedPrefsUtil;
import com.torneno.qxh.utils.TimeUtils;
import com.torneno.qxh.view.VTDrawLayout;
import com.unity3d.player.UnityPlayer;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.service.basecloud.callback.ListBookRepoPriorityCallback;
import com.dravaren.basesdk.service.basecloud.entity.BookResourceLibraryInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;
import com.dravaren.basesdk.service.paycloud.callback.ExpiredCallback;
import com.dravaren.basesdk.service.paycloud.callback.GoodsInfoCallback;
import com.dravaren.basesdk.service.paycloud.entity.GoodsInfoEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.jessyan.autosize.internal.CustomAdapt;

public class BRMainU3dActivity extends UnityPlayerActivity
        implements ExpiredDialog.IExpiredListener, PayResultDialogFragment.ClickListener, CustomAdapt,
        BookResourceDialogFragment.IBookResourceListener {

    private static final String TAG = BRMainU3dActivity.class.getSimpleName();

    /**
     * Set by the preview surface callbacks. openCamera needs both this flag and the inherited
     * mInitFlag, so the camera opens only after both the surface and startup exist.
     */
    private boolean mSurfaceCreateFlag = false;

    private VTDrawLayout vtDrawLayout;
    private FragmentManager fragmentManager;
    private DeviceLogoutDialogFragment mLogoutDialog;
    private GuideDialogFragment guideDialogFragment;
    private PayResultDialogFragment payResultDialogFragment;
    /**
     * Decides whether an advert dialog shows at startup. If it does, recognition waits until
     * mAdvertDialogListener sees the advert dismissed.
     */
    private SquirrelBox mSquirrelBox;//广告弹窗
    private BookResourceLibraryInfoEntity currentBookResource;

    /**
     * Read from the intent in onNewIntent. If the intent is null, the previous value is kept.
     */
    private int paybackType;//标识返回类型

    private VTCameraCtrl mCameraCtrl;

    private MainFragment mainFragment;

    /**
     * Number of days ahead that isNeedRenewTip looks when deciding whether to show the renew or
     * activate button.
     */
    public static final int ACTIVIE_TIME = 30;//更新时间，如果在这个天数内到期就提示续费

    private GoodsInfoEntity goodsInfoEntity;//商品信息
    private ExpiredDialog expiredDialog;
    /**
     * Set only by showExpiredDialog and cleared once the dialog is shown. Because of this, the
     * automatic getGoodsInfo call in startApp never pops the dialog by itself.
     */
    private boolean forceShowExpiredFragment;//选中激活按钮弹出对话框
    /**
     * Filled in as a side effect of isNeedRenewTip: the parsed end date plus the extension days.
     * setExpiredDialogFragment uses it in the title.
     */
    private Date expiredDate;//到期时间
    private Date warmDate;//提醒时间
    private boolean isExpired;//是否到期
    /**
     * Pattern used to parse the end date string from the activation-code callback. If parsing
     * fails, isNeedRenewTip returns false.
     */
    public final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
    private BookResourceDialogFragment bookResourceDialogFragment;
    /**
     * Blocks overlapping resource-list requests. getListBookResource clears it before the request,
     * and both callbacks set it back, even when no list arrives.
     */
    private boolean canSwitchResource = true;

    /**
     * Called after the startup advert closes. It does what startApp skipped in its advert branch:
     * it silences audio, resumes the cover tips and starts recognition.
     */
    private IDialogListener mAdvertDialogListener = new IDialogListener() {
        @Override
        public void onDismiss() {
            mVTBRSDKManager.stopAllAudio();
            mRecognizeAudioTips.startShowCoverTips();
            mVTBRSDKManager.startRecognize();
        }

        @Override
        public void onShow() {
        }
    };

    private VTDrawLayout.OnPageChangeListener mDrawLayoutListener = new VTDrawLayout.OnPageChangeListener() {
        @Override
        public void onPageOpened(int pageIndex) {
            // Cover tips are switched only when no book is recognised (mCurBookId is -1) and the
            // page index is -1. Opening that page stops the tips, and closing it restarts them in
            // onPageClosed.
            if (mCurBookId == -1) {
                if (pageIndex == -1) {
                    mRecognizeAudioTips.stopShowCoverTips();
                }
            }
            // The drawer stays unlocked while a page is open and is locked closed once it
            // closes.
            vtDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public void onPageClosed(int pageIndex) {
            if (mCurBookId == -1) {
                if (pageIndex == -1) {
                    mRecognizeAudioTips.startShowCoverTips();
                }
            }
            vtDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initView must create vtDrawLayout before initLiveData registers an
        // observer that opens it.
        super.onCreate(savedInstanceState);
        initView();
        hideBottomUIMenu();
        initLiveData();
    }

    /**
     * 绑定数据总线，监听drawerLayout打开
     */
    private void initLiveData() {

        // The observer is bound to this activity's lifecycle. The null check covers a message that
        // arrives before initView has run.
        LiveDataBus1.get().with("DATA_BUS_DRAWLAYOUT_OPEN_LEFT", String.class).observe(this, result -> {
            if (vtDrawLayout != null) {
                vtDrawLayout.openLeft();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a 0L signal on the bus every time the activity becomes visible.
        LiveDataBus1.get().with("DATA_BUS_SIGNAL").setValue(0l);
    }

    /**
     * 查看书籍可替换资源包
     */
    public void getListBookResource() {
        if (!canSwitchResource) {
            return;
        }
        canSwitchResource = false;
        // Asks for the resource packages available for the current book. If the failure code is 1,
        // the user is prompted to scan the cover again. Any other failure is only logged.
        VTBaseSDKManagerExt.getInstance().getListBookRepoPriority(mCurBookId, new ListBookRepoPriorityCallback() {
            @Override
            public void onGetListBookResourceSuccess(List<BookResourceLibraryInfoEntity> dataBeans) {
                if (dataBeans != null) {
                    showBookResourceDialogFragment(dataBeans);
                }
                canSwitchResource = true;
            }

            @Override
            public void onGetListBookResourceFailure(int code, String errMsg) {
                LogUtils.d(TAG, "code:" + code + " msg:" + errMsg);
                if (1 == code) {
                    Toast.makeText(BRMainU3dActivity.this, "请重新识别封面", Toast.LENGTH_SHORT).show();
                }
                canSwitchResource = true;
            }
        });
    }

    /**
     * 展示选择资源包弹窗
     *
     * @param dataBeans
     */
    private void showBookResourceDialogFragment(List<BookResourceLibraryInfoEntity> dataBeans) {
        // The fragment is looked up by tag before a new one is created. This reuses an instance
        // the fragment manager may already hold, for example after the activity is recreated.
        if (bookResourceDialogFragment == null) {
            bookResourceDialogFragment = (BookResourceDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag(BookResourceDialogFragment.class.getSimpleName());
            if (bookResourceDialogFragment == null) {
                bookResourceDialogFragment = new BookResourceDialogFragment();
            }
        }
        bookResourceDialogFragment.setBookResourceListener(this);
        //防止重复添加导致 IllegalStateException: Fragment already added
        if (!bookResourceDialogFragment.isAdded() && !bookResourceDialogFragment.isVisible() &&
                !bookResourceDialogFragment.isRemoving()) {
            // The last argument preselects the package currently in use. When it is not found in
            // the list, it falls back to index 0.
            bookResourceDialogFragment.show(getSupportFragmentManager(), BookResourceDialogFragment.class.getSimpleName()
                    , dataBeans, currentBookResourceIndex(currentBookResource, dataBeans));
        }
    }

    /**
     * 选择了替换的书籍资源
     *
     * @param entity 书籍资源类型
     */
    @Override
    public void onBookResource(BookResourceLibraryInfoEntity entity) {
        // Switching packages resets recognition. The book id is pointed at the chosen package, all
        // playing and page audio is released, and reRecognize runs, so pages load from the new
        // package. The preview is told about the change first.
        if (entity != null) {
            currentBookResource = entity;
            LogUtils.d(TAG, currentBookResource.toString());
            refreshPreviewBookResourceInfo(currentBookResource);
            mVTBRSDKManager.setRecognizeImplBookId(entity.getBookId());
            mVTBRSDKManager.stopAllAudio();
            mVTBRSDKManager.releasePageAudio();
            mVTBRSDKManager.reRecognize();
        }
    }

    @Override
    public void onBookResourceFailure(int errCode, String errMsg) {
        LogUtils.d(TAG, "code=" + errCode + "\terrMsg=" + errMsg);
    }

    /**
     * 查找当前资源包所在书籍资源库中的下标
     *
     * @param currentBookResource 当前资源包
     * @param dataBeans           拿到书籍资源库
     * @return 选中的资源包下标
     */
    private int currentBookResourceIndex(BookResourceLibraryInfoEntity currentBookResource
            , List<BookResourceLibraryInfoEntity> dataBeans) {
        // The result defaults to 0 when either argument is null or nothing matches, and the first
        // match wins. Example: with book ids [7, 9, 12] and a current id of 9, the loop stops at i
        // = 1 and returns 1.
        int currentData = 0;
        if (currentBookResource != null && dataBeans != null) {
            for (int i = 0; i < dataBeans.size(); i++) {
                BookResourceLibraryInfoEntity dataBean = dataBeans.get(i);
                if (currentBookResource.getBookId() == dataBean.getBookId()) {
                    currentData = i;
                    break;
                }
            }
        }
        return currentData;
    }

    /**
     * 点读激活码信息
     */
    private void getActivationCodeInfo() {
        // Reached only from getGoodsInfo: after it succeeds, or after a failure that is not in its
        // excluded codes. On success the end date and extension days first update the button, then
        // the dialog, which is shown only if forced.
        VTBaseSDKManagerExt.getInstance().getQrCodeGoodInfo(new ExpiredCallback() {
            @Override
            public void onExpiredCallback(String endDate, int extendCir) {
                setActivateBtnVisibility(endDate, extendCir);
                setExpiredDialogFragment();
            }

            @Override
            public void onFailure(int errorCode, String errMsg) {
                if (errorCode == PayConstants.ERROR_CODE_OTHER_DEVICE_LOGIN) {
                    // isAdded keeps the logout dialog from being shown twice when several requests
                    // fail with this code.
                    if (!mLogoutDialog.isAdded()) {
                        LogUtils.d(TAG, "code:" + errorCode + ", errMsg:" + errMsg);
                        deviceLogout();
                    }
                }
            }
        });
    }

    @Override
    protected void handleNewBook() {
        super.handleNewBook();
        // After a new book is recognised, the package it currently uses is taken from the book
        // info, so later switch dialogs preselect it.
        refreshBookResourceInfo(mBookInfo);
    }

    private void refreshBookResourceInfo(RecognizeEntity.BrsBean.DataBean.BookBean bookBean) {
        // The check is on mBookInfo, but the repo is read from bookBean. The only caller here
        // passes mBookInfo itself.
        if (mBookInfo != null && bookBean.getCurrentRepo() != null) {
            currentBookResource = bookBean.getCurrentRepo();
            LogUtils.d(TAG, currentBookResource.toString());
            refreshPreviewBookResourceInfo(currentBookResource);
        }
    }

    private void refreshPreviewBookResourceInfo(BookResourceLibraryInfoEntity info) {
        LiveDataBus1.get().with("DATA_BUS_REFRESH_BOOK", BookResourceLibraryInfoEntity.class)
                .postValue(info);
    }

    /**
     * 设置激活码按钮显示与隐藏
     *
     * @param endDate 到期时间
     * @param extend  延长天数
     */
    private void setActivateBtnVisibility(String endDate, int extend) {
        // The precedence is (renew needed AND goods known) OR expired. isNeedRenewTip is the
        // leftmost operand, so it always runs and refreshes expiredDate even when isExpired alone
        // decides the result.
        boolean visible = isNeedRenewTip(endDate, extend, ACTIVIE_TIME) && goodsInfoEntity != null || isExpired;

        LiveDataBus1.get().with("DATA_BUS_ACTIVE_VIEW", Boolean.class).setValue(visible);
    }

    /**
     * 获取商品信息
     */
    private void getGoodsInfo() {

        // On success the goods info is stored before the activation-code request, because both the
        // button and the dialog need goodsInfoEntity to be non-null.
        VTBaseSDKManagerExt.getInstance().getQrCodeGoodsInfo(new GoodsInfoCallback() {
            @Override
            public void onGetGoodsInfoSuccess(GoodsInfoEntity entity) {
                if (entity != null) {
                    goodsInfoEntity = entity;
                    //请求点读激活码信息成功后，再调用激活码接口
                    getActivationCodeInfo();
                }
            }

            @Override
            public void onGetGoodsInfoFail(int errCode, String errMsg) {
                // A login on another device leads to logout. Most other failures still go on to
                // the activation-code request. The exceptions are the invalid-code and no-support
                // states and code 1001, which end the chain.
                if (errCode == PayConstants.ERROR_CODE_OTHER_DEVICE_LOGIN) {
                    if (!mLogoutDialog.isAdded()) {
                        LogUtils.d(TAG, "code:" + errCode + ", errMsg:" + errMsg);
                        deviceLogout();
                    }
                } else if (errCode != OrderState.INVALID_CODE.getCode() &&
                        errCode != OrderState.NO_SUPPORT.getCode() &&
                        errCode != 1001) {
                    getActivationCodeInfo();
                }
            }
        });

    }

    /**
     * 显示激活码对话框
     */
    private void setExpiredDialogFragment() {
        // The dialog is built once and reused. Its title shows the formatted expiry date when the
        // code is not yet expired, and a fixed expired message otherwise. The force flag is
        // cleared so that later refreshes do not reopen it.
        if (goodsInfoEntity != null && forceShowExpiredFragment) {
            if (expiredDialog == null) {
                expiredDialog = new ExpiredDialog(this);
            }
            expiredDialog.setmExpiredListener(this);
            expiredDialog.setContent(goodsInfoEntity.getDesc());
            if (!isExpired) {
                expiredDialog.setTitleStr("您的激活码" + sdf1.format(expiredDate) + "到期", false);
            } else {
                expiredDialog.setTitleStr("您的激活码已经到期了~", true);
            }
            if (!expiredDialog.isShowing()) {
                expiredDialog.show();
            }
            forceShowExpiredFragment = false;
        }
    }

    /**
     * 显示引导弹窗
     */
    public void showGuideDialogFragment() {
        // The instance is cached, so later calls reuse the same fragment object.
        if (guideDialogFragment == null) {
            guideDialogFragment = new GuideDialogFragment(mContext);
        }
        guideDialogFragment.show(getSupportFragmentManager(), GuideDialogFragment.class.getSimpleName());
    }

    /**
     * 判断到期时间是否早于提醒时间
     *
     * @param endDate 到期时间
     * @param extend  延长天数
     * @param time    从当前起算的提醒天数
     * @return 到期时间加上延长天数早于当前时间加上提醒天数时返回true
     */
    public boolean isNeedRenewTip(String endDate, int extend, int time) {
        // An extension of -1 means no tip. It returns before expiredDate is touched.
        if (extend == -1) return false;
        try {
            expiredDate = sdf.parse(endDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(expiredDate);
            // Adding to Calendar.DATE rolls over month and year boundaries, because a default
            // Calendar is lenient.
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + extend);
            expiredDate = calendar.getTime();

            calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + time);
            warmDate = calendar.getTime();
            // Example with the default 30-day window: an end date 10 days from now plus 5
            // extension days gives 15 days, which is before now + 30, so it returns true. An end
            // date 40 days away gives false.
            return expiredDate.compareTo(warmDate) < 0;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void showExpiredDialog(boolean isExpired) {
        // The expired state is stored and the dialog is forced, then the whole goods and
        // activation chain is rerun. The dialog therefore appears only after both requests return.
        this.isExpired = isExpired;
        forceShowExpiredFragment = true;
        getGoodsInfo();
    }

    public void hideExpiredDialog() {
        if (expiredDialog != null) {
            expiredDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers the return from another activity. The flags inside openCamera stop it from
        // running before the surface exists or before startup.
        openCamera();
    }

    private void initView() {
        setContentView(R.layout.main_activity);
        fragmentManager = getSupportFragmentManager();
        vtDrawLayout = this.findViewById(R.id.vt_drawer_layout);
        mainFragment = MainFragment.newInstance();
        // Both pages use the same fragment manager, tagged by class name. The listener is attached
        // last, after the pages exist.
        vtDrawLayout.addLeftFragment(fragmentManager, SettingFragment.newInstance(), SettingFragment.class.getSimpleName());
        vtDrawLayout.addMainFragment(fragmentManager, mainFragment, MainFragment.class.getSimpleName());
        vtDrawLayout.setOnPageChangeListener(mDrawLayoutListener);

        mCameraCtrl = new VTCameraCtrl(this);
        mSquirrelBox = new SquirrelBox(this);
        mLogoutDialog = new DeviceLogoutDialogFragment();
    }

    private boolean isOverAWeek() {
        long currTimeMillis = System.currentTimeMillis();
        // Whenever more than a week has passed since the stored time, the current time is saved as
        // the new reference. The next true result is then at least a week later.
        boolean isTrue = TimeUtils.isOverAWeek(SharedPrefsUtil.getTimeMillis(this), currTimeMillis);
        if (isTrue) {
            SharedPrefsUtil.setTimeMillis(this, currTimeMillis);
        }
        return isTrue;
    }

    @Override
    protected void startApp() {
        // Audio is stopped first so the welcome or advert sound does not overlap anything still
        // playing. getGoodsInfo runs on every start, whichever branch follows.
        mVTBRSDKManager.stopAllAudio();
        getGoodsInfo();
        if (mSquirrelBox.canShowAdvertDialog()) {//显示广告窗口
            mSquirrelBox.setDialogListener(mAdvertDialogListener);
            mSquirrelBox.showAdvertDialog();
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.WELCOME_AUDIOS_ADVERT);
        } else {
            // Only the first start opens the camera, shows the guide once (the login flag is
            // cleared right away) and chooses a welcome sound. When a week has passed, the
            // legal-book audio plays and recognition is not started here. Later starts only resume
            // recognition.
            if (!mInitFlag) {
                mInitFlag = true;
                openCamera();
                if (SharedPrefsUtil.getLoginState(this)) {
                    SharedPrefsUtil.setLoginState(this, false);
                    showGuideDialogFragment();
                }
                if (isOverAWeek()) {
                    VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BS_LEGAL_BOOK);
                } else {
                    VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.WELCOME_AUDIOS1);
                    mVTBRSDKManager.startRecognize();
                }
            } else {
                mVTBRSDKManager.startRecognize();
            }
        }
    }

    private void openCamera() {
        // Both the surface and startup must be ready. Whichever of them finishes last actually
        // opens the camera.
        if (mSurfaceCreateFlag && mInitFlag) {
            mVTBRSDKManager.openCamera(mCameraCtrl);
        }
    }

    private void closeCamera() {
        mVTBRSDKManager.closeCamera();
    }

    @Override
    public void onRecognizeFail(int errCode, String errMsg) {
        super.onRecognizeFail(errCode, errMsg);
        if (errCode == PayConstants.ERROR_CODE_OTHER_DEVICE_LOGIN) {
            if (!mLogoutDialog.isAdded()) {
                LogUtils.d(TAG, "code:" + errCode + ", errMsg:" + errMsg);
                deviceLogout();
            }
        }
    }

    /**
     * 其他设备登录时的处理
     */
    public void deviceLogout() {
        // Everything that could keep running is stopped before the dialog appears: recognition,
        // tips, download tips and audio. Continuing re-initialises the license with an empty
        // string, and exiting closes the app.
        mVTBRSDKManager.stopRecognize();
        mRecognizeAudioTips.stopAllTips(true);
        mDownloadAudioTips.stopDownloadResTips();
        mVTBRSDKManager.stopAllAudio();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_LOGOUT_TIPS);
        mLogoutDialog.setDialogListener(new DeviceLogoutDialogFragment.ILogoutDialogListener() {
            @Override
            public void onContinueRead() {
                initializeLicense("");
            }

            @Override
            public void onExitApp() {
                AppActivityMgr.getInstance().AppExit(BRMainU3dActivity.this);
            }
        });
        // dismiss is called before show, so a previous instance is cleared before the dialog is
        // shown again.
        mLogoutDialog.dismiss();
        mLogoutDialog.show(getSupportFragmentManager(), DeviceLogoutDialogFragment.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The expiry dialog is not kept across pause. It reappears only through another
        // showExpiredDialog call.
        hideExpiredDialog();
    }

    public VTCameraPreview.SurfaceStateCallback getSurfaceStateCallback() {
        return mSurfaceStateCallback;
    }

    private VTCameraPreview.SurfaceStateCallback mSurfaceStateCallback = new VTCameraPreview.SurfaceStateCallback() {
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // The holder is given to the camera controller before openCamera, which may open it at
            // once if startup has finished.
            mSurfaceCreateFlag = true;
            mCameraCtrl.setSurfaceHolder(holder);
            openCamera();
        }

        @Override
        public void onSurfaceChanged() {
        }

        @Override
        public void onSurfaceDestroyed() {
            // The flag is cleared and the holder released before the camera closes, so a later
            // openCamera call waits for a new surface.
            mSurfaceCreateFlag = false;
            mCameraCtrl.setSurfaceHolder(null);
            closeCamera();
        }
    };

    /**
     * The last trigger key and face type sent to Unity. changeUI uses them to skip repeated
     * messages.
     */
    private int mCurAnimIndex = 0;
    private int mCurAnimType = 0;

    /**
     * 角色动画变化，通知Unity切换表情
     *
     * @param animTriggerKey 动画状态值
     * @param animationType  与Unity对应的表情状态值
     */
    @Override
    protected void changeUI(int animTriggerKey, int animationType) {
        // Nothing is sent unless the trigger key changes. When the type also changes, it is sent
        // first and then the key, both as ChangeFace. Example: from (0, 0), a call with (3, 2)
        // sends "2" then "3". A repeated call with (3, 5) sends nothing.
        if (mCurAnimIndex != animTriggerKey) {
            if (mCurAnimType != animationType) {
                mCurAnimType = animationType;
                UnityPlayer.UnitySendMessage("Canvas", "ChangeFace", "" + mCurAnimType);
            }
            mCurAnimIndex = animTriggerKey;
            UnityPlayer.UnitySendMessage("Canvas", "ChangeFace", "" + mCurAnimIndex);
        }
    }

    @Override
    public void onOk() {
        // Opens the payment screen for the known goods. It does nothing if goods info has not
        // arrived yet.
        if (goodsInfoEntity != null) {
            Intent intent = new Intent(this, PayOrderActivity.class);
            intent.putExtra("INTENT_KEY_GOODSID", goodsInfoEntity.getId());
            startActivity(intent);
        }
    }

    /**
     * @param isExitApp 是否退出
     */
    @Override
    public void onCancel(boolean isExitApp) {
        if (isExitApp) {
            AppActivityMgr.getInstance().AppExit(this);
        } else hideExpiredDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // The value is read from getIntent(). The intent passed in is used only for the null
            // check.
            paybackType = getIntent().getIntExtra("INTENT_KEY_PAY_BACK", -1);
        }

        if (paybackType == PayConstants.PAY_BACK_TO_PAY_SUCCESS
                || paybackType == PayConstants.PAY_BACK_TO_PAY_FAILURE) {
            if (payResultDialogFragment == null) {
                payResultDialogFragment = (PayResultDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag(PayResultDialogFragment.class.getSimpleName());
                if (payResultDialogFragment == null) {
                    payResultDialogFragment = new PayResultDialogFragment();
                }
            }
            payResultDialogFragment.setClickListener(this);
            // Only a success result sets the title and content here. For a failure result, the
            // dialog keeps its existing text.
            if (paybackType == PayConstants.PAY_BACK_TO_PAY_SUCCESS) {
                payResultDialogFragment.setTitle(getString(R.string.dialog_pay_success));
                payResultDialogFragment.setContent(getString(R.string.dialog_pay_success_content));
            }
            if (!payResultDialogFragment.isAdded()) {
                payResultDialogFragment.show(getSupportFragmentManager(), PayResultDialogFragment.class.getSimpleName());
            }
        } else if (paybackType == PayConstants.PAY_BACK_TO_LOGINOUT) {
            deviceLogout();
        }
    }

    /**
     * 关闭支付结果弹窗并重新初始化授权
     *
     * @param outLimit 为true时执行
     */
    @Override
    public void onOk(boolean outLimit) {
        // When the flag is false, nothing happens and the dialog stays open.
        if (outLimit) {
            if (payResultDialogFragment != null) {
                payResultDialogFragment.dismiss();
            }
            initializeLicense("");
        }
    }

    @Override
    public float getSizeInDp() {
        // With isBaseOnWidth returning false, these values are the screen height in dp used by
        // AutoSize: 360 in landscape and 640 in portrait.
        boolean land = ScreenUtil.isLand(this);
        if (land) {//true为横屏
            return 360;
        }else {
            return 640;
        }
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }

}
