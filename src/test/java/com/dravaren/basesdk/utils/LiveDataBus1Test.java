/*
 * Checks through reflection that an observer added with observeForever and then removed leaves no
 * entry in the LiveData's wrappers map.
 */
package com.dravaren.basesdk.utils;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveDataBus1Test {
    @Test
    public void aRemovedForeverObserverIsNotKept() throws Exception {
        MutableLiveData<String> data = LiveDataBus1.get().with("test", String.class);
        Observer<String> observer = value -> { };
        data.observeForever(observer);
        data.removeObserver(observer);
        // getDeclaredField looks only at the runtime class, so wrappers must be declared on the
        // class that with returns, not on a superclass.
        Field wrappers = data.getClass().getDeclaredField("wrappers");
        wrappers.setAccessible(true);
        assertEquals(0, ((Map<?, ?>) wrappers.get(data)).size());
    }
}
