package com.ralnovan.fiavisappcommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The rules that the app rests on: loading project files, passwords, value formats and updates. */
@RunWith(RobolectricTestRunner.class)
public class ProjectRulesTest {

    /** loads the writer's project as a downloaded project "T", with the symbols that exist */
    static FACProject load(ProjectFileWriter w, int... symbols) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        boolean ext = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        Files.write(new File(ext ? c.getExternalFilesDir("projects") : c.getFilesDir(), "T.APC").toPath(), w.toBytes());
        for (int s : symbols)
            Files.copy(Path.of(String.format("src/main/res/drawable/offline%03d.png", s)),
                    new File(ext ? c.getExternalFilesDir("symbols") : c.getFilesDir(), "T-" + s + ".PNG").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        FACProject p = new FACProject();
        p.mContext = c;
        p.mName = "T";
        p.mScreenW = 320;
        p.mScreenH = 470;
        p.loadProject();
        return p;
    }

    @Test
    public void loadProjectChecksTheHeader() throws Exception {
        ProjectFileWriter w = ProjectFileWriter.offline(false);
        w.magic = 0x22334467;
        assertFalse(load(w, ProjectFileWriter.SYMBOLS).mLoaded);
        w = ProjectFileWriter.offline(false);
        w.formatVersion = 2;
        assertFalse(load(w, ProjectFileWriter.SYMBOLS).mLoaded);
        w = ProjectFileWriter.offline(false);
        w.pics.clear();
        assertFalse(load(w).mLoaded);
    }

    @Test
    public void loadProjectReadsListAndPagePicturesWithTheirSymbols() throws Exception {
        ProjectFileWriter w = ProjectFileWriter.offline(false);
        w.saveVersion = 7;
        FACProject p = load(w, ProjectFileWriter.SYMBOLS);
        assertTrue(p.mLoaded);
        assertEquals(7, p.mSaveVersion);
        assertEquals(3, p.mPicNum);
        assertEquals(-1, p.mPics[0].mPages[0]);
        assertEquals(0, p.mPics[0].mSymbol[0]);
        assertEquals(2, p.mPics[1].mPages[1]);
        assertNotNull(p.mPics[1].mBmp[1]);
        assertEquals(2, p.mPics[2].mPicUser);
        FACObj sw = p.mPics[0].mObjs[OfflineSimulationTest.SWITCH];
        assertEquals("Switch on", sw.mDispText[1]);
        assertNotNull(sw.mBmp[1]);
        assertNull(sw.mBmp[2]);
        // not in simulation the screen text stays as it is
        assertEquals(0, p.mPics[0].mObjs[OfflineSimulationTest.SCREEN_INFO].mPI[0]);
        assertEquals("Screen Info:~", p.mPics[0].mObjs[OfflineSimulationTest.SCREEN_INFO].mDispText[0]);
        assertEquals(1, p.getPicID("Pages"));
        assertEquals(-1, p.getPicID("None"));
    }

    @Test
    public void aMissingSymbolFailsTheLoadAndALongTextIsReadWhole() throws Exception {
        FACProject p = load(ProjectFileWriter.offline(false), 1, 3, 6, 7, 8, 9);
        assertFalse(p.mLoaded);
        assertEquals(-1, p.mSaveVersion);

        ProjectFileWriter w = ProjectFileWriter.offline(false);
        String longText = "0123456789".repeat(60);
        w.pics.get(2).objs.get(0).extraText[2] = longText;
        w.pics.get(2).objs.get(1).dispText[0] = "after";
        p = load(w, 10);
        assertTrue(p.mLoaded);
        assertEquals(longText, p.mPics[2].mObjs[0].mExtraText[2]);
        assertEquals("after", p.mPics[2].mObjs[1].mDispText[0]);
    }

