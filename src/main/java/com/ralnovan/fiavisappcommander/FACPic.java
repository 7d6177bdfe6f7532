/*
 * Plain data holder for a named picture with no behaviour; most per-picture values are two-element
 * arrays, indexed 0 and 1.
 */
package com.ralnovan.fiavisappcommander;

import android.graphics.Bitmap;

class FACPic
{
    public int mFlags;
    public String mName;
    public int mdx[] = {0,0};
    public int mdy[] = {0,0};
    public int mGridX[] = {0,0};
    public int mGridY[] = {0,0};
    public int mPageDX[] = {0,0};
    public int mPageDY[] = {0,0};
    /**
     * Pages start at -1 in both slots, unlike the other numeric arrays, which start at 0.
     */
    public int mPages[] = {-1,-1};
    public int mSymbol[] ={0,0};
    public Bitmap mBmp[] = {null, null};
    public int mObjNum = 0;
    public FACObj mObjs[];
    public int mPicUser = 0;
    public String mViewName[] = {null, null};

    public FACPic()
    {
    }
}
