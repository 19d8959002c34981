/*
 * Keeps one instance per SDK service interface in a static map. init fills the map once and starts
 * every service with the context, and getService casts an entry back to the type asked for. The
 * map is concurrent, so lookups from any thread need no lock, while the synchronized init keeps
 * two first calls from both filling it.
 */
package com.dravaren.basesdk;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.service.base.IBaseService;
import com.dravaren.basesdk.service.basecloud.IBaseCloudService;
import com.dravaren.basesdk.service.basecloud.impl.BaseCloudService;
import com.dravaren.basesdk.service.loc.IAlgLocNativeService;
import com.dravaren.basesdk.service.loc.impl.AlgLocNativeService;
import com.dravaren.basesdk.service.log.IUploadLogCloudService;
import com.dravaren.basesdk.service.log.impl.UploadLogCloudService;
import com.dravaren.basesdk.service.paycloud.IPayCloudService;
import com.dravaren.basesdk.service.paycloud.impl.PayCloudService;
import com.dravaren.basesdk.service.statedetect.IAlgStateDetectService;
import com.dravaren.basesdk.service.statedetect.impl.AlgStateDetectService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the SDK services, by interface.
 */
public class VTServiceManager {
    private static final Map<Class<?>, IBaseService> sServices = new ConcurrentHashMap<>();

    /**
     * Creates, registers and starts every service once; later calls only start them again with
     * the context.
     */
    static synchronized void init(Context context) {
        // Emptiness serves as the "not yet created" test. A repeated init reuses the same
        // instances, so their state survives and only start runs again.
        if (sServices.isEmpty()) {
            sServices.put(IBaseCloudService.class, new BaseCloudService());
            sServices.put(IPayCloudService.class, new PayCloudService());
            sServices.put(IUploadLogCloudService.class, new UploadLogCloudService());
            sServices.put(IAlgLocNativeService.class, new AlgLocNativeService());
            sServices.put(IAlgStateDetectService.class, new AlgStateDetectService());
        }
        for (IBaseService service : sServices.values()) {
            service.start(context);
        }
    }

    /**
     * The service registered for the interface, null before VTBaseSDKManagerExt.initialize.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // The unchecked cast holds because each entry is stored under the interface its instance
        // implements; a class that was never registered gives null.
        return (T) sServices.get(clazz);
    }
}
