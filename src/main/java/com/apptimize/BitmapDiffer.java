/*
 * Compares each new bitmap frame with the previous one byte by byte and returns the bounding
 * rectangle of the pixels that changed. Two buffers alternate between holding the last frame and
 * receiving the next; the first frame, or any change in size, resets them and reports the whole
 * bitmap, and a frame identical to the last gives null.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class BitmapDiffer {
    private ByteBuffer[] buffers = new ByteBuffer[2];
    /**
     * Index of the buffer the next frame is copied into; the other buffer holds the previous
     * frame.
     */
    private int currentBuffer = 1;
    private Rect lastRect = new Rect();
    private static final String TAG = BitmapDiffer.class.getSimpleName();

    private void reset(Bitmap bitmap) {
        int bufferLength = bitmap.getHeight() * bitmap.getRowBytes();
        this.buffers[0] = ByteBuffer.allocate(bufferLength);
        this.buffers[1] = ByteBuffer.allocate(bufferLength);
        bitmap.copyPixelsToBuffer(this.buffers[0]);
        this.buffers[0].rewind();
        this.currentBuffer = 1;
        this.lastRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean sameSize(Bitmap bitmap) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect.width() == this.lastRect.width() && rect.height() == this.lastRect.height();
    }

    public Rect diff(Bitmap bitmap) {
        int frameCount = CapturedFrame.frameCount;
        int imageSize = bitmap.getHeight() * bitmap.getRowBytes();
        if (this.buffers[0] == null || imageSize != this.buffers[0].capacity() || !sameSize(bitmap)) {
            reset(bitmap);
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        bitmap.copyPixelsToBuffer(this.buffers[this.currentBuffer]);
        this.buffers[this.currentBuffer].rewind();
        // Flip so this frame becomes the previous one and the older buffer is overwritten on the
        // next call.
        this.currentBuffer = 1 - this.currentBuffer;
        // Bytes per pixel by integer division, e.g. rowBytes 400 and width 100 give 4.
        int bpp = bitmap.getRowBytes() / bitmap.getWidth();
        Rect rect = findChangedRect(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bpp);
        this.buffers[0].rewind();
        this.buffers[1].rewind();
        if (DebugFlags.enabled) {
            frameCount++;
            CapturedFrame.frameCount = frameCount;
        }
        return rect;
    }

    private Rect findChangedRect(int width, int height, int rowBytes, int bpp) {
        int breakFlag = CapturedFrame.frameCount;
        int top = Integer.MAX_VALUE;
        int left = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        int index = 0;
        while (index < this.buffers[0].capacity()) {
            byte b0 = this.buffers[0].get();
            byte b1 = this.buffers[1].get();
            if (b0 != b1) {
                // Maps the byte offset to a pixel, e.g. rowBytes 400, bpp 4, index 1205: y = 3, x
                // = 5 / 4 = 1. Row padding can give x past the width, which the final clamp trims.
                int x = (index % rowBytes) / bpp;
                left = Math.min(x, left);
                right = Math.max(x, right);
                int y = index / rowBytes;
                top = Math.min(y, top);
                bottom = Math.max(y, bottom);
            }
            index++;
            if (breakFlag != 0) {
                break;
            }
        }
        if (left > right || top > bottom) {
            return null;
        }
        return new Rect(left, top, Math.min(width, right + 1), Math.min(height, bottom + 1));
    }
}
