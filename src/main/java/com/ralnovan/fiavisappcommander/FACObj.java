package com.ralnovan.fiavisappcommander;

import android.graphics.Bitmap;

/**
 * One object of a picture, as FACProject.loadProject reads it. The arrays with two slots hold the
 * portrait and the landscape value.
 */
class FACObj
{
    public int mType;
    public int mNum;
    public int mx[] = {0,0};
    public int my[] = {0,0};
    public int mdx[] = {0,0};
    public int mdy[] = {0,0};
    public byte mPageFlags[] = {0,0};
    public byte mPageFont[] = {0,0};
    public double mOffset;
    public double mFactor;
    public double mMin;
    public double mMax;
    public byte mNKS;
    public byte mPICompMode[] = {0,0};
    public double mPICompVal[] = {0.,0.};
    public int mFlags;
    public int mPI[] = {0,0,0,0};
    public int mSymbol[] = {0,0,0};
    public Bitmap mBmp[] = {null, null, null};
    public int mStyle;
    public double mStep;
    public double mValue;
    public byte mFunc;
    public byte mUserLevel;
    public int mColEx[] = {0,0,0,0};
    public String mDispText[] = {"", "", ""};
    public String mExtraText[] = {"", "", ""};
    public int mState = 0;
    public String mDispValue = "";
    // x of the slider's ACTION_DOWN; -1 while no drag runs
    public int mScroll = -1;
    public double mScrollValue;
    public FACViewObj mView = null;

    public FACObj()
    {
    }
}
