/*
 * Provides a DrawerLayout that builds its own three FrameLayout containers: a full-size main area,
 * a start drawer and an end drawer. Callers fill these containers with views or fragments. All
 * drawers start locked closed to swipe gestures. openLeft and openRight either close the opposite
 * drawer if it is open, or open their own drawer and lock the opposite one. The layout registers
 * itself as a drawer listener so it can report the left drawer's open and close events to
 * OnPageChangeListener, and as a LeftMenuListener it forwards eye-protection toggles to
 * ProtectEyeModuleUtils.
 */
package com.torneno.qxh.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torneno.qxh.R;
import com.torneno.qxh.fragment.SettingFragment;
import com.torneno.qxh.listener.LeftMenuListener;
import com.torneno.qxh.utils.ProtectEyeModuleUtils;
import com.torneno.qxh.utils.ScreenUtil;

public class VTDrawLayout extends DrawerLayout implements LeftMenuListener, DrawerLayout.DrawerListener {
    public static final String TAG = "VTDrawLayout";

    /**
     * The three containers are assigned only in initView, which the constructor runs, so the null
     * checks in the methods below pass on any constructed instance.
     */
    private FrameLayout mMainView;
    private FrameLayout mLeftView;
    private FrameLayout mRightView;
    /**
     * This context is kept for the eye-protection callbacks, which cast it to Activity; the view
     * must be created with an Activity context or the cast throws ClassCastException.
     */
    private Context context;
    private OnPageChangeListener onPageChangeListener;

    /**
     * This adds an extra listener and does not replace one, so the layout's own listener
     * registered in the constructor stays active.
     */
    public void setListener(DrawerListener listener) {
        this.addDrawerListener(listener);
    }

    public VTDrawLayout(@NonNull Context context) {
        this(context, null);
    }

    public VTDrawLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VTDrawLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
        // Self-registration is what lets onDrawerOpened and onDrawerClosed forward left-drawer
        // events to onPageChangeListener.
        this.addDrawerListener(this);
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    /**
     * DrawerLayout treats a child with a horizontal gravity as a drawer, so the main container
     * gets no gravity and becomes the content, while the start and end containers become the
     * drawers.
     */
    private void initView() {
        mMainView = new FrameLayout(context);
        mMainView.setId(R.id.drawer_main);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mMainView.setLayoutParams(params);
        this.addView(mMainView);

        mLeftView = new FrameLayout(context);
        mLeftView.setId(R.id.drawer_left);
        LayoutParams leftParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        leftParams.gravity = Gravity.START;
        // In landscape the left drawer takes half the screen width; in portrait it is a fraction
        // of the screen height, e.g. a 1920 px height gives (int)(1920 * 0.41979688) = 806 px.
        if (ScreenUtil.isLand(context)) {
            int screenWidth = ScreenUtil.getScreenSize(context).widthPixels;
            leftParams.width = screenWidth / 2;
        } else {
            leftParams.width = (int) (ScreenUtil.getScreenHeight(context) * 0.41979688F);
        }
        mLeftView.setLayoutParams(leftParams);
        this.addView(mLeftView);

        mRightView = new FrameLayout(context);
        mRightView.setId(R.id.drawer_right);
        LayoutParams rightParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rightParams.gravity = Gravity.END;
        // The right drawer is as wide as the screen, so when open it covers all the content.
        rightParams.width = ScreenUtil.getScreenSize(context).widthPixels;
        mRightView.setLayoutParams(rightParams);
        this.addView(mRightView);

        // Both drawers are locked against gestures until closeLeft or closeRight unlocks them; the
        // scrim is black at alpha 0x99 (153 of 255).
        this.setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
        this.setScrimColor(0x99000000);
    }


    /**
     * Replaces any previous content view; a null view is ignored.
     */
    public void addMainView(View view) {
        if (null != view && mMainView != null) {
            if (mMainView.getChildCount() > 0) mMainView.removeAllViews();
            mMainView.addView(view);
        }
    }

