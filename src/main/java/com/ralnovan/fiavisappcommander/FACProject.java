package com.ralnovan.fiavisappcommander;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

class FACProject {
    public Context mContext;

    public int mScreenW;
    public int mScreenH;
    public int mDPI;
    public int mScreenRot;
    public int mViewW;
    public int mViewH;
    public int mColDisabledText;
    public int mColDisabledBkg;
    public int mColPicText;
    public int mColPicBkg;
    public int mColorMode;

    public ArrayList<String> mProjectList = new ArrayList<>();
    public final ArrayList<BmpCacheEntry> mBmpList = new ArrayList<>();
    public final ArrayList<UserEntry> mUserList = new ArrayList<>();
    public String mCurrProject = "";
    public boolean mLoaded = false;
    public boolean mDoSave = false;
    public boolean mSimu = false;
    public boolean mDemo = false;

    public FACPic[] mPics;

    public int mLastPic = 0;
    public int mCurrPic;
    public int mShowPic = -1;

    public int mBmpCnt = 0;

    public int mOrientationMode = 4;
    public String mName = "";
    public int mSaveVersion = -1;
    public int mUsers = 0;
    public int mPicNum = 0;
    public int mFlags;
    public int[] mColStaticText = {0,0,0};
    public int[] mColStaticBkg = {0,0,0};
    public int[] mColButtonText = {0,0,0,0,0,0};
    public int[] mColButtonBkg = {0,0,0,0,0,0};

    private void clearBmpCache() {
        if (mBmpList.isEmpty()) return;
        for (int i = 0; i < mBmpList.size(); i++) {
            mBmpList.get(i).mBmp = null;
        }
        mBmpList.clear();
    }

