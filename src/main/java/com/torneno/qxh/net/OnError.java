/*
 * Deprecated Consumer that forwards each Throwable it accepts to the abstract onError, for use as
 * an error callback.
 */
package com.torneno.qxh.net;

import io.reactivex.functions.Consumer;

/**
 * <p>文件描述：异常订阅者<p>
 * <p/>
 */
@Deprecated
public abstract class OnError implements Consumer<Throwable> {

    @Override
    public void accept(Throwable throwable) throws Exception {
        onError(throwable);
    }

    protected abstract void onError(Throwable throwable);
}
