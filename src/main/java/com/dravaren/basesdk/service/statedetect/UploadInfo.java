/*
 * Plain result holder filled for each frame: detected state, upload destination, context JSON and
 * an optional image with its size.
 */
package com.dravaren.basesdk.service.statedetect;

import androidx.annotation.Nullable;

public class UploadInfo {
    public String algContextJson;
    public int dState;
    public int uploadDst;
    public int width = 0;
    public int height = 0;
    @Nullable
    public byte[] imgData;
}
