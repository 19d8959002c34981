/*
 * Shows a UnityPlayer owned by the enclosing UnityPlayerActivity inside this fragment's fl_unit
 * frame, and passes lifecycle and visibility changes on to that player as pause, resume, quit and
 * low-memory calls. The host activity must be a UnityPlayerActivity, because getUnityPlayer casts
 * to it.
 */
package com.torneno.qxh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.torneno.qxh.R;
import com.torneno.qxh.activity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class UnityFragment extends BaseFragment {

    /** The tag. */
    public static final String TAG = "UnityFragment";


    /** The show unity root. */
    private FrameLayout flUnit;



    /* (non-Javadoc)
     * @see com.torneno.qxh.fragment.BaseFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.unity_fragment, container, false);
        initView(view);
        return view;
    }

    @Nullable
    private UnityPlayer getUnityPlayer() {
        // Returns null while the fragment is detached; every caller apart from initView checks for
        // this.
        if (getActivity() == null) {
            return null;
        }
        return ((UnityPlayerActivity) getActivity()).getUnityPlayer();
    }

    /**
     * Show unity.
     *
     * @param view the fragment root view
     */
    private void initView(View view) {
        // Runs from onCreateView, while attached. A view can have only one parent, so the previous
        // parent is emptied with removeAllViews, which removes all of its children, before the
        // Unity view is added here.
        View unityView = getUnityPlayer().getView();
        flUnit = view.findViewById(R.id.fl_unit);
        if (unityView.getParent() != null) {
            ViewGroup parent = (ViewGroup) unityView.getParent();
            parent.removeAllViews();
        }
        // The Unity view fills the whole frame.
        ViewGroup.LayoutParams flUnitLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        flUnit.addView(unityView, flUnitLayoutParams);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUnityPlayer() != null) {
            getUnityPlayer().pause();
        }
    }

    public void pauseUnit(){
        if (getUnityPlayer() != null) {
            getUnityPlayer().pause();
        }
    }

    public void resumeUnit(){
        if (getUnityPlayer() != null) {
            getUnityPlayer().resume();
        }
    }

    /* (non-Javadoc)
     * @see com.torneno.qxh.fragment.BaseFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resumes only while the fragment is marked visible to the user; later visibility changes
        // are handled in setUserVisibleHint.
        if (getUserVisibleHint() && getUnityPlayer() != null) {
            getUnityPlayer().resume();
        }
    }

    /* (non-Javadoc)
     * @see com.torneno.qxh.fragment.BaseFragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player belongs to the activity, yet quit is sent when this fragment is destroyed.
        if (getUnityPlayer() != null) {
            getUnityPlayer().quit();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (getUnityPlayer() != null) {
            getUnityPlayer().lowMemory();
        }
    }

    /* (non-Javadoc)
     * @see com.torneno.qxh.fragment.BaseFragment#setUserVisibleHint(boolean)
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is attached; the player is then null and the
        // call does nothing.
        if (getUnityPlayer() != null) {
            if (isVisibleToUser) {
                resumeUnit();
            } else {
                pauseUnit();
            }
        }
    }
}