    @Test
    public void passwordsOpenLevelsByRankOrByBitMask() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field f = MainActivity.class.getDeclaredField("mProj");
        f.setAccessible(true);
        FACProject p = (FACProject) f.get(a);
        Method check = MainActivity.class.getDeclaredMethod("checkPassword", byte.class, String.class);
        check.setAccessible(true);
        // the offline user has level 2
        assertTrue((Boolean) check.invoke(a, (byte) 1, ProjectFileWriter.PASSWORD));
        assertTrue((Boolean) check.invoke(a, (byte) 2, ProjectFileWriter.PASSWORD));
        assertFalse((Boolean) check.invoke(a, (byte) 3, ProjectFileWriter.PASSWORD));
        assertFalse((Boolean) check.invoke(a, (byte) 1, "4321"));
        p.mFlags |= 0x800;
        assertFalse((Boolean) check.invoke(a, (byte) 1, ProjectFileWriter.PASSWORD));
        assertTrue((Boolean) check.invoke(a, (byte) 6, ProjectFileWriter.PASSWORD));
    }

    @Test
    public void valuesAreFormattedAndTransformed() {
        assertEquals("3", FACProject.StringFromDoubleRound(3.0, 3, false));
        assertEquals("2.346", FACProject.StringFromDoubleRound(2.3456, 3, false));
        assertEquals("2", FACProject.StringFromDoubleRound(2.7, 0, false));
        assertEquals("2.50", FACProject.StringFromDoubleRound(2.5, 2, true));
        assertEquals("12.5", FACProject.StringFromFloatRound(12.5f));

        FACObj o = new FACObj();
        o.mFlags = 2 | 4 | 8 | 0x40;
        o.mOffset = 1;
        o.mFactor = 10;
        o.mNKS = 1;
        assertEquals("25.0", FACProject.transformObjVal(o, "1.5"));
        long packed = (14L << 12) | (30L << 6) | (17L << 17) | (5L << 22) | (34L << 26);
        o.mFlags = 0x30;
        assertEquals("14:30 - 17.05.2024", FACProject.transformObjVal(o, Long.toString(packed)));
        o.mFlags = 0x10;
        assertEquals("14:30", FACProject.transformObjVal(o, Long.toString(packed)));
        o.mFlags = 0x20;
        assertEquals("17.05.2024", FACProject.transformObjVal(o, Long.toString(packed)));
        assertEquals("text", FACProject.transformObjVal(o, "text"));

        byte[] data = new byte[32];
        data[5] = 1;
        assertEquals("1", FACProject.getFVVal((byte) 1, data));
        data[5] = (byte) 0xFE;
        data[6] = (byte) 0xFF;
        data[7] = (byte) 0xFF;
        data[8] = (byte) 0xFF;
        assertEquals("-2", FACProject.getFVVal((byte) 2, data));
        for (int i = 0; i < 4; i++) // a date from 2022 on sets bit 31
            data[5 + i] = (byte) (packed >> (8 * i));
        assertEquals("17.05.2024", FACProject.getFVVal((byte) 7, data));
        assertEquals(Long.toString(packed), FACProject.getFVVal((byte) 3, data));
        System.arraycopy("abc\0".getBytes(), 0, data, 5, 4);
        assertEquals("abc", FACProject.getFVVal((byte) 5, data));
        assertEquals("???", FACProject.getFVVal((byte) 0, data));
        assertEquals("BAD TYPE", FACProject.getFVVal((byte) 9, data));
    }

    static FACObj obj(int type, int dp) {
        FACObj o = new FACObj();
        o.mType = type;
        o.mPI[0] = dp;
        o.mExtraText = new String[] {"0", "1", ""};
        return o;
    }

    static FACProject project(FACObj... objs) {
        FACProject p = new FACProject();
        FACPic pic = new FACPic();
        pic.mObjs = objs;
        pic.mObjNum = objs.length;
        p.mPics = new FACPic[] {pic};
        p.mPicNum = 1;
        p.mLoaded = true;
        return p;
    }

    @Test
    public void setProjectValUpdatesEachTypeOfObject() {
        FACObj text = obj(1, 1), push = obj(2, 1), sw = obj(3, 1), lamp = obj(5, 1);
        FACObj slider = obj(4, 1), bar = obj(6, 1), list = obj(10, 2), date = obj(10, 3), color = obj(10, 4);
        slider.mStyle = bar.mStyle = 0x80;
        list.mStyle = 0x20;
        list.mExtraText[2] = "0\u0002Off\u00031\u0002On";
        date.mStyle = 0x40;
        color.mStyle = 0x2000 | 0x4000;
        color.mFlags = 0x800000;
        FACProject p = project(text, push, sw, lamp, slider, bar, list, date, color);

        p.setProjectVal(1, "1");
        assertEquals("1", text.mDispValue);
        assertEquals("1", push.mExtraText[2]);
        assertEquals(1, sw.mState);
        assertEquals(1, lamp.mState);
        assertEquals(1, slider.mValue, 0);
        assertEquals("1", bar.mDispValue);
        p.setProjectVal(1, "7");
        assertEquals(2, sw.mState);
        slider.mScroll = 20; // dragging: the slider keeps its own value
        p.setProjectVal(1, "5");
        assertEquals(7, slider.mValue, 0);
        assertEquals(5, bar.mValue, 0);

        p.setProjectVal(2, "1");
        assertEquals("On", list.mDispValue);
        p.setProjectVal(3, Long.toString((8L << 12) | (5L << 6) | (1L << 17) | (1L << 22)));
        assertEquals("08:05 - 01.01.1990", date.mDispValue);
        p.setProjectVal(4, Integer.toString(0x332211));
        assertEquals(0x112233, color.mColEx[2]);
    }

    @Test
    public void compareRulesDisableAndHideObjects() {
        FACObj o = obj(2, 9);
        o.mPI[2] = 1;
        o.mPI[3] = 2;
        byte[] modes = {0, 1, 2, 3, 4, 5};
        // the compare value is 5: for each mode, which values set the flag
        String[][] sets = {{"4", "6"}, {"5"}, {"4"}, {"6"}, {"4", "5"}, {"5", "6"}};
        FACProject p = project(o);
        for (byte mode : modes) {
            o.mPICompMode[0] = o.mPICompMode[1] = mode;
            o.mPICompVal[0] = o.mPICompVal[1] = 5;
            for (String v : new String[] {"4", "5", "6"}) {
                boolean expected = java.util.Arrays.asList(sets[mode]).contains(v);
                p.setProjectVal(1, v);
                assertEquals("mode " + mode + " value " + v, expected, (o.mFlags & 0x1000) != 0);
                p.setProjectVal(2, v);
                assertEquals("mode " + mode + " value " + v, expected, (o.mFlags & 0x2000) != 0);
            }
        }
        assertEquals("", o.mExtraText[2]);
    }
}
