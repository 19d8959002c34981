/*
 * Provides a process-wide bus of LiveData channels keyed by string, whose observers receive only
 * values posted after they register. get returns one lazily created instance, and with creates a
 * BusLiveData for a key on first use and returns that same object afterwards. BusLiveData
 * suppresses the value it already holds when an observer is added. observe does this by copying
 * the LiveData version into the new observer wrapper through reflection, and observeForever by
 * wrapping the observer in an ObserverWrapper that ignores the delivery made during registration.
 */
package com.dravaren.basesdk.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class LiveDataBus1 {

    private final Map<String, MutableLiveData<Object>> bus;

    private static final class Holder {
        /**
         * The nested holder delays creation until the first call of get, and class initialization
         * ensures one instance.
         */
        private static final LiveDataBus1 INSTANCE = new LiveDataBus1();
    }

    public static LiveDataBus1 get() {
        return Holder.INSTANCE;
    }

    private LiveDataBus1() {
        bus = new HashMap<>();
    }

    /**
     * type only fixes the generic return type; the stored channel is not checked against it, so
     * one key asked for with two types returns the same object cast to each.
     */
    public <T> MutableLiveData<T> with(String key, Class<T> type) {
        if (!bus.containsKey(key)) {
            bus.put(key, new BusLiveData<>());
        }
        return (MutableLiveData<T>) bus.get(key);
    }

    public MutableLiveData<Object> with(String key) {
        return with(key, Object.class);
    }

    private static class BusLiveData<T> extends MutableLiveData<T> {

        /**
         * Maps each caller's observer to the ObserverWrapper registered for it, so repeated
         * observeForever calls reuse one wrapper and removeObserver can find it.
         */
        private Map<Observer, Observer> wrappers = new HashMap<>();

        /**
         * Reads LiveData's private observer map, fetches this observer's entry and sets its
         * wrapper's mLastVersion to the LiveData's mVersion; LiveData delivers only when the
         * wrapper's version is behind, so the held value is skipped.
         */
        private void hookVersion(@NonNull Observer<? super T> realObserver) throws Exception {
            Field fieldObservers = LiveData.class.getDeclaredField("mObservers");
            fieldObservers.setAccessible(true);
            Object objectObservers = fieldObservers.get(this);
            Class<?> classObservers = objectObservers.getClass();
            Method methodGet = classObservers.getDeclaredMethod("get", Object.class);
            methodGet.setAccessible(true);
            // 从 Map 中得到客户端 ObserverWrapper
            Object objectWrapperEntry = methodGet.invoke(objectObservers, realObserver);
            Object objectWrapper = null;
            if (objectWrapperEntry instanceof Map.Entry) {
                objectWrapper = ((Map.Entry) objectWrapperEntry).getValue();
            }
            if (objectWrapper == null) {
                throw new NullPointerException("Wrapper can not be null!");
            }
            // The wrapper stored by observe is a subclass, so mLastVersion is looked up on its
            // superclass.
            Class<?> classObserverWrapper = objectWrapper.getClass().getSuperclass();
            Field fieldLastVersion = classObserverWrapper.getDeclaredField("mLastVersion");
            fieldLastVersion.setAccessible(true);
            // get livedata's version
            Field fieldVersion = LiveData.class.getDeclaredField("mVersion");
            fieldVersion.setAccessible(true);
            Object objectVersion = fieldVersion.get(this);
            // set wrapper's version
            fieldLastVersion.set(objectWrapper, objectVersion);
        }

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
            super.observe(owner, observer);
            try {
                // Runs after super.observe so the wrapper already exists in the map; if reflection
                // fails, the exception is printed and the observer stays registered but may then
                // receive the held value.
                hookVersion(observer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void observeForever(@NonNull Observer<? super T> observer) {
            if (!wrappers.containsKey(observer)) {
                wrappers.put(observer, new ObserverWrapper<>(observer));
            }
            // The wrapper, not the caller's observer, is registered, which is why removeObserver
            // must translate back.
            super.observeForever(wrappers.get(observer));
        }

        @Override
        public void removeObserver(@NonNull Observer<? super T> observer) {
            Observer realObserver = null;
            if (wrappers.containsKey(observer)) {
                // Dropping the mapping means a later observeForever for the same observer creates
                // a fresh wrapper.
                realObserver = wrappers.remove(observer);
            } else {
                // Observers added with observe have no mapping and are removed directly.
                realObserver = observer;
            }
            super.removeObserver(realObserver);
        }

    }

    private static class ObserverWrapper<T> implements Observer<T> {

        private Observer<T> observer;

        public ObserverWrapper(Observer<T> observer) {
            this.observer = observer;
        }

        /**
         * Scans the current stack for LiveData.observeForever; that method delivers the held value
         * synchronously during registration, so the frame is present only for that initial
         * delivery.
         */
        private boolean isCalledFromObserveForever() {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            if (null != stackTraceElements && stackTraceElements.length > 0) {
                for (StackTraceElement element : stackTraceElements) {
                    if ("androidx.lifecycle.LiveData".equals(element.getClassName()) && "observeForever".equals(element.getMethodName())) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onChanged(T t) {
            // skip the sticky value delivered while registering via observeForever
            if (null != observer && isCalledFromObserveForever()) {
                return;
            }
            observer.onChanged(t);
        }
    }

}