    /**
     * When the fragment is not yet added it goes into the main container under the given tag;
     * otherwise the call only shows it again, and either transaction is committed asynchronously.
     */
    public void addMainFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {
        if (fragmentManager == null || fragment == null || mLeftView == null) return;
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction()
                    .add(mMainView.getId(), fragment, tag).commit();
        } else {
            fragmentManager.beginTransaction()
                    .show(fragment).commit();
        }
    }

    public void addLeftView(View view) {
        if (null != view && mLeftView != null) {
            if (mLeftView.getChildCount() > 0) mLeftView.removeAllViews();
            mLeftView.addView(view);
        }
    }

    public void addRightView(View view) {
        if (null != view && mRightView != null) {
            if (mRightView.getChildCount() > 0) mRightView.removeAllViews();
            mRightView.addView(view);
        }
    }

    /**
     * Same add-or-show rule as the other fragment methods, using the left container.
     */
    public void addLeftFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {
        if (fragmentManager == null || fragment == null || mLeftView == null) return;
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction()
                    .add(mLeftView.getId(), fragment, tag).commit();
        } else {
            fragmentManager.beginTransaction()
                    .show(fragment).commit();
        }

        // A SettingFragment gets this layout as its listener only if it has none, so a listener
        // set earlier is kept.
        if (fragment instanceof SettingFragment) {
            SettingFragment settingFragment = (SettingFragment) fragment;
            if (settingFragment.getListener() == null) {
                settingFragment.setListener(this);
            }
        }
    }

    public void addRightFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {
        if (fragmentManager == null || fragment == null || mRightView == null) return;
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction()
                    .add(mRightView.getId(), fragment, tag).commit();
        } else {
            fragmentManager.beginTransaction()
                    .show(fragment).commit();
        }
    }

    /**
     * Both drawers end up closed and unlocked, and because closeLeft always runs, onPageOpened(1)
     * is reported even when nothing was open.
     */
    public void closeAllMenu() {
        closeRight();
        closeLeft();
    }

    /**
     * If the left drawer is open, this call only closes it, and a second call is needed to open
     * the right one; when the right drawer does open, the left drawer is locked against gestures.
     */
    public void openRight() {
        if (mRightView == null) return;

        if (mLeftView != null && isDrawerOpen(mLeftView)) {
            closeLeft();
        } else {
            openDrawer(mRightView);
            if (mLeftView != null)
                setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        }
    }

    public void closeRight() {
        if (mRightView == null)
            return;
        if (isDrawerOpen(mRightView)) {
            closeDrawer(mRightView);
        }
        // This unlocks every drawer, not just the right one, and does so even when the drawer was
        // already closed.
        this.setDrawerLockMode(LOCK_MODE_UNLOCKED);
    }

    /**
     * This mirrors openRight: an open right drawer is only closed, and otherwise the left drawer
     * opens while the right one is locked.
     */
    public void openLeft() {
        if (mLeftView == null)
            return;
        if (mRightView != null && isDrawerOpen(mRightView)) {
            closeRight();
        } else {
            openDrawer(mLeftView);
            if (mRightView != null)
                setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }

    }

    public void closeLeft() {
        if (mLeftView == null)
            return;
        if (isDrawerOpen(mLeftView)) {
            closeDrawer(mLeftView);
        }
        // onPageOpened(1) is sent whether or not the left drawer was open, before the close
        // animation ends; onDrawerClosed later reports onPageClosed(-1) if it was open.
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageOpened(1);
        }
        this.setDrawerLockMode(LOCK_MODE_UNLOCKED);
    }

    /**
     * Returns true only when neither drawer is open, so a drawer still sliding in or out may count
     * as open.
     */
    public boolean isAllClose() {
        if (mLeftView != null && isDrawerOpen(mLeftView)) {
            return false;
        }
        return !(mRightView != null && isDrawerOpen(mRightView));
    }

    @Override
    public void closeProtectEyeMode() {
        ProtectEyeModuleUtils.getInstance().closeOpenEyeMode((Activity) context);
    }

    @Override
    public void openProtectEyeMode() {
        ProtectEyeModuleUtils.getInstance().switchDark((Activity) context);
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        // Only the left drawer is reported, always with position -1; right-drawer events are not
        // forwarded.
        if (onPageChangeListener != null && drawerView.getId() == R.id.drawer_left) {
            onPageChangeListener.onPageOpened(-1);
        }
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        if (onPageChangeListener != null && drawerView.getId() == R.id.drawer_left) {
            onPageChangeListener.onPageClosed(-1);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Positions seen from this layout are -1 from the drawer callbacks and 1 from closeLeft.
     */
    public interface OnPageChangeListener {
        void onPageOpened(int position);

        void onPageClosed(int position);
    }
}
