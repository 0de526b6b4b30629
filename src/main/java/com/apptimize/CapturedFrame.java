/*
 * Mutable holder for one captured image: its bytes, bounds and scale, a dirty flag and the
 * ActivityScreenshotter it was built with.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CapturedFrame
{
    public ByteArrayOutputStream buffer;
    public Rect bounds;
    public static int frameCount;
    public boolean dirty;
    public double scale;
    final ActivityScreenshotter screenshotter;
    
    public CapturedFrame( final ActivityScreenshotter screenshotter ) {
        super();
        this.screenshotter = screenshotter;
        // A new frame starts not dirty, with a scale of 1.0.
        this.dirty = false;
        this.scale = 1.0;
    }
}
