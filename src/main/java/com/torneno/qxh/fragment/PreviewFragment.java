/*
 * Drives a camera-preview reading screen: it shows one of three panels (no book, downloading,
 * reading), fills in book details when a book is recognised or reported, and runs play/pause and
 * replay controls for page audio. The host activity registers this fragment as its listener in
 * onActivityCreated, then pushes recognition results, download progress and engine states through
 * the notify methods. Button taps post delayed messages to the inner handler, which later calls
 * replay or pause on the main thread. The play button's view tag holds the play state that these
 * paths share. Two LiveDataBus1 channels drive the book-resource label and the activation icon.
 */
package com.torneno.qxh.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torneno.qxh.R;
import com.torneno.qxh.activity.BRBaseActivity;
import com.torneno.qxh.activity.BRMainU3dActivity;
import com.torneno.qxh.audiotips.ClickAudioListener;
import com.torneno.qxh.constant.SysAudioConstant;
import com.torneno.qxh.feature.MobEventRecord;
import com.torneno.qxh.fragment.dialog.BookSearchDialogFragment;
import com.torneno.qxh.fragment.dialog.FreeBookDialogFragment;
import com.torneno.qxh.fragment.dialog.ReadRecordDialogFragment;
import com.torneno.qxh.listener.IMainActivityListener;
import com.torneno.qxh.preview.VTCameraPreview;
import com.torneno.qxh.utils.AntiShakeUtils;
import com.torneno.qxh.utils.GlideUtils;
import com.dravaren.basesdk.utils.LiveDataBus1;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.NetworkMonitor;
import com.torneno.qxh.utils.ProtectEyeModuleUtils;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.view.FitHeightTextView;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.BookResourceLibraryInfoEntity;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

import java.lang.ref.WeakReference;

/**
 * 预览界面的Fragment
 */
public class PreviewFragment extends BaseFragment implements IMainActivityListener, View.OnClickListener {

  public final static String TAG = "PreviewFragment";

  // 预览界面的View
  private ImageView ivPlayCtrl;
  private VTCameraPreview svPreview;
  private FitHeightTextView tvBookName;
  private FitHeightTextView tvAuthor;
  private FitHeightTextView tvPublisher;
  private LinearLayout llReadState;
  private LinearLayout llNoBookState;
  private LinearLayout llDownloadState;
  private ProgressBar pbDownloadProgress;
  private ImageView ivCoverImage;
  private TextView tvPlayCtrl;
  private ImageView ivRePlay;
  private ImageView ivReadCord;
  private ImageView ivActivation;
  private LinearLayout llBookInfo;

  private TextView tvBookResource;

  /**
   * Created in onCreate, before any view exists, and emptied in onDestroy so that queued replay,
   * pause or icon messages do not run afterwards.
   */
  private AudioDelayHandler handler;
  /**
   * Message codes for AudioDelayHandler; handleMessage dispatches only the first three of these
   * four codes.
   */
  public final static int HANDLER_AUDIO_DELAY = 1;
  public final static int HANDLER_AUDIO_PAUSE = 2;
  public static final int HANDLER_SHOW_QR_VIEW = 3;
  private static final int HANDLER_UPLOAD_LOG = 4;


  /**
   * Values stored as the play button's view tag: PLAY after engine state 3, PAUSED after
   * actionPause, RESUMED after actionResume; resetPlayCtrl stores null. Tags are compared with ==
   * against these same constant objects, so the tag must be set from these constants.
   */
  public final static Integer TAG_PLAY = 1;
  public final static Integer TAG_RESUMED = 2;
  public final static Integer TAG_PAUSED = 3;

  private NetworkMonitor networkMonitor;

  private VTBRSDKManager mVTBRSDKManager;

  private BookSearchDialogFragment mBookSearchDialog;

  private ReadRecordDialogFragment mReadRecordDialog;
  private FreeBookDialogFragment mFreeBookDialog;