    private Bitmap decodeFileEx(File f) throws IOException {
        final int REQUIRED_SIZE = mScreenH;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        FileInputStream fis = new FileInputStream(f);
        BitmapFactory.decodeStream(fis, null, o);
        fis.close();
        int scale = 1;
        if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE) {
            scale = (int) Math.pow(2, (int) Math.ceil(Math.log(REQUIRED_SIZE /
                    (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        fis = new FileInputStream(f);
        Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
        fis.close();
        return b;
    }

    private Bitmap addBmpCache(int sym, boolean ext) {
        if (!mBmpList.isEmpty()) {
            for (int i = 0; i < mBmpList.size(); i++) {
                BmpCacheEntry b = mBmpList.get(i);
                if (b.mSymbol == sym) return b.mBmp;
            }
        }
        BmpCacheEntry b = new BmpCacheEntry();
        b.mSymbol = sym;
        if (mSimu && !mDemo) {
            int resID = getDrawableId(String.format(Locale.ROOT, "offline%03d", sym));
            if (resID > 0) {
                b.mBmp = BitmapFactory.decodeResource(mContext.getResources(), resID);
            }
        } else {
            File f;
            if (ext) {
                f = new File(mContext.getExternalFilesDir("symbols"), mName + '-' + sym + ".PNG");
            } else {
                f = new File(mContext.getFilesDir(), mName + '-' + sym + ".PNG");
            }
            try {
                b.mBmp = decodeFileEx(f);
            } catch (Exception e) {
                b.mBmp = null;
            }
        }
        mBmpList.add(b);
        mBmpCnt++;
        return b.mBmp;
    }

    public int getDrawableId(String name) {
        try {
            return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private boolean comparePIVal(final double compVal, final byte compMode, final String val) {
        double cVal;
        try {
            cVal = Double.parseDouble(val);
        } catch (Exception e) {
            cVal = 0.;
        }
        switch (compMode) {
            case 0: {
                if (cVal != compVal) return true;
            } break;
            case 1: {
                if (cVal == compVal) return true;
            } break;
            case 2: {
                if (cVal < compVal) return true;
            } break;
            case 3: {
                if (cVal > compVal) return true;
            } break;
            case 4: {
                if (cVal <= compVal) return true;
            } break;
            case 5: {
                if (cVal >= compVal) return true;
            } break;
            default: break;
        }
        return false;
    }

    void setProjectVal(final int dp, final String projVal) {
        if (!mLoaded) return;
        for (int iPic = 0; iPic < mPicNum; iPic++) {
            for (int iObj = 0; iObj < mPics[iPic].mObjNum; iObj++) {
                FACObj o = mPics[iPic].mObjs[iObj];
                String dispVal;
                if ((o.mPI[2] == dp) || (o.mPI[3] == dp)) {
                    int compID = 0;
                    int correctFlag = 0x00001000;
                    if (o.mPI[2] != dp) {
                        compID = 1;
                        correctFlag = 0x00002000;
                    }
                    if (comparePIVal(o.mPICompVal[compID], o.mPICompMode[compID], projVal)) {
                        if ((o.mFlags & correctFlag) == 0) {
                            o.mFlags |= correctFlag;
                            if ((mCurrPic == iPic) && (o.mView != null)) o.mView.invalidate();
                        }
                    } else {
                        if ((o.mFlags & correctFlag) != 0) {
                            o.mFlags &= ~correctFlag;
                            if ((mCurrPic == iPic) && (o.mView != null)) o.mView.invalidate();
                        }
                    }
                } else {
                    if (o.mPI[0] == dp) {
                        if ((o.mFlags & 2) != 0) {
                            dispVal = transformObjVal(o, projVal);
                        } else dispVal = projVal;
                        switch (o.mType) {
                            case 1: {
                                o.mDispValue = dispVal;
                                if ((mCurrPic == iPic) && (o.mView != null)) o.mView.invalidate();
                            } break;
                            case 2: o.mExtraText[2] = dispVal; break;
                            case 3:
                            case 5: {
                                if (dispVal.equals(o.mExtraText[0])) {
                                    o.mState = 0;
                                } else if (dispVal.equals(o.mExtraText[1])) {
                                    o.mState = 1;
                                } else {
                                    o.mState = 2;
                                }
                                if ((mCurrPic == iPic) && (o.mView != null)) o.mView.invalidate();
                            } break;
                            case 4: {
                                if (o.mScroll != -1) break;
                                if ((o.mStyle & 0x80) == 0x80) {
                                    o.mDispValue = dispVal;
                                }
                                try {
                                    o.mValue = Double.parseDouble(dispVal);
                                } catch (Exception e) {
                                    o.mValue = 0.0;
                                }
                                if ((mCurrPic == iPic) && (o.mView != null)) o.mView.invalidate();
                            } break;
                            case 6: {
                                if ((o.mStyle & 0x80) == 0x80) {
                                    o.mDispValue = dispVal;
                                }
                                try {
                                    o.mValue = Double.parseDouble(dispVal);
                                } catch (Exception e) {
                                    o.mValue = 0.0;
                                }
                                if ((mCurrPic == iPic) && (o.mView != null)) o.mView.invalidate();
                            } break;
                            case 7: {
                                if(((o.mStyle & 0x10) != 0) && (dispVal.equals(o.mExtraText[1])))
                                    ((MainActivity) mContext).handleObjClick(o, true);
                            } break;
                            case 10: {
                                o.mDispValue = dispVal;
                                if ((o.mStyle & 0x20) != 0) {
                                    String midTxt = "\u0003" + dispVal + (char) 2;
                                    String withHeader = "\u0003" + o.mExtraText[2];
                                    String[] parts;
                                    try {
                                        parts = withHeader.split(Pattern.quote(midTxt), 2);
                                    } catch (Exception e) {
                                        parts = new String[1];
                                    }
                                    if (parts.length == 2) {
                                        String[] parts2 = parts[1].split("\u0003", 2);
                                        if (parts2.length >= 1) o.mDispValue = parts2[0];
                                    }
                                } else if ((o.mStyle & 0x40) != 0) {
                                    if (!dispVal.contains(":") && !dispVal.contains(".")) {
                                        long lval = -1;
                                        try {
                                            lval = Long.parseLong(dispVal);
                                        } catch (NumberFormatException ignore) {}
                                        if (lval != -1) {
                                            o.mDispValue = String.format(Locale.ROOT, "%02d:%02d - %02d.%02d.%04d",
                                                    (lval >> 12) & 31, (lval >> 6) & 63,
                                                    (lval >> 17) & 31, (lval >> 22) & 15,
                                                    (lval >> 26) + 1990);
                                        }
                                    }
                                } else if (((o.mStyle & 0x2000) != 0) && ((o.mStyle & 0x4000) != 0)
                                        && ((o.mFlags & 0x800000) == 0x800000)) {
                                    int col = 0;
                                    try {
                                        col = (int) Long.parseLong(dispVal);
                                    } catch (NumberFormatException ignore) {}
                                    // swap red and blue bytes
                                    col = ((col & 0xFF) << 16) | (col & 0xFF00) | ((col >> 16) & 0xFF);
                                    o.mColEx[2] = col;
                                    o.mColEx[3] = col;
                                    if ((mCurrPic == iPic) && (o.mView != null)) {
                                        o.mView.bcol[0] = col;
                                        o.mView.bcol[1] = col;
                                    }
                                }
                                if ((o.mStyle & 0x80) != 0) {
                                    if ((mCurrPic == iPic) && (o.mView != null)) o.mView.invalidate();
                                }
                            } break;
                            default: break;
                        }
                    }
                }
            }
        }
    }

    void InitSimuVals(boolean forceAll) {
        if (!mLoaded) return;
        for (int iPic = 0; iPic < mPicNum; iPic++) {
            for (int iObj = 0; iObj < mPics[iPic].mObjNum; iObj++) {
                if (mPics[iPic].mObjs[iObj].mPI[0] < 0 ||
                        (forceAll && (mPics[iPic].mObjs[iObj].mPI[0] > 0))) {
                    setProjectVal(mPics[iPic].mObjs[iObj].mPI[0], "0");
                }
            }
        }
    }

    void initObjViews() {
        if (!mLoaded) return;
        for (int iPic = 0; iPic < mPicNum; iPic++) {
            for (int iObj = 0; iObj < mPics[iPic].mObjNum; iObj++) {
                mPics[iPic].mObjs[iObj].mView = null;
            }
        }
    }

    public void setObjViewColors(FACViewObj objView, FACObj obj) {
        int bcIDX = 0;
        if ((obj.mType == 1) || (obj.mType == 5)) {
            if ((obj.mFlags & 0x400000) == 0x400000) {
                objView.bcol[0] = obj.mColEx[2]; objView.tcol[0] = obj.mColEx[0];
                objView.bcol[1] = obj.mColEx[2]; objView.tcol[1] = obj.mColEx[0];
                objView.bcol[2] = obj.mColEx[2]; objView.tcol[2] = obj.mColEx[0];
            } else {
                if ((obj.mStyle & 1) == 1) {
                    objView.bcol[0] = mColPicBkg;
                    objView.tcol[0] = mColPicText;
                    objView.bcol[1] = mColPicBkg;
                    objView.tcol[1] = mColPicText;
                    objView.bcol[2] = mColPicBkg;
                    objView.tcol[2] = mColPicText;
                } else {
                    int stIDX = 0;
                    if ((obj.mFlags & 0x20000) != 0) stIDX = 1;
                    if ((obj.mFlags & 0x40000) != 0) stIDX = 2;
                    objView.bcol[0] = mColStaticBkg[stIDX];
                    objView.tcol[0] = mColStaticText[stIDX];
                    objView.bcol[1] = mColStaticBkg[stIDX];
                    objView.tcol[1] = mColStaticText[stIDX];
                    objView.bcol[2] = mColStaticBkg[stIDX];
                    objView.tcol[2] = mColStaticText[stIDX];
                }
            }
        } else if (obj.mType == 4) {
            if ((obj.mFlags & 0x800000) == 0x800000) {
                objView.tcol[0] = obj.mColEx[1];
                objView.bcol[0] = obj.mColEx[3];
                objView.tcol[1] = obj.mColEx[1];
                objView.bcol[1] = obj.mColEx[3];
            } else {
                int btIDX = 0;
                if ((obj.mFlags & 0x100000) != 0) btIDX = 2;
                if ((obj.mFlags & 0x200000) != 0) btIDX = 4;
                objView.tcol[0] = mColButtonText[btIDX+1];
                objView.bcol[0] = mColButtonBkg[btIDX+1];
                objView.tcol[1] = mColButtonText[btIDX+1];
                objView.bcol[1] = mColButtonBkg[btIDX+1];
            }
            if ((obj.mFlags & 0x400000) == 0x400000) {
                objView.tcol[2] = obj.mColEx[2];
                objView.bcol[2] = obj.mColEx[2];
            } else {
                if ((obj.mFlags & 0x20000) != 0) bcIDX = 2;
                if ((obj.mFlags & 0x40000) != 0) bcIDX = 4;
                objView.tcol[2] = mColButtonText[bcIDX];
                objView.bcol[2] = mColButtonBkg[bcIDX];
            }
        } else if (obj.mType == 6) {
            if ((obj.mFlags & 0x400000) == 0x400000) {
                objView.bcol[0] = obj.mColEx[2];
                objView.tcol[0] = obj.mColEx[0];
                objView.bcol[1] = obj.mColEx[2];
                objView.tcol[1] = obj.mColEx[0];
            } else if ((obj.mStyle & 1) == 1) {
                objView.bcol[0] = mColPicBkg;
                objView.tcol[0] = mColPicText;
                objView.bcol[1] = mColPicBkg;
                objView.tcol[1] = mColPicText;
            } else {
                int stIDX = 0;
                if ((obj.mFlags & 0x100000) != 0) stIDX = 1;
                if ((obj.mFlags & 0x200000) != 0) stIDX = 2;
                objView.tcol[0] = mColStaticText[stIDX];
                objView.bcol[0] = mColStaticBkg[stIDX];
                objView.tcol[1] = mColStaticText[stIDX];
                objView.bcol[1] = mColStaticBkg[stIDX];
            }
            if ((obj.mFlags & 0x800000) == 0x800000) {
                objView.tcol[2] = obj.mColEx[3];
                objView.bcol[2] = obj.mColEx[3];
            } else {
                if ((obj.mFlags & 0x20000) != 0) bcIDX = 2;
                if ((obj.mFlags & 0x40000) != 0) bcIDX = 4;
                objView.tcol[2] = mColButtonText[bcIDX];
                objView.bcol[2] = mColButtonBkg[bcIDX];
            }
        } else {
            if ((obj.mFlags & 0x800000) == 0x800000) {
                objView.bcol[0] = obj.mColEx[2];
                objView.tcol[0] = obj.mColEx[0];
                objView.bcol[1] = obj.mColEx[3];
                objView.tcol[1] = obj.mColEx[1];
            } else {
                int btIDX = 0;
                if ((obj.mFlags & 0x100000) != 0) btIDX = 2;
                if ((obj.mFlags & 0x200000) != 0) btIDX = 4;
                objView.tcol[0] = mColButtonText[btIDX];
                objView.bcol[0] = mColButtonBkg[btIDX];
                objView.tcol[1] = mColButtonText[btIDX+1];
                objView.bcol[1] = mColButtonBkg[btIDX+1];
            }
            objView.tcol[2] = mColDisabledText;
            objView.bcol[2] = mColDisabledBkg;
        }
        objView.tcol[3] = mColDisabledText;
        objView.bcol[3] = mColDisabledBkg;
        objView.tcol[4] = mColPicBkg;
        objView.bcol[4] = mColPicBkg;
    }

    public int getPicID(String name) {
        for (int i = 0; i < mPicNum; i++) {
            if (mPics[i].mName.equals(name)) return i;
        }
        return -1;
    }

    public String StringFromByteArray(byte[] d) {
        String s = "";
        byte hiB, loB;
        char c;
        for (int i = 0; i < 512; i += 2) {
            hiB = d[i+1];
            loB = d[i];
            c = (char) ((loB & 255) | (hiB << 8));
            if (c == 0) return s;
            s += c;
        }
        return s;
    }

    public String StringFromByteArrayTZ(byte[] d) {
        String s = "";
        byte hiB, loB;
        char c;
        for (int i = 0; i < 8192; i += 2) {
            hiB = d[i+1];
            loB = d[i];
            c = (char) ((loB & 255) | (hiB << 8));
            if (c == 0) return s;
            s += c;
        }
        return s;
    }

    public static int IntFromByteArray(byte[] bytes) {
        return  bytes[3] << 24 |
                (bytes[2] & 0xFF) << 16 |
                (bytes[1] & 0xFF) << 8 |
                (bytes[0] & 0xFF);
    }
    public static int Int16FromByteArray(byte[] b) {
        return (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
    }

    public static double DoubleFromByteArray(byte[] b) {
        byte[] r = new byte[8];
        r[7] = b[0];
        r[6] = b[1];
        r[5] = b[2];
        r[4] = b[3];
        r[3] = b[4];
        r[2] = b[5];
        r[1] = b[6];
        r[0] = b[7];
        ByteBuffer bb = ByteBuffer.wrap(r);
        return bb.getDouble();
    }

    static final DecimalFormat decimalFormat = new DecimalFormat("0.#");
    public static String StringFromFloatRound(float val) {
        return decimalFormat.format(val);
    }

    public static String StringFromDoubleRound(double d, int nk, boolean force) {
        int l;
        if (force && (nk > 0)) {
            String s = "%." + nk + "f";
            return String.format(Locale.ROOT, s, d);
        } else {
            l = (int)d;
            if ((d == l) || (nk == 0)) return Integer.toString(l);
            double m = 1.;
            for (int i=0; i<nk; i++) m *= 10;
            return Double.toString(Math.round(d*m)/m);
        }
    }

    public static String transformObjVal(FACObj obj, String val) {
        double fval;
        long l;
        String s;
        if ((obj.mFlags & 0x30) != 0) {
            l = -1;
            try {
                l = Long.parseLong(val);
            } catch (NumberFormatException ignore) {}
            if (l != -1) {
                if ((obj.mFlags & 0x30) == 0x30) {
                    s = String.format(Locale.ROOT, "%02d:%02d - %02d.%02d.%04d",
                            (l >> 12) & 31, (l >> 6) & 63,
                            (l >> 17) & 31, (l >> 22) & 15,
                            (l >> 26) + 1990);
                } else if ((obj.mFlags & 0x10) == 0x10) {
                    s = String.format(Locale.ROOT, "%02d:%02d",
                            (l >> 12) & 31, (l >> 6) & 63);
                } else {
                    s = String.format(Locale.ROOT, "%02d.%02d.%04d",
                            (l >> 17) & 31, (l >> 22) & 15,
                            (l >> 26) + 1990);
                }
            } else {
                s = val;
            }
        } else {
            fval = 0.;
            try {
                fval = Double.parseDouble(val);
            } catch (Exception ignore) {}
            if ((obj.mFlags & 4) != 0) fval += obj.mOffset;
            if ((obj.mFlags & 8) != 0) fval *= obj.mFactor;
            if ((obj.mFlags & 0x40) != 0) {
                s = StringFromDoubleRound(fval, obj.mNKS, true);
            } else s = StringFromDoubleRound(fval, 3, false);
        }
        return s;
    }

    public int ColFromByteArray(byte[] b) {
        return  0xFF000000 |
                (b[0] << 16) |
                ((b[1] & 0xFF) << 8) |
                (b[2] & 0xFF);
    }

    public static String getFVVal(byte valType, byte[] data) {
        String res;
        int len;
        switch (valType) {
            case 0: {
                res = "???";
            } break;
            case 1: {
                if (data[5] != 0) res="1";
                else res="0";
            } break;
            case 2: {
                res = Integer.toString(data[8] << 24 |
                        (data[7] & 0xFF) << 16 |
                        (data[6] & 0xFF) << 8 |
                        (data[5] & 0xFF));
            } break;
            case 3: {
                res = Long.toString((data[8] & 0xFFL) << 24 |
                        (data[7] & 0xFF) << 16 |
                        (data[6] & 0xFF) << 8 |
                        (data[5] & 0xFF));
            } break;
            case 4: {
                byte[] dval = new byte[8];
                dval[7] = data[12];
                dval[6] = data[11];
                dval[5] = data[10];
                dval[4] = data[9];
                dval[3] = data[8];
                dval[2] = data[7];
                dval[1] = data[6];
                dval[0] = data[5];
                double dd = ByteBuffer.wrap(dval).getDouble();
                res = StringFromDoubleRound(dd, 3, false);
            } break;
            case 5: case 10: case 11: case 12: {
                len = 0;
                for (int i=0; i<16; i++) {
                    if (data[5+i] != 0) len++;
                    else break;
                }
                if (len == 0) return "";
                byte[] str = new byte[len];
                for (int i=0; i<len; i++) {
                    str[i] = data[5+i];
                }
                res = new String(str);
            } break;
            case 6: {
                long dt = data[8] << 24 |
                        (data[7] & 0xFF) << 16 |
                        (data[6] & 0xFF) << 8 |
                        (data[5] & 0xFF);
                res = String.format(Locale.ROOT,"%02d:%02d", (dt >> 12) & 31, (dt >> 6) & 63);
            } break;
            case 7: {
                long dt = (data[8] & 0xFFL) << 24 |
                        (data[7] & 0xFF) << 16 |
                        (data[6] & 0xFF) << 8 |
                        (data[5] & 0xFF);
                res = String.format(Locale.ROOT, "%02d.%02d.%04d",
                        (dt >> 17) & 31, (dt >> 22) & 15, (int)(dt >> 26) + 1990);
            } break;
            default: {
                res = "BAD TYPE";
            } break;
        }
        return res;
    }

    public boolean loadProject() {
        InputStream inputStream;
        boolean extStorAvail = false;
        mLoaded = false;
        mSaveVersion = -1;
        mCurrPic = 0;
        mBmpCnt = 0;
        clearBmpCache();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) extStorAvail = true;
        if (mSimu && !mDemo) {
            if (Locale.getDefault().getLanguage().equals("de"))
                inputStream = mContext.getResources().openRawResource(R.raw.deoffline);
            else inputStream = mContext.getResources().openRawResource(R.raw.enoffline);
        } else {
            File file;
            if (extStorAvail) {
                file = new File(mContext.getExternalFilesDir("projects"), mName + ".APC");
            } else {
                file = new File(mContext.getFilesDir(), mName + ".APC");
            }
            try {
                inputStream = new FileInputStream(file);
            } catch (Exception e) {
                return false;
            }
        }
        try {
            byte[] buf = new byte[512];
            int i;
            inputStream.read(buf, 0, 4);
            if (IntFromByteArray(buf) != 0x22334466) { // 'fD3"' magic
                inputStream.close();
                return false;
            }
            inputStream.read(buf, 0, 4);
            if (IntFromByteArray(buf) != 0x00000001) {
                inputStream.close();
                return false;
            }
            inputStream.read(buf, 0, 4);
            mSaveVersion = IntFromByteArray(buf);
            inputStream.read(buf, 0, 4); // skipped
            inputStream.read(buf, 0, 4);
            mUsers = IntFromByteArray(buf);
            if (mUsers > inputStream.available()) {
                inputStream.close();
                return false;
            }
            inputStream.read(buf, 0, 4);
            mPicNum = IntFromByteArray(buf);
            if (mPicNum <= 0 || mPicNum > inputStream.available()) {
                inputStream.close();
                return false;
            }
            inputStream.read(buf, 0, 4);
            mFlags = IntFromByteArray(buf);
            inputStream.read(buf, 0, 4);
            mColorMode = IntFromByteArray(buf);
            inputStream.read(buf, 0, 4);
            mColDisabledText = ColFromByteArray(buf);
            inputStream.read(buf, 0, 4);
            mColDisabledBkg = ColFromByteArray(buf);
            inputStream.read(buf, 0, 4);
            mColPicText = ColFromByteArray(buf);
            inputStream.read(buf, 0, 4);
            mColPicBkg = ColFromByteArray(buf);
            for (i=0; i<3; i++) {
                inputStream.read(buf, 0, 4);
                mColStaticText[i] = ColFromByteArray(buf);
            }
            for (i=0; i<3; i++) {
                inputStream.read(buf, 0, 4);
                mColStaticBkg[i] = ColFromByteArray(buf);
            }
            for (i=0; i<6; i++) {
                inputStream.read(buf, 0, 4);
                mColButtonText[i] = ColFromByteArray(buf);
            }
            for (i=0; i<6; i++) {
                inputStream.read(buf, 0, 4);
                mColButtonBkg[i] = ColFromByteArray(buf);
            }
            for (i=0; i<4; i++) inputStream.read(buf, 0, 4);
            if (!mUserList.isEmpty()) mUserList.clear();
            UserEntry u;
            for (i=0; i<mUsers; i++) {
                u = new UserEntry();
                inputStream.read(u.bData, 0, 32);
                mUserList.add(u);
            }
            mPics = new FACPic[mPicNum];
            boolean allPicsOk = true;
            for (int ic = 0; ic < mPicNum; ic++) {
                mPics[ic] = new FACPic();
                inputStream.read(buf, 0, 4);
                mPics[ic].mdx[0] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mdx[1] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mdy[0] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mdy[1] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mGridX[0] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mGridX[1] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mGridY[0] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mGridY[1] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mPageDX[0] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mPageDX[1] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mPageDY[0] = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mPageDY[1] = IntFromByteArray(buf);

                inputStream.read(buf, 0, 2);
                mPics[ic].mPages[0] = Int16FromByteArray(buf);
                inputStream.read(buf, 0, 2);
                mPics[ic].mSymbol[0] = Int16FromByteArray(buf);
                inputStream.read(buf, 0, 2);
                mPics[ic].mPages[1] = Int16FromByteArray(buf);
                inputStream.read(buf, 0, 2);
                mPics[ic].mSymbol[1] = Int16FromByteArray(buf);
                for (int j=0; j<2; j++) {
                    if (mPics[ic].mPages[j] == 0xFFFF) { mPics[ic].mPages[j] = 0xFFFFFFFF; mPics[ic].mSymbol[j] = 0;
                    }
                    if (mPics[ic].mSymbol[j] != 0) {
                        mPics[ic].mBmp[j] = addBmpCache(mPics[ic].mSymbol[j], extStorAvail);
                        if (mPics[ic].mBmp[j] == null) {
                            Log.e("FAC", "BAD BMP:" + mPics[ic].mSymbol[j]);
                            allPicsOk = false;
                        }
                    } else mPics[ic].mBmp[j] = null;
                }
                inputStream.read(buf, 0, 4);
                mPics[ic].mObjNum = IntFromByteArray(buf);
                if (mPics[ic].mObjNum > inputStream.available()) {
                    throw new IOException("Invalid object count: " + mPics[ic].mObjNum);
                }
                inputStream.read(buf, 0, 4);
                mPics[ic].mFlags = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                mPics[ic].mPicUser = IntFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                inputStream.read(buf, 0, IntFromByteArray(buf));
                mPics[ic].mName = StringFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                inputStream.read(buf, 0, IntFromByteArray(buf));
                mPics[ic].mViewName[0] = StringFromByteArray(buf);
                inputStream.read(buf, 0, 4);
                inputStream.read(buf, 0, IntFromByteArray(buf));
                mPics[ic].mViewName[1] = StringFromByteArray(buf);
                if (mPics[ic].mObjNum > 0) {
                    mPics[ic].mObjs = new FACObj[mPics[ic].mObjNum];
                    for (int j = 0; j < mPics[ic].mObjNum; j++) {
                        mPics[ic].mObjs[j] = new FACObj();
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mType = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mNum = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mx[0] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mx[1] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].my[0] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].my[1] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mdx[0] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mdx[1] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mdy[0] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mdy[1] = IntFromByteArray(buf);

                        inputStream.read(buf, 0, 1);
                        mPics[ic].mObjs[j].mPageFlags[0] = buf[0];
                        inputStream.read(buf, 0, 1);
                        mPics[ic].mObjs[j].mPageFlags[1] = buf[0];
                        inputStream.read(buf, 0, 1);
                        mPics[ic].mObjs[j].mPageFont[0] = buf[0];
                        inputStream.read(buf, 0, 1);
                        mPics[ic].mObjs[j].mPageFont[1] = buf[0];
                        inputStream.read(buf, 0, 8);
                        mPics[ic].mObjs[j].mOffset = DoubleFromByteArray(buf);
                        inputStream.read(buf, 0, 8);
                        mPics[ic].mObjs[j].mFactor = DoubleFromByteArray(buf);
                        inputStream.read(buf, 0, 8);
                        mPics[ic].mObjs[j].mMin = DoubleFromByteArray(buf);
                        inputStream.read(buf, 0, 8);
                        mPics[ic].mObjs[j].mMax = DoubleFromByteArray(buf);
                        inputStream.read(buf, 0, 1);
                        mPics[ic].mObjs[j].mNKS = buf[0];
                        inputStream.read(buf, 0, 1);
                        inputStream.read(buf, 0, 2);
                        mPics[ic].mObjs[j].mPICompMode[0] = buf[0];
                        mPics[ic].mObjs[j].mPICompMode[1] = buf[1];
                        inputStream.read(buf, 0, 8);
                        mPics[ic].mObjs[j].mPICompVal[0] = DoubleFromByteArray(buf);
                        inputStream.read(buf, 0, 8);
                        mPics[ic].mObjs[j].mPICompVal[1] = DoubleFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mFlags = IntFromByteArray(buf) & ~1;
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mPI[0] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mPI[1] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mPI[2] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mPI[3] = IntFromByteArray(buf);
                        if (((mPics[ic].mObjs[j].mType == 3) ||
                                (mPics[ic].mObjs[j].mType == 5)) &&
                                ((mPics[ic].mObjs[j].mPI[0] == 0) && !mSimu)) {
                            mPics[ic].mObjs[j].mState = 2; // put in between state if input is 0
                        }
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mSymbol[0] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mSymbol[1] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mSymbol[2] = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mStyle = IntFromByteArray(buf);
                        inputStream.read(buf, 0, 8);
                        mPics[ic].mObjs[j].mStep = DoubleFromByteArray(buf);
                        mPics[ic].mObjs[j].mValue = 0;
                        inputStream.read(buf, 0, 1);
                        mPics[ic].mObjs[j].mFunc = buf[0];
                        inputStream.read(buf, 0, 1);
                        mPics[ic].mObjs[j].mUserLevel = buf[0];
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mColEx[0] = ColFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mColEx[1] = ColFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mColEx[2] = ColFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        mPics[ic].mObjs[j].mColEx[3] = ColFromByteArray(buf);
                        inputStream.read(buf, 0, 6);
                        inputStream.read(buf, 0, 4);
                        inputStream.read(buf, 0, IntFromByteArray(buf));
                        mPics[ic].mObjs[j].mDispText[0] = StringFromByteArray(buf);
                        if (mSimu && mPics[ic].mObjs[j].mDispText[0].equals("Screen Info:~")) {
                            mPics[ic].mObjs[j].mDispText[0] += mScreenW + " x " + mScreenH;
                        }
                        inputStream.read(buf, 0, 4);
                        inputStream.read(buf, 0, IntFromByteArray(buf));
                        mPics[ic].mObjs[j].mDispText[1] = StringFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        inputStream.read(buf, 0, IntFromByteArray(buf));
                        mPics[ic].mObjs[j].mDispText[2] = StringFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        inputStream.read(buf, 0, IntFromByteArray(buf));
                        mPics[ic].mObjs[j].mExtraText[0] = StringFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        inputStream.read(buf, 0, IntFromByteArray(buf));
                        mPics[ic].mObjs[j].mExtraText[1] = StringFromByteArray(buf);
                        inputStream.read(buf, 0, 4);
                        int len = IntFromByteArray(buf);
                        if (len <= 512) {
                            inputStream.read(buf, 0, len);
                            mPics[ic].mObjs[j].mExtraText[2] = StringFromByteArray(buf);
                        } else {
                            if (len > inputStream.available()) {
                                throw new IOException("Invalid text length: " + len);
                            }
                            byte[] bHugeBuf = new byte[len];
                            inputStream.read(bHugeBuf, 0, len);
                            mPics[ic].mObjs[j].mExtraText[2] = StringFromByteArrayTZ(bHugeBuf);
                        }
                        for (int k = 0; k < 3; k++) {
                            if (mPics[ic].mObjs[j].mSymbol[k] != 0) {
                                mPics[ic].mObjs[j].mBmp[k] = addBmpCache(mPics[ic].mObjs[j].mSymbol[k], extStorAvail);
                                if (mPics[ic].mObjs[j].mBmp[k] == null) {
                                    allPicsOk = false;
                                    Log.e("FAC", "ERROR MISSING PIC: " + mPics[ic].mObjs[j].mSymbol[k]);
                                }
                            }
                        }
                    }
                }
            }
            inputStream.close();
            if (allPicsOk) {
                mLoaded = true;
            } else mSaveVersion = -1;
        } catch (Exception e) {
            mLoaded = false;
            mSaveVersion = -1;
            Log.e("FAC", "ERROR READING FILE");
            try {
                inputStream.close();
            } catch (IOException ignore) {}
        }
        return mLoaded;
    }

    public int getDarkShadeCol(int col) {
        int r = (col >> 16) & 255;
        if (r > 64) r = r - 64;
        else r = 0;
        int g = (col >> 8) & 255;
        if (g > 64) g = g - 64;
        else g = 0;
        int b = col & 255;
        if (b > 64) b = b - 64;
        else b = 0;
        return 0xFF000000 | (r<<16) | (g<<8) | b;
    }
}
