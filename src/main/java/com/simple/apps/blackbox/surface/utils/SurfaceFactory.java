/*
 * Base type for camera, video and audio surfaces; getInstance picks the subclass for a SURFACE
 * value, and release is the one method each must supply.
 */
package com.simple.apps.blackbox.surface.utils;

import android.content.Context;

public abstract class SurfaceFactory {

    public enum SURFACE {CAMERA, VIDEO, AUDIO}

    public static final String TAG = "SurfaceFactoryTag";

    public static SurfaceFactory getInstance(Context mContext, SURFACE mInstance) {
        if(mInstance == SURFACE.CAMERA) {
            return new SurfaceCamera(mContext);
        } else if(mInstance == SURFACE.VIDEO) {
            return new SurfaceVideo(mContext);
        } else if(mInstance == SURFACE.AUDIO) {
            return new SurfaceAudio(mContext);
        }

        // Reached only for a null mInstance, since every enum constant has a branch.
        return null;
    }

    public abstract void release();
}