  private FrameLayout flPreviewMain;
  private ImageView ivPreViewBg;
  private RelativeLayout llSelectBookResource;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The handler gets the activity, not the fragment, and dispatches messages only while that
    // activity is still referenced.
    handler = new AudioDelayHandler(getActivity());
  }

  @Override
  public View onCreateView(@Nullable LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.preview_fragment, container, false);
    // initView runs before initLiveData so that the views the observers write to are already
    // assigned.
    initView(root);
    initLiveData();
    return root;
  }

  /**
   * Last visibility requested for the activation icon, starting as GONE; showView applies it, so a
   * request that arrives before the icon is found still takes effect later.
   */
  private int activateVisibility = View.GONE;
  /**
   * 监听数据变化
   */
  private void initLiveData() {
    // A non-null resource entity updates the resource label; a Boolean on the active-view channel
    // switches the activation icon between VISIBLE and GONE. Both observers are bound to the
    // fragment's lifecycle, not the view's.
    LiveDataBus1.get().with("DATA_BUS_REFRESH_BOOK", BookResourceLibraryInfoEntity.class)
        .observe(this, this::refreshBookResource);
    LiveDataBus1.get().with("DATA_BUS_ACTIVE_VIEW", Boolean.class)
        .observe(this, visible -> {
          if (visible) {
            onVisibility(View.VISIBLE);
          } else {
            onVisibility(View.GONE);
          }
        });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(null!=handler) {
      // A null token removes every pending message and callback.
      handler.removeCallbacksAndMessages(null);
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    networkMonitor = new NetworkMonitor(mActivity);
    // Both casts require the host to be a BRMainU3dActivity and a BRBaseActivity, or a
    // ClassCastException is thrown. After setActivityListener, the host's notify calls arrive in
    // this fragment.
    mVTBRSDKManager = ((BRMainU3dActivity) mActivity).getVTBRSDKManager();
    BRBaseActivity baseActivity = (BRBaseActivity) mActivity;
    baseActivity.setActivityListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
  }


  private void initView(View parent) {
    // The three dialogs are created once per view and reused; the show methods check isAdded to
    // avoid adding the same instance twice.
    mReadRecordDialog = new ReadRecordDialogFragment();
    mFreeBookDialog = new FreeBookDialogFragment();
    mBookSearchDialog = new BookSearchDialogFragment();
    llNoBookState = parent.findViewById(R.id.ll_no_book_state);
    llDownloadState = parent.findViewById(R.id.ll_download_state);
    llReadState = parent.findViewById(R.id.ll_read_state);
    llBookInfo = parent.findViewById(R.id.ll_book_info);
    pbDownloadProgress = parent.findViewById(R.id.pb_download_progress);
    tvBookName = parent.findViewById(R.id.tv_bookName);
    tvAuthor = parent.findViewById(R.id.tv_author);
    tvPublisher = parent.findViewById(R.id.tv_publisher);
    ivCoverImage = parent.findViewById(R.id.iv_cover_image);
    ivReadCord = parent.findViewById(R.id.iv_readRecord);

    ivPreViewBg = parent.findViewById(R.id.iv_preview_bg);
    flPreviewMain = parent.findViewById(R.id.fl__preview_main);
    // The background and preview sizing runs only in portrait; in landscape the layout keeps its
    // XML sizes.
    if(!ScreenUtil.isLand(getContext())) {
      handleImageView();
    }

    ivReadCord.setOnClickListener(new ClickAudioListener() {
      @Override
      public void click(View v) {
        // The button stays disabled until showReadRecordDialog returns, and every path there
        // enables it again.
        ivReadCord.setEnabled(false);
        showReadRecordDialog();
      }
    });

    llSelectBookResource = parent.findViewById(R.id.ll_select_book_resource);
    tvBookResource = parent.findViewById(R.id.tv_book_resource);
    llSelectBookResource.setOnClickListener(v->{
      // Taps rejected by AntiShakeUtils are ignored, and the resource list is requested only when
      // the host is a BRMainU3dActivity.
      if(!AntiShakeUtils.isInvalidClick(v)) {
        if (getActivity() instanceof BRMainU3dActivity) {
          VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
          ((BRMainU3dActivity)getActivity()).getListBookResource();
        }
      }
    });

    initLeftEarView(parent.findViewById(R.id.ll_left_ear_container));

    ivPlayCtrl = parent.findViewById(R.id.iv_play_ctrl);
    ivRePlay = parent.findViewById(R.id.iv_replay);

    tvPlayCtrl = parent.findViewById(R.id.tv_play_ctrl);
    ivRePlay.setOnClickListener(this);
    ivPlayCtrl.setOnClickListener(this);

    svPreview = parent.findViewById(R.id.sv_preview);
    // This uses mActivity during onCreateView, so the base class must have set it by then.
    svPreview.setSurfaceStateCallback(((BRMainU3dActivity) mActivity).getSurfaceStateCallback());

    // ivPlayCtrl and tvPlayCtrl are assigned above, so the resetPlayCtrl call inside
    // showNoBookState does not return early.
    showNoBookState();

    ivActivation = parent.findViewById(R.id.iv_activation);
    ivActivation.setOnClickListener(v->{
      if(getActivity() instanceof BRMainU3dActivity) {
        ((BRMainU3dActivity) getActivity()).showExpiredDialog(false);
      }
    });
    // Below API 23 the activation icon's stored visibility (GONE at first) is applied through the
    // handler at once; on newer versions only the active-view channel applies it.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      shouldShowView();
    }
  }

  /**
   * 处理预览的背景
   */
  private void handleImageView() {
    float imageWidth = 0;
    float imageHeight = 0;
    // 1、获取预览图片资源的宽高
    BitmapFactory.Options options = new BitmapFactory.Options();
    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
    options.inJustDecodeBounds = true;
    decodeResource(getContext().getResources(), R.mipmap.preview_bg_window, options);
    imageWidth = options.outWidth;
    imageHeight = options.outHeight;


    // 2、设置边距
    float finalImageWidth = imageWidth;
    float finalImageHeight = imageHeight;
    // Posted so that it runs after layout, when flPreviewMain has a measured height.
    flPreviewMain.post(()->{
      int height = flPreviewMain.getMeasuredHeight();
      // The background is scaled to the container height, keeping its aspect ratio. For example, a
      // 600x800 image in a 1200-pixel-high container gives a ratio of 1.5 and a width of 900.
      float scaleRatio = height / finalImageHeight;
      int width = (int)(finalImageWidth * scaleRatio);
      // 加载背景
      options.inJustDecodeBounds = false;
      Bitmap bitmap = decodeResource(getContext().getResources(), R.mipmap.preview_bg_window, options);
      ivPreViewBg.setImageBitmap(bitmap);
      LogUtils.d(TAG, height + "");

      float scaleMargin = 0.91803277f;
      float scaleMaginRight = 0.08196721f;
      // The left margin centres scaleMargin times width on the screen, and the right margin
      // removes the other fraction of the width (the two fractions add up to 1). With a 1080
      // screen and a width of 900: (1080 − 826.2) / 2 gives 126, and 126 − 73.8 gives 52.
      int maginStart = (int) ((ScreenUtil.getScreenWidth(getContext()) - scaleMargin * width) / 2.0f);
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivPreViewBg.getLayoutParams();
      layoutParams.leftMargin = maginStart;
      layoutParams.rightMargin = (int)(maginStart - scaleMaginRight * width);
      layoutParams.width = width;
      layoutParams.height = height;
      ivPreViewBg.setLayoutParams(layoutParams);


      float topScaleHeight = 0.76086956f;

      // Continuing the example, the preview is 0.76086956 × 1200 ≈ 913 high (with zero margins)
      // and 0.73770493 × 900 ≈ 663 wide.
      int previewHeight = (int) (topScaleHeight * height + layoutParams.topMargin + layoutParams.bottomMargin);
      float svWidth = 0.73770493f;
      FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) svPreview.getLayoutParams();
      parms.width = (int) (width * svWidth);
      parms.height = previewHeight;
      svPreview.setLayoutParams(parms);


      float buttonScaleTopMargin = 0.905788f;
      // The resource button's top is 0.905788 × 1200 ≈ 1086 plus the background's top margin.
      int buttonTopMargin = (int) (height * buttonScaleTopMargin + layoutParams.topMargin);
      FrameLayout.LayoutParams buttonParms = (FrameLayout.LayoutParams) llSelectBookResource.getLayoutParams();
      buttonParms.topMargin = buttonTopMargin;
      llSelectBookResource.setLayoutParams(buttonParms);
    });

    llBookInfo.post(() -> {
      // 计算书籍信息宽度
      int realHeight = llBookInfo.getMeasuredHeight();
      // The width is derived from the measured height; for example, a height of 100 gives 479.
      int width = (int)(realHeight * 4.7977786f);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llBookInfo.getLayoutParams();
      // The derived width is used, and the side margins are cleared, only if it is narrower than
      // the screen minus 15dp on each side. At density 3 on a 1080 screen the limit is 990; a
      // wider result keeps the existing params.
      if (width < (ScreenUtil.getScreenWidth(getContext()) - ScreenUtil.dip2px(getContext(), 15)*2)) {
        layoutParams.width = width;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
      }
      llBookInfo.setLayoutParams(layoutParams);
    });

  }

  /**
   * 加载图片资源
   */
  private Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
    Bitmap bm = null;
    final TypedValue value = new TypedValue();
    res.getValue(id, value, true);
    // Setting the target density to the resource's own density, which decodeResource also uses as
    // the input density, avoids density scaling. Both the bounds pass and the full decode
    // therefore see the bitmap's stored pixel size.
    options.inTargetDensity = value.density;
    bm = BitmapFactory.decodeResource(res, id, options);
    return bm;
  }

  /**
   * 左耳机是否显示
   */
  private void initLeftEarView(View leftEarContainer) {
    LinearLayout llLeftEarEmpty = leftEarContainer.findViewById(R.id.ll_left_ear_empty);
    RelativeLayout rlLeftEarHht = leftEarContainer.findViewById(R.id.rl_left_ear_hht);

    // The headset container always starts in its empty form: the detailed layout is hidden and the
    // empty one is shown.
    rlLeftEarHht.setVisibility(View.GONE);
    llLeftEarEmpty.setVisibility(View.VISIBLE);
  }

  /**
   * 显示书籍搜索对话框
   */
  private void showBookSearchDialog(View view) {
    // This dialog uses the activity-level fragment manager, while the read-record and free-book
    // dialogs use the child manager.
    mBookSearchDialog.show(getFragmentManager(), BookSearchDialogFragment.class.getSimpleName());
  }

  @Override
  public void notifyRecognizeResult(VTBRBookDataModel dataModel) {
    // The call is ignored for a null model or before the views exist; without bookInfo nothing
    // changes.
    if (null != dataModel && null != llBookInfo) {

      // 更新书籍信息
      if (null != dataModel.bookInfo) {
        llBookInfo.setVisibility(View.VISIBLE);
        updateBookInfo(
            dataModel.bookId,
            dataModel.bookInfo.getThumbnailCoverImage(),
            dataModel.bookInfo.getBookName(),
            dataModel.bookInfo.getAuthor(),
            dataModel.bookInfo.getPublisher());
        // Only the no-book panel is hidden here; the download and read panels keep their current
        // visibility.
        llNoBookState.setVisibility(View.GONE);
      }
    }
  }


  @Override
  public void notifyBookInfo(BookInfoEntity bookInfo) {
    // 更新书籍信息
    updateBookInfo(
        bookInfo.getBookId(),
        bookInfo.getThumbnailCoverImage(),
        bookInfo.getName(),
        bookInfo.getAuthor(),
        bookInfo.getPublisher());
  }

  private void updateBookInfo(int bookId, String thumbnailCoverImage, String bookName, String author, String publisher) {
    Integer infoId = (Integer) llBookInfo.getTag();
    // 更新书籍信息
    if (null == infoId || infoId != bookId) {
      llBookInfo.setTag(bookId);
      // The formatted book name, not the raw one, is cut to 10 characters.
      tvBookName.setText(generateBookName(getResources().getString(R.string.book_name, bookName), 10));
      tvPublisher.setText(getString(R.string.publisher, publisher));
      handleString(getString(R.string.author, author), tvAuthor);
      GlideUtils.getInstance().loadCircleBitmap(getContext(), ivCoverImage, thumbnailCoverImage, 4f);
      // Posted so the publisher line has been sized first; the author line then takes the same
      // text height, and the two match.
      tvPublisher.post(()->{
        final float trySize = tvPublisher.getTrySize();
        tvAuthor.setTextHeight(trySize);
      });
    }
  }

  private String generateBookName(String bookName, int l) {
    StringBuilder stringBuilder = new StringBuilder();
    // Lengths are counted in UTF-16 chars. A 12-char string with l = 10 keeps its first 10 chars
    // and then "...》"; strings of l chars or fewer are returned unchanged.
    if (bookName.length() > l) {
      String substring = bookName.substring(0, l);
      stringBuilder.append(substring);
      stringBuilder.append("...》");
    } else {
      stringBuilder.append(bookName);
    }
    return stringBuilder.toString();
  }

  private void handleString(String string, TextView tv) {
    SpannableString spannableString = new SpannableString(string);
    // The character at index 1 gets the full_transparent colour, so it is not visible but still
    // takes up its width. The string must have at least two characters, or setSpan throws.
    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.full_transparent)), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    tv.setText(spannableString);
  }

  /**
   * 根据下载进度和引擎状态更新界面
   *
   * @param progressOrState 下载进度或引擎状态值
   * @param cmdType   通知类型
   */
  @Override
  public void notifyUIChange(int progressOrState, int cmdType) {

    LogUtils.d(TAG, "index=" + progressOrState + ", type=" + cmdType);
    // -3 carries download progress in progressOrState and switches to the download view. -2 carries
    // engine state values. Any other cmdType is only logged.
    switch (cmdType) {
      case -3:
        showDownloadState();
        LogUtils.d(TAG, "progress=" + progressOrState);
        LogUtils.d(TAG, "check1=" + llDownloadState.getVisibility());
        pbDownloadProgress.setProgress(progressOrState);


        break;

      case -2:
         {

          // State 3 returns the button to the pause icon with the PLAY tag and switches to the
          // reading panel.
          if (progressOrState == 3) {

            resetPlayCtrl();

            ivPlayCtrl.setTag(TAG_PLAY);
            showReadState();

          }

          // Only 8000, 8 and 8001 are forwarded on DATA_BUS_SIGNAL, as 8000L or 0L; other states
          // send nothing there.
          if (progressOrState == 8000) {
            LiveDataBus1.get().with("DATA_BUS_SIGNAL").postValue(8000l);
          }
          else if(progressOrState == 8 || progressOrState == 8001) {
            LiveDataBus1.get().with("DATA_BUS_SIGNAL").postValue(0l);
          }
        }
        break;

    }
  }

  /**
   * 显示阅读记录对话框
   */
  private void showReadRecordDialog() {
    // Every exit below enables the read-record button again, including the early returns.
    ProtectEyeModuleUtils.getInstance().touchWindow(mActivity, null);
    if (null == mReadRecordDialog) {
      ivReadCord.setEnabled(true);
      return;
    }

    if (mReadRecordDialog.isAdded()) {
      ivReadCord.setEnabled(true);
      return;
    }

    // The show overload passes the read-record QR URL from the base SDK to the dialog.
    mReadRecordDialog.show(getChildFragmentManager(), "ReadRecordDialogFragment", VTBaseSDKManager.getInstance().getReadRecordQRUrl());
    ivReadCord.setEnabled(true);
  }


  /**
   * 显示免费书籍对话框
   */
  private void showFreeBookDialog() {
    ProtectEyeModuleUtils.getInstance().touchWindow(mActivity, null);
    if (null == mFreeBookDialog) {
      return;
    }

    // A dialog that is already added is not shown a second time.
    if (mFreeBookDialog.isAdded()) {
      return;
    }

    mFreeBookDialog.show(getChildFragmentManager(), "FreeBookDialogFragment");
  }

  @Override
  public void notifyResetPlayCtrl() {
    resetPlayCtrl();
  }


  /**
   * 显示下载数据进度界面
   */
  private void showDownloadState() {
    llDownloadState.setVisibility(View.VISIBLE);
    llReadState.setVisibility(View.GONE);
    llNoBookState.setVisibility(View.GONE);
  }

  /**
   * 显示预览界面
   */
  private void showReadState() {
    llDownloadState.setVisibility(View.GONE);
    llReadState.setVisibility(View.VISIBLE);
    llNoBookState.setVisibility(View.GONE);
  }

  /**
   * 显示识别界面
   */
  private void showNoBookState() {
    llDownloadState.setVisibility(View.GONE);
    llReadState.setVisibility(View.GONE);
    llNoBookState.setVisibility(View.VISIBLE);
    // INVISIBLE rather than GONE keeps the book-info row's space in the layout.
    llBookInfo.setVisibility(View.INVISIBLE);

    resetPlayCtrl();
  }


  @Override
  public void onClick(View v) {

    if (AntiShakeUtils.isInvalidClick(v)) {
      return;
    }

    // The view is enabled again at the end of this same call; the 300ms message delay is what
    // keeps pause and replay apart.
    v.setEnabled(false);
    // 避免暂停与重放功能冲突
    switch (v.getId()) {
      case R.id.iv_play_ctrl:
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
        // 播放状态才实行延时处理
        if (VTAudioCtrl.getInstance().isVoicePlaying()) {
          // 延迟300ms暂停（为了以防和reply冲突）
          handler.sendEmptyMessageDelayed(HANDLER_AUDIO_PAUSE, 300);
        } else {
          // 暂停状态 才可以响应 继续播放
          if (ivPlayCtrl.getTag() == TAG_PAUSED) {
            actionResume();
          }
        }

        break;
      case R.id.iv_replay:
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
        // 延迟300ms重播
        handler.sendEmptyMessageDelayed(HANDLER_AUDIO_DELAY, 300);

        break;
    }
    v.setEnabled(true);
  }


  /**
   * 重播当前语音
   */
  private void replayAudio() {

    // Without an SDK manager or a network connection, the replay does nothing: no event is
    // recorded and the button is not reset.
    if (mVTBRSDKManager == null) {
      return;
    }

    if (!networkMonitor.checkNetworkAvailable()) {
      return;
    }

    VTAudioCtrl.getInstance().replayPageAudio();

    // 统计重放功能
    MobEventRecord.recordEvent(getContext(), R.id.iv_replay, MobEventRecord.MobEventState.CLICK);

    // 重置播放和重放按钮界面
    resetPlayCtrl();
  }

  /**
   * 暂停当前语音
   */
  private void actionPause() {
    // 播放 或 继续播放 实行暂停播放
    if (null != ivPlayCtrl.getTag() && (ivPlayCtrl.getTag() == TAG_PLAY || ivPlayCtrl.getTag() == TAG_RESUMED)) {
      ivPlayCtrl.setTag(TAG_PAUSED);
      ivPlayCtrl.setImageResource(R.mipmap.ic_play);
      tvPlayCtrl.setText("播放");

      // 统计语音暂停
      MobEventRecord.recordEvent(getContext(), MobEventRecord.VIEW_ID_PUASE_AUDIO, MobEventRecord.MobEventState.CLICK);

      // 暂停当前所有语音播放
      BRBaseActivity baseActivity = (BRBaseActivity)mActivity;
      baseActivity.pauseAllAudio();
    }
  }

  /**
   * 恢复语言播放
   */
  private void actionResume() {
    // 暂停状态 才可以响应 继续播放
    if (null != ivPlayCtrl.getTag() && ivPlayCtrl.getTag() == TAG_PAUSED) {
      ivPlayCtrl.setTag(TAG_RESUMED);
      ivPlayCtrl.setImageResource(R.mipmap.ic_pause);
      tvPlayCtrl.setText("暂停");

      // 统计语音恢复
      MobEventRecord.recordEvent(getContext(), MobEventRecord.VIEW_ID_RESUME_AUDIO, MobEventRecord.MobEventState.CLICK);

      // 恢复当前所有语音播放
      BRBaseActivity baseActivity = (BRBaseActivity)mActivity;
      // Only a PAUSED tag reaches this call, so each resume follows a pause made through
      // actionPause.
      baseActivity.resumeAllAudio();
    }
  }

  /**
   * 重置播放和重放按钮界面
   */
  private void resetPlayCtrl() {
    // 视图尚未初始化时直接返回
    if(null == ivPlayCtrl) {
      return;
    }
    // A null tag, together with the pause icon, means neither pause nor resume has been applied
    // since the last reset or replay.
    ivPlayCtrl.setTag(null);
    ivPlayCtrl.setImageResource(R.mipmap.ic_pause);
    tvPlayCtrl.setText("暂停");
  }

  /**
   * An inner class, so it can call the fragment's replay, pause and showView methods. It is
   * created in onCreate and runs on that thread's looper.
   */
  public class AudioDelayHandler extends Handler {

    private WeakReference<Activity> weakReference;

    private AudioDelayHandler(Activity activity) {
      weakReference = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Messages that arrive after the activity has been collected are dropped.
      if (null != weakReference.get()) {
        switch (msg.what) {
          case HANDLER_AUDIO_DELAY:
            replayAudio();
            break;
          case HANDLER_AUDIO_PAUSE:
            actionPause();
            break;
          case HANDLER_SHOW_QR_VIEW:
            showView();
            break;
        }
      }
    }
  }

  public void refreshBookResource(BookResourceLibraryInfoEntity entity) {

    // A null entity leaves the label and its container unchanged; once shown, the container is not
    // hidden here.
    if (null != entity) {
      llSelectBookResource.setVisibility(View.VISIBLE);

      if (null != tvBookResource) {
        tvBookResource.setText(entity.getName());
      }
    }
  }


  public void showView() {
    // The null check covers calls that arrive before initView has found the icon.
    if(null != ivActivation) {
      ivActivation.setVisibility(activateVisibility);
    }
  }

  public void shouldShowView() {
    if(null != handler) {
      // The stored visibility is applied through the handler, on a later pass of the message loop
      // rather than immediately.
      handler.sendEmptyMessage(HANDLER_SHOW_QR_VIEW);
    }
  }
  public void onVisibility(int visibility) {
    LogUtils.d(TAG, "visibility：" + (visibility==View.VISIBLE));
    // The visibility is stored first, so a later showView call repeats the same choice.
    this.activateVisibility = visibility;
    showView();
  }
}
