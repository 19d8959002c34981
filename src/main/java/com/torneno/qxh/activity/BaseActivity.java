/*
 * Base activity for screens that run full screen with the screen kept on and that make RxJava
 * network calls. startNetwork runs a Flowable of HttpResult off the main thread and hands success,
 * server failure and any other error to a SimpleCallback on the main thread. Callers register
 * the returned Disposable through addToCompositeDisposable so that onDestroy can cancel it. Every
 * orientation request made through this activity is ignored.
 */
package com.torneno.qxh.activity;

import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.torneno.qxh.net.AppError;
import com.torneno.qxh.net.CommnSubscriber;
import com.torneno.qxh.net.HttpResult;
import com.torneno.qxh.net.SimpleCallback;
import com.torneno.qxh.utils.ViewUtil;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import me.jessyan.autosize.AutoSize;

/**
 * 基类
 *
 */
public class BaseActivity extends AppCompatActivity {
    public final String TAG = getClass().getSimpleName();


    private CompositeDisposable mCompositeDisposable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is added, so this runs here,
        // before subclasses call setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mCompositeDisposable = new CompositeDisposable();
    }

    /**
     * Every call is swallowed, whether it comes from a subclass or from other code routed through
     * this method, so no requested orientation is ever passed on to the framework.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        //忽略屏幕方向请求
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape makes AutoSize recompute the global density; a change back to
        // portrait leaves the density untouched here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AutoSize.autoConvertDensityOfGlobal(this);
        }
    }

    protected void hideBottomUIMenu() {
        ViewUtil.hideBottomUIMenu(getWindow());
    }

    protected void showTaost(@NonNull String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    public CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    /**
     * The disposable is kept only while the container exists and has not been disposed; after
     * onDestroy this call does nothing.
     */
    protected void addToCompositeDisposable(Disposable disposable) {
        if (getCompositeDisposable() != null && !mCompositeDisposable.isDisposed()) {
            getCompositeDisposable().add(disposable);
        }
    }

    /**
     * Work is subscribed on the computation scheduler and observed on the main thread, so every
     * callback method runs on the UI thread. The Disposable is returned but not stored; pass it to
     * addToCompositeDisposable if it should be cancelled in onDestroy.
     */
    protected <T> Disposable startNetwork(Flowable<HttpResult<T>> observable, @NonNull final SimpleCallback<T> callback) {
        Disposable commSubscriber = observable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CommnSubscriber<T>() {
                    @Override
                    protected void onNetworkUnAvailable() {
                        super.onNetworkUnAvailable();
                    }

                    @Override
                    protected void onResultSuccess(T t) throws SQLException {
                        callback.onSuccess(t);
                    }

                    @Override
                    protected void onResultFailure(HttpResult<T> result) {
                        // A non-success HttpResult becomes an AppError built from its return code
                        // and message, and its data is still handed to the callback.
                        AppError error = new AppError(result.getReturncode(), result.getMessage());
                        callback.onFailure(error, result.getData());
                    }

                    // Every error, a failed connection, a timeout or an unreadable answer, reaches
                    // the callback as code 1000001 with null data.
                    @Override
                    public void onError(Throwable t) {
                        //平台不可用
                        callback.onFailure(new AppError(1000001, "服务不可用"), null);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        return commSubscriber;
    }


    /**
     * remove all the event for background task
     */
    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops pending subscriptions from delivering results to
        // a destroyed activity.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
            mCompositeDisposable.clear();
        }
        super.onDestroy();
    }
}
