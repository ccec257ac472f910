/*
 * Thread-safe holder for one bitmap. Setting a different bitmap recycles the previous one, while
 * drop forgets it without recycling it.
 */
package com.evvirel.pdfreader;

import android.graphics.Bitmap;

public class BitmapHolder {
    private Bitmap bm;

    {
        bm = null;
    }

    public synchronized void setBm(Bitmap bm) {
        if (this.bm != null && this.bm != bm)
            this.bm.recycle();

        this.bm = bm;
    }

    public synchronized void drop() {
        bm = null;
    }

    public synchronized Bitmap getBm() {
        return bm;
    }

}
