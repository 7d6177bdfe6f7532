/*
 * Drives MainActivity under Robolectric with its bundled offline project, acting as a user does:
 * touching rows, dragging slider knobs, filling dialogs and choosing menu items, then checking
 * object fields and the status text. Each test starts from a freshly set-up activity in start(),
 * and every helper that touches or presses ends with idle(), so work posted to the main looper has
 * run before the asserts. row() and find() locate the FACViewObj of an object in the list or in a
 * ViewPager page, while item() reads the FACObj straight from the list adapter. Password prompts
 * are answered through the latest shown AlertDialog.
 */
package com.ralnovan.fiavisappcommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

/** The offline project in simulation (no server address), driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSimulationTest {
    // positions of the first picture's objects in the list
    static final int SLIDER_VALUE = 0, SCREEN_INFO = 1, PUSH = 2, SWITCH = 3, LAMP = 4, SLIDER = 5, BAR = 6,
            COMPARE = 7, LINK = 8, URL = 9, EDIT = 10, LIST = 11, DATE = 12, SLIDER_DIALOG = 13, COLOR = 14,
            PROTECTED = 15;

    /**
     * The controller stays in a field so that later tests can pause, resume or recreate the
     * activity; activity is the instance it built in start().
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The default shared preferences, the same store that SettingsActivity writes and MainActivity
     * reads; tests seed the lock passwords here.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle that follows runs whatever start-up posted, so the first picture is shown before
        // any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        activity = controller.get();
    }

    static void idle() {
        // Posted work does not run by itself here; this runs everything queued on the main looper
        // up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.status_text)).getText().toString();
    }

    static void touch(View v, int action, float x, float y) {
        // The event is built with down time 0 and no meta state; it is recycled after dispatch
        // because the view is done with it by then.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v) {
        // A DOWN and an UP at the same point near the top-left corner is what the view sees as a
        // tap.
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
        idle();
    }

    /** draws the view once, as a frame on the screen does */
    static <T extends View> T drawn(T v) {
        // Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
        // out; tests that read a view's slider or bounds rectangles call this first.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v;
    }

    /** the list row of the first picture's object at pos, scrolled into view and drawn */
    FACViewObj row(int pos) {
        ListView list = activity.findViewById(R.id.list);
        // ListView only has child views for the rows on screen, so the row is scrolled into view
        // and laid out before find searches the children.
        list.setSelection(pos);
        idle();
        // The match is by identity with the adapter's FACObj, not by child index, since after
        // scrolling the child index no longer equals the adapter position.
        FACViewObj v = find(list, o -> o == list.getAdapter().getItem(pos));
        assertNotNull("row " + pos, v);
        return drawn(v);
    }

    static FACViewObj find(View root, Predicate<FACObj> which) {
        // Depth-first search in child order: it returns the first FACViewObj whose object passes
        // the predicate, or null when none does.
        if (root instanceof FACViewObj && which.test(((FACViewObj) root).getObj()))
            return (FACViewObj) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                FACViewObj v = find(((ViewGroup) root).getChildAt(i), which);
                if (v != null)
                    return v;
            }
        return null;
    }

    static FACObj item(MainActivity a, int pos) {
        // Reads from the adapter, not from a view, so it also works for rows that are off screen.
        return (FACObj) ((ListView) a.findViewById(R.id.list)).getAdapter().getItem(pos);
    }

    FACObj item(int pos) {
        return item(activity, pos);
    }

    static AlertDialog dialog() {
        // The idle comes first so a dialog shown by posted work already exists; if the action
        // showed none, this returns whatever dialog was shown last.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int button) {
        // performClick runs the button's listener, and the idle lets the work it posts run.
        d.getButton(button).performClick();
        idle();
    }

    static void enterPassword(String password) {
        // Assumes the latest dialog is the password prompt with editTextPasswordPopup; the
        // positive button submits.
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editTextPasswordPopup)).setText(password);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static void choosePicture(MainActivity a, int radioId) {
        // Tapping the status text opens the picture chooser; the tests pass 2 for the Pages
        // picture and 3 for the Protected one, so radio ids are used as they stand.
        a.findViewById(R.id.status_text).performClick();
        AlertDialog d = dialog();
        ((RadioGroup) d.findViewById(R.id.radioBWinList)).check(radioId);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    void choosePicture(int radioId) {
        choosePicture(activity, radioId);
    }

    /** drags the slider's knob by dx pixels, then releases it */
    static void drag(FACViewObj v, float dx) {
        // The knob rectangle is copied before any touch, so all three events measure from the same
        // start point even if the view moves the knob while dragging.
        Rect knob = new Rect(v.slider);
        touch(v, MotionEvent.ACTION_DOWN, knob.centerX(), knob.centerY());
        touch(v, MotionEvent.ACTION_MOVE, knob.centerX() + dx, knob.centerY());
        touch(v, MotionEvent.ACTION_UP, knob.centerX() + dx, knob.centerY());
        idle();
    }

    /** the pixels that move a slider over its whole range */
    static float range(FACViewObj v) {
        // The knob's travel: the bounds width minus the knob width minus 4 pixels.
        return v.bounds.width() - v.slider.width() - 4;
    }

    @Test
    public void offlineStartShowsTheFirstPictureAsList() {
        ListView list = activity.findViewById(R.id.list);
        assertEquals("Overview", status(activity));
        assertEquals(View.VISIBLE, list.getVisibility());
        // Sixteen objects, one for each position constant from 0 to 15.
        assertEquals(16, list.getAdapter().getCount());
        assertTrue(list.getChildAt(0).findViewById(R.id.list_item_text_view) instanceof FACViewObj);
        assertEquals("Screen Info:~320 x 470", item(SCREEN_INFO).mDispText[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.disable_view).getVisibility());
    }

    @Test
    @Config(qualifiers = "de")
    public void aGermanLocaleLoadsTheGermanOfflineProject() {
        assertEquals("Übersicht", status(activity));
    }

    @Test
    public void pagePictureShowsGridPagesAndSwipingUpdatesTheStatus() {
        choosePicture(2);
        ViewPager pager = activity.findViewById(R.id.hpage);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
        // The Pages picture declares 2 pages for both orientations, and the status appends the
        // page number as (n/total).
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Pages (1/2)", status(activity));
        ViewGroup firstPage = (ViewGroup) pager.getChildAt(0);
        boolean symbol = false;
        for (int i = 0; i < firstPage.getChildCount(); i++)
            symbol |= firstPage.getChildAt(i) instanceof ImageView;
        assertTrue("background symbol", symbol);
        // The status follows the pager, so after setCurrentItem and an idle it shows the second
        // page.
        pager.setCurrentItem(1);
        idle();
        assertEquals("Pages (2/2)", status(activity));
    }

    @Test
    public void choosingAProtectedPictureAsksForThePassword() {
        choosePicture(3);
        // A wrong password leaves the previous picture shown; the right one switches to the
        // Protected picture.
        enterPassword("9999");
        assertEquals("Overview", status(activity));
        choosePicture(3);
        enterPassword(ProjectFileWriter.PASSWORD);
        assertEquals("Protected", status(activity));
    }

    @Test
    public void buttonsSendTheirValuesAndIndicatorsShowThem() {
        tap(row(PUSH));
        assertEquals("1", item(PUSH).mExtraText[2]);
        tap(row(PUSH));
        assertEquals("0", item(PUSH).mExtraText[2]);

        // The switch and the lamp are bound to the same data point, DP_SWITCH, so the switch's
        // state shows up on the lamp.
        tap(row(SWITCH));
        assertEquals(1, item(SWITCH).mState);
        assertEquals(1, item(LAMP).mState);
        // the compare rule disables the object while the switch is on, so its tap sends nothing
        assertTrue((item(COMPARE).mFlags & 0x1000) != 0);
        tap(row(COMPARE));
        assertEquals("0", item(COMPARE).mExtraText[2]);
        tap(row(SWITCH));
        assertEquals(0, item(LAMP).mState);
        assertEquals(0, item(COMPARE).mFlags & 0x1000);

        tap(row(PROTECTED));
        // The protected button has user level 2, so its tap first asks for a password; a wrong one
        // sends nothing.
        enterPassword("wrong");
        assertEquals("0", item(PROTECTED).mExtraText[2]);
        tap(row(PROTECTED));
        enterPassword(ProjectFileWriter.PASSWORD);
        assertEquals("1", item(PROTECTED).mExtraText[2]);
    }

    @Test
    public void sliderDragSnapsToStepsAndSendsOnRelease() {
        FACViewObj slider = row(SLIDER);
        Rect knob = new Rect(slider.slider);
        touch(slider, MotionEvent.ACTION_DOWN, knob.centerX(), knob.centerY());
        // Worked example: moving 0.53 of the travel over max 100 gives 53, which the step of 10
        // snaps to 50, shown in brackets while dragging; the bar on the same data point stays 0
        // until the release sends the value.
        touch(slider, MotionEvent.ACTION_MOVE, knob.centerX() + range(slider) * 0.53f, knob.centerY());
        assertEquals("(50)", item(SLIDER).mDispValue);
        assertEquals(0, item(BAR).mValue, 0);
        touch(slider, MotionEvent.ACTION_UP, knob.centerX() + range(slider) * 0.53f, knob.centerY());
        idle();
        assertEquals(50, item(BAR).mValue, 0);
        // The slider value text, on the same data point DP_SLIDER, shows the sent 50 too.
        assertEquals("50", item(SLIDER_VALUE).mDispValue);
        assertEquals("50", item(SLIDER).mDispValue);
    }

    @Test
    public void leverSendsWhileDraggingAndAWrongPasswordRestoresTheSlider() {
        choosePicture(2);
        ViewPager pager = activity.findViewById(R.id.hpage);
        FACViewObj lever = drawn(find(pager, o -> o.mDispText[0].startsWith("Lever")));
        FACObj bar = find(pager, o -> o.mType == 6).getObj();
        Rect knob = new Rect(lever.slider);
        touch(lever, MotionEvent.ACTION_DOWN, knob.centerX(), knob.centerY());
        // A lever sends while dragging: 0.4 of the travel over max 10 gives 4, and the bar on
        // DP_LEVER already shows 4 before the release.
        touch(lever, MotionEvent.ACTION_MOVE, knob.centerX() + range(lever) * 0.4f, knob.centerY());
        assertEquals(4, bar.mValue, 0);
        touch(lever, MotionEvent.ACTION_UP, knob.centerX() + range(lever) * 0.4f, knob.centerY());
        idle();

        FACViewObj prot = drawn(find(pager, o -> o.mUserLevel != 0));
        prot.getObj().mStyle |= 8; // a lever too: with a user level it sends nothing while dragging
        // Half the travel over max 10 adds 5 to the current 4, so the second drag with the right
        // password ends at 9; the first, with a wrong password, is undone back to 4.
        drag(prot, range(prot) * 0.5f);
        enterPassword("wrong");
        assertEquals(4, prot.getObj().mValue, 0);
        assertEquals("4", prot.getObj().mDispValue);
        assertEquals(4, bar.mValue, 0);
        drag(prot, range(prot) * 0.5f);
        enterPassword(ProjectFileWriter.PASSWORD);
        assertEquals(9, bar.mValue, 0);
    }

    @Test
    public void linksJumpToTheirPictureOrOpenTheirUrl() {
        // The link sends extraText[1] first and then jumps to the picture named in extraText[0],
        // Pages.
        tap(row(LINK));
        assertEquals("Pages (1/2)", status(activity));
        // The type 7 back object on the first page links to the main picture.
        tap(drawn(find(activity.findViewById(R.id.hpage), o -> o.mType == 7)));
        assertEquals("Overview", status(activity));
        tap(row(URL));
        // The URL object starts an ACTION_VIEW activity; its stored address has no scheme and the
        // sent intent carries one.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://www.example.org", tab.getDataString());
    }

    @Test
    public void popupEditsSendTheChosenValueAndCancelSendsNothing() {
        tap(row(EDIT));
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editTextBWinEdit)).setText("75");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("50", item(EDIT).mDispValue);
        tap(row(EDIT));
        d = dialog();
        ((EditText) d.findViewById(R.id.editTextBWinEdit)).setText("7");
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("50", item(EDIT).mDispValue);

        tap(row(LIST));
        d = dialog();
        ((RadioGroup) d.findViewById(R.id.radioBWinList)).check(3);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("High", item(LIST).mDispValue);

        tap(row(DATE));
        d = dialog();
        TimePicker time = d.findViewById(R.id.timePickerBWinDate);
        time.setHour(14);
        time.setMinute(30);
        ((DatePicker) d.findViewById(R.id.datePickerBWinDate)).updateDate(2024, 4, 17);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("14:30 - 17.05.2024", item(DATE).mDispValue);

        tap(row(SLIDER_DIALOG));
        d = dialog();
        ((SeekBar) d.findViewById(R.id.seekBarBWinScroll)).setProgress(10);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("10", item(SLIDER_DIALOG).mDispValue);

        tap(row(COLOR));
        d = dialog();
        ColorPickerView picker = d.findViewById(R.id.colorPickerViewBWin);
        // Worked example: a third of the width gives hue 1/3 * 359, about 120, and half the height
        // takes colorAt's else branch with value 2 - 1 = 1 and full saturation, so green is 255;
        // the sent number holds red in its low byte and blue from bit 16.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 3f, picker.getHeight() / 2f);
        String rgb = ((TextView) d.findViewById(R.id.textViewBWinRGB)).getText().toString();
        press(d, DialogInterface.BUTTON_POSITIVE);
        int sent = Integer.parseInt(item(COLOR).mDispValue);
        assertEquals(String.format("R:%03d G:255 B:%03d", sent & 255, sent >> 16), rgb);
        // The object's colour keeps the picked colour without its alpha byte.
        assertEquals(picker.getColor() & 0xFFFFFF, item(COLOR).mColEx[2]);
    }

    @Test
    public void settingsOpenFromTheMenuAndWhatTheySaveIsRead() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // A loopback server socket on a free port with a backlog of 1 serves as the address the
        // app should connect to.
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
            ((EditTextPreference) screen.findPreference("pref_ip_addr")).setText("127.0.0.1");
            ((EditTextPreference) screen.findPreference("pref_port")).setText(Integer.toString(server.getLocalPort()));
            // Pause and resume make MainActivity read the saved address and port again, which it
            // does on resume.
            controller.pause().resume();
            assertEquals(activity.getString(R.string.s_msg_connect), status(activity));
            // Each accept waits 200 ms; the loop gives up after 50 timeouts and expects the app's
            // first byte to be 'E'.
            server.setSoTimeout(200);
            for (int i = 0; ; i++) {
                idle();
                try (java.net.Socket app = server.accept()) {
                    assertEquals('E', app.getInputStream().read());
                    break;
                } catch (java.net.SocketTimeoutException e) {
                    assertTrue("the app connects to the saved address", i < 50);
                }
            }
            controller.pause();
        }
    }

    @Test
    public void settingsLockAsksForItsPasswordFirst() {
        // pref_lock1 guards the settings: a wrong password starts no activity, the right one
        // starts SettingsActivity.
        prefs().edit().putString("pref_lock1", "lock").apply();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        enterPassword("wrong");
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        enterPassword("lock");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void projectMenuOpensThePopupBehindItsLock() {
        // pref_lock2 guards the project menu, whose popup is read from Robolectric's latest popup
        // window.
        prefs().edit().putString("pref_lock2", "lock").apply();
        shadowOf(activity).clickMenuItem(R.id.action_project);
        enterPassword("lock");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // in simulation OK only closes it
        popup.getContentView().findViewById(R.id.buttonProjOK).performClick();
        assertTrue(!popup.isShowing());
        assertEquals("Overview", status(activity));
    }

    @Test
    public void aboutOpensTheVendorPage() {
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("https://www.vendor.example", about.getDataString());
    }

    @Test
    public void theShownPictureSurvivesRecreation() {
        tap(row(LINK));
        // recreate destroys the activity and builds a new one from its saved state; the status is
        // read from controller.get() because the activity field still refers to the destroyed
        // instance.
        controller.recreate();
        idle();
        assertEquals("Pages (1/2)", status(controller.get()));
    }
}
