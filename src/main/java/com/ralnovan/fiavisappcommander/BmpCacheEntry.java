package com.ralnovan.fiavisappcommander;

import android.graphics.Bitmap;

/**
 * A symbol picture of the project, cached by its symbol number.
 */
class BmpCacheEntry
{
    public int mSymbol;
    public Bitmap mBmp;
}
