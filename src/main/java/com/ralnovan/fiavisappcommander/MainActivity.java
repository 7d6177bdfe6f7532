/*
 * Main screen of a client that shows a project's pictures either as a scrolling list of objects or
 * as paged grids, and sends user input on those objects to a server over TCP or to a local
 * simulation. On resume the stored address decides the route: without one the project runs
 * simulated at once; with one the UI is blocked while TCPClient lists projects and fetches files,
 * and MessageReceiver carries the flow on to runProject and showPicture. Touches on the generated
 * views go through handleObjTouch and handleObjClick, which either write a value through
 * WriteTCPVal or open one of the nested dialog fragments. Each open dialog is tracked in one
 * DialogContext: the fragment records its OK result with onDialogOk and reports its closing with
 * onDialogDismiss, which then runs the stored handler.
 */
package com.ralnovan.fiavisappcommander;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private static final String LOG_TAG = "MainActivity";

    /**
     * Pairs the currently open dialog fragment with the code that consumes its result; ok and
     * result are filled by onDialogOk and read once, when onDialogDismiss runs.
     */
    private static class DialogContext {
        final DialogFragment dialogFragment;
        final DialogHandler handler;
        boolean ok = false;
        Object result = null;

        DialogContext(DialogFragment fragment, DialogHandler handler) {
            this.dialogFragment = fragment;
            this.handler = handler;
        }
    }

    /**
     * Callback pair run from onDialogDismiss: onOk when the OK button stored a result before the
     * dialog closed, onCancel for every other way it closed, such as the Cancel button or the back
     * key.
     */
    private interface DialogHandler {
        void onCancel();

        void onOk(Object result);
    }

    /**
     * Holds the loaded project, the screen and view sizes, the current and last picture index, and
     * the simulation, demo and loaded flags that nearly every method here reads or changes.
     */
    private FACProject mProj;
    /**
     * Shows a picture in page mode, with one GridLayout per page; it is GONE whenever a list-mode
     * picture or no picture is shown.
     */
    private ViewPager mHPage;
    /**
     * Shows a picture in list mode through mAdapter; it is visible whenever the page view is
     * hidden.
     */
    private ListView mList;
    private FACObjListAdapter mAdapter;
    /**
     * Objects of the current list-mode picture; the same list instance is handed to mAdapter, so
     * showPicture fills it and notifyDataSetChanged makes the list show the new entries.
     */
    private ArrayList<FACObj> mPicObjList;
    private TextView mStatus;
    /**
     * Status text built for the shown picture, such as its name with page numbers; empty while no
     * picture is shown, and showStatusMessage prefers it over connection messages when the
     * connection is available.
     */
    private String mStatusText = "";
    /**
     * Dialog currently open through one of the show...Dialog methods, or null; only one is tracked
     * at a time, so every opener calls closePopup first.
     */
    private DialogContext mDialogContext;
    private TCPClient mTcpClient;
    private MessageReceiver mMessageReceiver;
    /**
     * Overlay that swallows clicks while connecting and downloading; toggled by disableUI and
     * enableUI.
     */
    private TextView mAppDisable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver's Handler is bound to this thread's looper; delayed reconnects and demo
        // reloads are posted to it, and onPause removes them again.
        mMessageReceiver = new MessageReceiver(Looper.myLooper());
        mTcpClient = new TCPClient(mMessageReceiver);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAppDisable = findViewById(R.id.disable_view);
        // The empty click listener makes the overlay consume clicks, so the views beneath stay
        // unreachable until enableUI hides it; it starts visible until simulation starts or the
        // first project arrives.
        mAppDisable.setOnClickListener(v -> {});
        mAppDisable.setVisibility(View.VISIBLE);

        mProj = new FACProject();
        mProj.mContext = this;

        // get screen size of the device
        getProjScreenSize();

        // restore last view pic
        if(savedInstanceState != null)
            mProj.mLastPic = savedInstanceState.getInt("LASTPIC");
        else
            mProj.mLastPic = 0;

        // init list for pic objects (applications objects and dynamic buttons)
        mPicObjList = new ArrayList<>();

        mHPage = findViewById(R.id.hpage);
        mHPage.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pager positions are zero-based while the status line counts from 1, so the
                // second page shows as (2/3) on a three-page picture.
                setStatusPicAndPage(position + 1);
            }
        });
        mHPage.setVisibility(View.GONE);

        mList = findViewById(R.id.list);

        // init listview
        mAdapter = new FACObjListAdapter(this, mPicObjList, mProj);
        mList.setAdapter(mAdapter);
        // Black until SetListDivider applies the project's background colour. The post below waits
        // for the first layout: if showPicture already ran and stopped because getProjViewSize
        // still saw a zero size, the same picture is shown again now that the views are measured.
        mList.setBackgroundColor(Color.BLACK);

        // when list layout is done, set view size of project
        mList.post(() -> {
            // show picture if the view size was not yet available
            if (((mProj.mViewW == 0) || (mProj.mViewH == 0)) && (mProj.mShowPic != -1))
                showPicture(mProj.mShowPic);
        });

        // set default values of status bar
        mStatus = findViewById(R.id.status_text);
        // Placeholder until a status message or the picture name replaces it.
        mStatus.setText(".");

        readPrefs();
        // The project shown first is the one named in the preferences; only when loadProject
        // returns true are its background colours applied, and no picture is drawn here, since
        // onResume follows and goes through reconnectTCP.
        mProj.mName = mProj.mCurrProject;
        if (mProj.loadProject()) { // show start screen when first access
            SetListDivider();
        }

        mStatus.setClickable(true);
        // Tapping the status line opens the picture chooser.
        mStatus.setOnClickListener(v -> showPicPopupWindow());
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void showSettings() {
        // The shown picture is cleared before switching, because onResume rebuilds everything from
        // the possibly changed settings when the user comes back.
        clearProjDisplay();
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // An empty pref_lock1 means the settings are not locked; otherwise the typed text must
            // equal it exactly before the settings open.
            String password = sharedPref.getString("pref_lock1", "");

            if (password.isEmpty())
                showSettings();
            else
                showMenuPasswordDialog(password);
            return true;
        } else if (id == R.id.action_project) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // pref_lock2 guards the project chooser in the same way.
            String password = sharedPref.getString("pref_lock2", "");

            if (password.isEmpty())
                showProjPopupWindow();
            else
                showProjListPasswordDialog(password);
            return true;
        } else if (id == R.id.action_about) {
            Uri uri = Uri.parse("https://www.vendor.example");
            // When no app can open the link the menu item simply does nothing.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Preferences are read again because the settings screen may have changed the project name
        // or the connection; reconnectTCP then either connects anew or starts the simulation.
        super.onResume();

        // Restore shared preferences
        readPrefs();

        // after preference activity reset TCP
        reconnectTCP();
    }

    /* Called as part of the activity lifecycle when the user no longer actively interacts with the activity,
     * but it is still visible on screen. */
    @Override
    public void onPause() {
        // save last pic
        mProj.mLastPic = mProj.mCurrPic;

        // Close any open popups
        closePopup();

        // The connection is always closed when the screen goes to the background, and pending
        // retries and reloads are dropped. onResume re-reads the preferences and connects again,
        // so setting changes take effect on return.
        mTcpClient.disconnect();
        mMessageReceiver.mHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // mCurrPic is copied first so a recreated activity reopens the picture that was on screen;
        // onCreate reads LASTPIC back.
        mProj.mLastPic = mProj.mCurrPic;
        savedInstanceState.putInt("LASTPIC", mProj.mLastPic);
    }

    @Override
    public void onDestroy() {
        mProj.mLastPic = mProj.mCurrPic;
        mTcpClient.disconnect();
        super.onDestroy();
    }

    /**
     * Empties the list data, drops the object views held by the project and returns to list mode
     * with black backgrounds, so nothing of the previous picture stays on screen. Clearing
     * mStatusText lets showStatusMessage show connection messages again.
     */
    private void clearProjDisplay() {
        mStatusText = "";

        mAdapter.resetAllData();
        mAdapter.notifyDataSetChanged();
        mProj.initObjViews();

        // switch back to list mode
        mList.setBackgroundColor(Color.BLACK);
        mHPage.setBackgroundColor(Color.BLACK);
        mHPage.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
    }

    /* Access the screen size of the device and store in mScreenW and mScreenH,
     * including the navigation bar where possible. */
    private void getProjScreenSize() {
        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        mProj.mScreenW = metrics.widthPixels;
        mProj.mScreenH = metrics.heightPixels;
        mProj.mDPI = metrics.densityDpi;

        // getRawWidth and getRawHeight are looked up by reflection; if either lookup or call
        // fails, the DisplayMetrics values stay.
        try {
            Method realWidth = Display.class.getMethod("getRawWidth");
            mProj.mScreenW = (Integer) realWidth.invoke(disp);
            Method realHeight = Display.class.getMethod("getRawHeight");
            mProj.mScreenH = (Integer) realHeight.invoke(disp);
        } catch (Exception ignored) {}

        // Include navigation bar in the width and height if possible.
        try {
            // getRealSize, when it can be called, overrides both earlier results, so the last
            // successful call wins.
            Point realSize = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(disp, realSize);
            mProj.mScreenW = realSize.x;
            mProj.mScreenH = realSize.y;
        } catch (Exception ignored) {}

        // store the size in portrait orientation
        if (mProj.mScreenW < mProj.mScreenH) //Portrait
            mProj.mScreenRot = 0;
        else {   //LandScape
            // Landscape sizes are swapped so mScreenW is never larger than mScreenH, e.g.
            // 2400x1080 is stored as 1080x2400 with mScreenRot 1; these portrait values are what
            // getProjectAsync later sends to the server.
            mProj.mScreenRot = 1;
            int w = mProj.mScreenW;
            mProj.mScreenW = mProj.mScreenH;
            mProj.mScreenH = w;
        }
    }

    /* At runtime, get the usable view size */
    private boolean getProjViewSize() {
        // Only one of the two views is visible at a time, so the larger measured size is taken as
        // the area for the picture. mScreenRot is set again from this size, and showPicture uses
        // it to pick a picture's portrait (0) or landscape (1) layout.
        mProj.mViewW =  Math.max(mList.getMeasuredWidth(), mHPage.getMeasuredWidth());
        mProj.mViewH = Math.max(mList.getMeasuredHeight(), mHPage.getMeasuredHeight());
        if (mProj.mViewW < mProj.mViewH) //Portrait
            mProj.mScreenRot = 0;
        else     //LandScape
            mProj.mScreenRot = 1;
        // A zero width or height means layout has not happened yet; showPicture then returns early
        // and the post in onCreate retries.
        if (mProj.mViewW == 0)
            return false;
        if (mProj.mViewH == 0)
            return false;
        return true;
    }

    /**
     * Builds the status line from the current picture's name, adding page numbers only when the
     * picture has more than one page in the current orientation, e.g. a picture named Main on page
     * 2 of 3 shows Main (2/3). In demo mode the text is yellow and prefixed. It does nothing until
     * a project is loaded and mCurrPic is a valid index.
     */
    private void setStatusPicAndPage(int page) {
        if (!mProj.mLoaded)
            return;
        if (mProj.mCurrPic < 0)
            return;
        if (mProj.mPicNum <= mProj.mCurrPic)
            return;

        if (mProj.mDemo)
            mStatus.setTextColor(Color.YELLOW);
        else
            mStatus.setTextColor(Color.WHITE);
        // A page count of 1, 0 or the negative list-mode marker shows only the name.
        if (mProj.mPics[mProj.mCurrPic].mPages[mProj.mScreenRot] <= 1) {
            mStatusText = mProj.mPics[mProj.mCurrPic].mName;
        }
        else {
            mStatusText = mProj.mPics[mProj.mCurrPic].mName + " (" + page + "/" + mProj.mPics[mProj.mCurrPic].mPages[mProj.mScreenRot] + ")";
        }
        if (mProj.mDemo)
            mStatusText = "DEMO: " + mStatusText;
        mStatus.setText(mStatusText);
    }

    /**
     * Rebuilds the screen for picture show_pic: chooses an orientation lock, measures the usable
     * area, then either fills mPicObjList for list mode or builds one GridLayout per page for
     * mHPage. An index at or beyond mPicNum falls back to picture 0. mCurrPic stays -1 while
     * building and gets the picture index only at the end.
     */
    public void showPicture(int show_pic) {
        int dx;
        int dy;
        int xstart;
        int ystart;
        int page_sx;
        int page_sy;
        ImageView symbol;
        TextView dummy;

        // Close any open popups
        closePopup();

        // Stored even when the method returns early for lack of a view size, so the post in
        // onCreate can show it later.
        mProj.mShowPic = show_pic;

        // set orientation at runtime
        int orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        if (mProj.mLoaded) {
            int pi;
            if (show_pic >= mProj.mPicNum)
                pi = 0;
            else
                pi = show_pic;
            FACPic pic = mProj.mPics[pi];
            // The orientation is locked only when the picture has pages in both orientations and
            // both page grids are the same size: a taller grid (DX < DY) locks portrait, any other
            // landscape. In every other case the sensor decides.
            if ((pic.mPages[0] > 0) && (pic.mPages[1] > 0)) {
                if ((pic.mPageDX[0] == pic.mPageDX[1]) && (pic.mPageDY[0] == pic.mPageDY[1])) {
                    if (pic.mPageDX[0] < pic.mPageDY[0]) {
                        orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        orientationMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                }
            }
        }
        // setRequestedOrientation is called only on a change, since a call can rotate the screen
        // and recreate the layout.
        if (orientationMode != mProj.mOrientationMode) {
            mProj.mOrientationMode = orientationMode;
            setRequestedOrientation(orientationMode);
        }
        // get screen size may have changed in setRequestedOrientation
        if (!getProjViewSize())
            return;

        int rot = mProj.mScreenRot;
        int w = mProj.mViewW;
        int h = mProj.mViewH;

        // No picture counts as current while the views are rebuilt, so setStatusPicAndPage and the
        // picture chooser do nothing with a stale index.
        mProj.mCurrPic = -1;

        mAdapter.resetAllData();
        mProj.initObjViews();

        if (mProj.mLoaded) {
            if (show_pic >= mProj.mPicNum) {
                mProj.mShowPic = 0;
                show_pic = 0;
            }
            FACPic pic = mProj.mPics[show_pic];
            // A negative page count for the current orientation selects list mode; zero or more
            // builds that many pages.
            if (pic.mPages[rot] < 0) { // list mode
                mHPage.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);

                // build pic object list to display
                for (int i = 0; i < pic.mObjNum; i++) {
                    // Bit 0 of the object's page flags decides whether it is shown in this
                    // orientation; bits 1 and 2 are copied into mStyle, replacing its own bits 1
                    // and 2, e.g. page flags 5 with style 0x13 give style 0x15.
                    if ((pic.mObjs[i].mPageFlags[rot] & 1) == 1) {
                        pic.mObjs[i].mStyle = (pic.mObjs[i].mStyle & ~6) | (pic.mObjs[i].mPageFlags[rot] & 6);
                        mPicObjList.add(pic.mObjs[i]);
                    }
                }

            } else { // page mode
                List<View> pages = new ArrayList<>();
                // dx and dy are the cells shown per page, page_sx and page_sy the pixel size of
                // one cell, and xstart and ystart the leftover pixels halved to centre the grid.
                // Example: view 1010x2000 with dx 4 and dy 8 gives cells of 252x250, a used area
                // of 1008x2000, so xstart 1 and ystart 0.
                dx = pic.mPageDX[rot] / pic.mGridX[rot];
                dy = pic.mPageDY[rot] / pic.mGridY[rot];
                page_sx = w / dx;
                page_sy = h / dy;
                int sx = page_sx * dx;
                xstart = (w - sx) / 2;
                int sy = page_sy * dy;
                ystart = (h - sy) / 2;
                // build each page
                for (int p = 0; p < pic.mPages[rot]; p++) {
                    GridLayout gLayout = new GridLayout(this);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    gLayout.setLayoutParams(layoutParams);

                    // One extra column and row hold the spacer cells that carry the centring
                    // offsets, so real cells start at index 1.
                    gLayout.setColumnCount(dx + 1);
                    gLayout.setRowCount(dy + 1);

                    // col heading (dummy column for (x,y)=(0,y) which is not used)
                    for (int i = 0; i <= dx; i++) {
                        // Row 0 holds a spacer xstart wide at column 0 and one cell-wide spacer
                        // per real column, all ystart high; they fix the column widths of the
                        // grid.
                        dummy = new TextView(this);
                        GridLayout.LayoutParams paramsG = new GridLayout.LayoutParams();
                        paramsG.height = ystart;
                        if (i == 0)
                            paramsG.width = xstart;
                        else
                            paramsG.width = page_sx;
                        paramsG.leftMargin = 0;
                        paramsG.rightMargin = 0;
                        paramsG.topMargin = 0;
                        paramsG.bottomMargin = 0;
                        paramsG.setGravity(Gravity.CENTER);
                        paramsG.columnSpec = GridLayout.spec(i);
                        paramsG.rowSpec = GridLayout.spec(0);
                        dummy.setLayoutParams(paramsG);
                        dummy.setTextColor(Color.WHITE);
                        dummy.setText("");
                        gLayout.addView(dummy);
                    }
                    // row heading (dummy column for (x,y)=(y,0) which is not used)
                    for (int i = 1; i <= dy; i++) {
                        // Column 0 of rows 1 to dy holds spacers xstart wide and one cell high,
                        // which fix the row heights.
                        dummy = new TextView(this);
                        GridLayout.LayoutParams paramsG = new GridLayout.LayoutParams();
                        paramsG.width = xstart;
                        paramsG.height = page_sy;
                        paramsG.leftMargin = 0;
                        paramsG.rightMargin = 0;
                        paramsG.topMargin = 0;
                        paramsG.bottomMargin = 0;
                        paramsG.setGravity(Gravity.CENTER);
                        paramsG.columnSpec = GridLayout.spec(0);
                        paramsG.rowSpec = GridLayout.spec(i);
                        dummy.setLayoutParams(paramsG);
                        dummy.setTextColor(Color.WHITE);
                        dummy.setText("");
                        gLayout.addView(dummy);
                    }

                    // add the symbol picture
                    if ((pic.mSymbol[rot] != 0) && (pic.mBmp[rot] != null)) {
                        // The picture's symbol bitmap spans all real cells; it is drawn on page 0
                        // always and on later pages only when bit 0x4 of the picture flags is set.
                        if ((p == 0) || ((pic.mFlags & 0x4) != 0)) {
                            symbol = new ImageView(this);
                            symbol.setImageBitmap(pic.mBmp[rot]);
                            symbol.setScaleType(ImageView.ScaleType.FIT_XY);
                            GridLayout.LayoutParams paramsG = new GridLayout.LayoutParams();
                            paramsG.height = sy;
                            paramsG.width = sx;
                            paramsG.leftMargin = 0;
                            paramsG.rightMargin = 0;
                            paramsG.topMargin = 0;
                            paramsG.bottomMargin = 0;
                            paramsG.setGravity(Gravity.CENTER);
                            paramsG.columnSpec = GridLayout.spec(1, dx);
                            paramsG.rowSpec = GridLayout.spec(1, dy);
                            symbol.setLayoutParams(paramsG);
                            gLayout.addView(symbol);
                        }
                    }

                    // add display objects
                    for (int i = 0; i < pic.mObjNum; i++) {
                        // An object's column on this page is its absolute grid x minus the columns
                        // of earlier pages, e.g. x 5 on page 1 with dx 4 gives column 1, which is
                        // grid column 2 after the spacer. Objects hidden in this orientation or
                        // lying on another page are skipped.
                        int grid_x = pic.mObjs[i].mx[rot] - (p * dx);
                        if ((pic.mObjs[i].mPageFlags[rot] & 1) == 0)
                            grid_x = -1;
                        if ((grid_x < 0) || (grid_x >= dx))
                            continue;

                        pic.mObjs[i].mStyle = (pic.mObjs[i].mStyle & ~6) | (pic.mObjs[i].mPageFlags[rot] & 6);
                        FACViewObj v = new FACViewObj(this);

                        v.setObj(pic.mObjs[i]);
                        v.setTextSize(pic.mObjs[i].mdy[rot], pic.mObjs[i].mPageFont[rot]);
                        // The view is stored in the object so later value updates and touch
                        // handling can redraw it.
                        pic.mObjs[i].mView = v;
                        mProj.setObjViewColors(v, pic.mObjs[i]);
                        v.setTypeface(null, Typeface.BOLD);

                        GridLayout.LayoutParams paramsG = new GridLayout.LayoutParams();
                        // Pixel size is the object's span in cells times the cell size; the same
                        // span goes into the column and row specs, shifted by 1 past the spacer
                        // column and row.
                        paramsG.height = pic.mObjs[i].mdy[rot] * page_sy;
                        paramsG.width = pic.mObjs[i].mdx[rot] * page_sx;
                        paramsG.leftMargin = 0;
                        paramsG.rightMargin = 0;
                        paramsG.topMargin = 0;
                        paramsG.bottomMargin = 0;
                        paramsG.setGravity(Gravity.CENTER);
                        paramsG.columnSpec = GridLayout.spec(grid_x + 1, pic.mObjs[i].mdx[rot]);
                        paramsG.rowSpec = GridLayout.spec(pic.mObjs[i].my[rot] + 1, pic.mObjs[i].mdy[rot]);
                        v.setLayoutParams(paramsG);

                        // set callbacks for objects with user actions
                        // toggle switches always call the OnTouchListener
                        // we do the toggle action when we get an ACTION_UP
                        if ((pic.mObjs[i].mType != 1) && (pic.mObjs[i].mType != 5) && (pic.mObjs[i].mType != 6)) {

                            // All other types get a touch listener that forwards to
                            // handleObjTouch; types 1, 5 and 6 get none and so never react to
                            // touch here.
                            v.setClickable(true);
                            v.setOnTouchListener((view, event) -> handleObjTouch(((FACViewObj) view).getObj(), event));
                        }
                        gLayout.addView(v);
                    }
                    pages.add(gLayout);
                }
                // Once all pages exist the pager starts on the first one and replaces the list on
                // screen.
                HPageAdapter hpa = new HPageAdapter(pages);
                mHPage.setAdapter(hpa);
                mHPage.setCurrentItem(0);
                mList.setVisibility(View.GONE);
                mHPage.setVisibility(View.VISIBLE);
            }
        }
        // Runs in both modes so the list adapter reflects the data reset above.
        mAdapter.notifyDataSetChanged();

        mProj.mCurrPic = show_pic;
        setStatusPicAndPage(1);
    }

    /**
     * Applies the project background colour: unless project flag 0x8000 is set, the pager gets a
     * vertical gradient from a darker shade at the bottom to the colour at the top, and the list
     * always uses the plain colour for its background and 5-pixel dividers.
     */
    private void SetListDivider() {
        mHPage.setBackgroundColor(mProj.mColPicBkg);

        if ((mProj.mFlags & 0x8000) == 0) {
            // Each channel is darkened by 0x20 and clamped at 0, e.g. 0x406080 gives a start
            // colour 0xFF204060 and an end colour 0xFF406080; both are forced opaque.
            int red = (mProj.mColPicBkg >> 16) & 0xff;
            int green = (mProj.mColPicBkg >> 8) & 0xff;
            int blue = mProj.mColPicBkg & 0xff;
            if (red > 0x20)
                red -= 0x20;
            else
                red = 0;
            if (green > 0x20)
                green -= 0x20;
            else
                green = 0;
            if (blue > 0x20)
                blue -= 0x20;
            else
                blue = 0;
            int endColor = mProj.mColPicBkg | 0xff000000;
            int startColor = 0xff000000;
            startColor |= red << 16;
            startColor |= green << 8;
            startColor |= blue;
            int[] colors = { startColor, endColor };
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP, colors);
            mHPage.setBackground(gradient);
        }

        mList.setBackgroundColor(mProj.mColPicBkg);
        ColorDrawable d = new ColorDrawable(mProj.mColPicBkg);
        mList.setDivider(d);
        mList.setDividerHeight(5);
    }

    /**
     * Shows a project once its data is in place: loads it if not yet loaded, applies its colours,
     * shows the last picture and starts either the local simulation or the server's project run.
     * With simu true no TCP request is made here.
     */
    public void runProject(boolean simu) {
        mStatusText = "";

        if (!mProj.mLoaded) {
            if (mProj.loadProject()) {
                SetListDivider();

                // mDoSave is set by projectListReceived when the first server project was picked
                // automatically; the name is stored only after loading succeeded.
                if (mProj.mDoSave) {
                    // write name if it changed
                    writePrefs();
                    mProj.mDoSave = false;
                }
            }
        }
        else {
            SetListDivider();
        }

        // show first project screen following rotation
        showPicture(mProj.mLastPic);

        // Simulator starts here
        mProj.InitSimuVals(simu);

        // Only with a server is the TCP client told which project and save version to run; in
        // simulation InitSimuVals alone supplies the values.
        if(!simu)
            mTcpClient.runProject(mProj.mSaveVersion, mProj.mName);
    }

    public void readPrefs() {
        // Retrieve app's preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty name means no project was chosen yet; projectListReceived then picks the
        // server's first one.
        mProj.mCurrProject = sharedPref.getString("project_name", "");
    }

    public void writePrefs() {
        // Retrieve app's preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor pEditor = sharedPref.edit();

        // write the new project name
        pEditor.putString("project_name", mProj.mCurrProject);
        // apply writes in the background, while the in-memory preferences hold the new name at
        // once, so a following readPrefs already sees it.
        pEditor.apply();
    }

    /**
     * Full-screen popup to type or pick a project name. OK switches project: it disconnects,
     * clears the screen, resets to the first picture, loads the project, stores the name and
     * reconnects, which fetches the project from the server again. The names offered come from the
     * last projectListReceived.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
    private void showProjPopupWindow() {
        // close any open pop up
        closePopup();

        LayoutInflater inflater = ContextCompat.getSystemService(this, LayoutInflater.class);

        // Inflate the popup_layout.xml
        View popupView = inflater.inflate(R.layout.projectlist, null);

        // Create the popup window
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20.0f);
        }

        final EditText editText = popupView.findViewById(R.id.editTextPL);
        editText.setText(mProj.mCurrProject);

        Button buttonOK = popupView.findViewById(R.id.buttonProjOK);
        buttonOK.setOnClickListener(v -> {
            String projectName = editText.getText().toString();
            // In plain simulation OK only closes the popup; in demo mode, where mSimu and mDemo
            // are both set, it reloads only when a different name was entered.
            if ((mProj.mSimu) && !(mProj.mDemo && !projectName.equals(mProj.mCurrProject))) {
                popupWindow.dismiss();
                return;
            }

            // The old connection is closed before the project state is replaced.
            mTcpClient.disconnect();
            clearProjDisplay();
            mProj.mCurrProject = projectName;
            mProj.mName = projectName;
            mProj.mCurrPic = 0;						// start with first pic
            mProj.mLastPic = 0;
            if (mProj.loadProject()) {
                SetListDivider();
            }
            writePrefs();
            reconnectTCP();
            popupWindow.dismiss();
        });

        Button buttonCA = popupView.findViewById(R.id.buttonProjCA);
        buttonCA.setOnClickListener(view -> popupWindow.dismiss());

        // Show the pop up; the server's project list below is only filled in when there is one
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        // The list stays empty in plain simulation and when the server reported no projects.
        if ((mProj.mSimu) && !(mProj.mDemo))
            return;

        if (mProj.mProjectList.isEmpty())
            return;

        ListView listView = popupView.findViewById(R.id.listViewPL);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mProj.mProjectList);
        listView.setAdapter(adapter);

        // Picking a name only fills the edit field; the switch happens on OK.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String item = (String) parent.getItemAtPosition(position);
            if (item != null)
                editText.setText(item);
        });
    }

    /**
     * Lets the user jump to another picture through ChoiceListDialogFragment with the current
     * picture preselected. It needs a loaded project with pictures, a measured view over 20 pixels
     * each way and a valid mCurrPic.
     */
    private void showPicPopupWindow() {
        // do nothing when no project loaded
        if (!mProj.mLoaded)
            return;
        // do nothing when not at least one pic exists
        if (mProj.mPicNum <= 0)
            return;
        // do nothing when screen size below 20 pixel
        if (mProj.mViewW <= 20)
            return;
        if (mProj.mViewH <= 20)
            return;
        if (mProj.mCurrPic < 0)
            return;

        // close any open pop up
        closePopup();

        String title = getResources().getString(R.string.s_popup_pics);

        // get picture names for list view
        String[] picNames = new String[mProj.mPicNum];
        // picNames is indexed like mPics, which gives the choice list ids of index + 1.
        for (int i = 0; i<mProj.mPicNum; i++) picNames[i] = mProj.mPics[i].mName;

        ChoiceListDialogFragment dialogFragment = ChoiceListDialogFragment.newInstance(
                title, picNames[mProj.mCurrPic], picNames);
        // The dialog returns a radio button id, which is picture index + 1, or -1 when nothing was
        // checked; values of 0 or less are ignored. Pictures with a user level ask for a password
        // first.
        mDialogContext = new DialogContext(dialogFragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                int pic = (Integer) result;
                if (pic <= 0)
                    return;
                pic--;
                // check User Level
                if (mProj.mPics[pic].mPicUser > 0) {
                    showPicPasswordDialog(pic);
                } else {
                    showPicture(pic);
                }
            }

            @Override public void onCancel() {
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "Dialog");
    }

    /* Close the popup list when it is open. */
    private void closePopup() {
        // Dismisses the tracked dialog and forgets it, leaving the slot free for the dialog the
        // caller opens next.
        if (mDialogContext != null) {
            mDialogContext.dialogFragment.dismiss();
            mDialogContext = null;
        }
    }

    /* Store the dialog result until the dialog is dismissed. */
    void onDialogOk(Object result) {
        // Called from the OK buttons before the dialog closes; it only records the result, and
        // onDialogDismiss decides which handler runs.
        DialogContext ctx = mDialogContext;
        if (ctx != null) {
            ctx.ok = true;
            ctx.result = result;
        }
    }
    /**
     * Called from every fragment's onDismiss. The slot is cleared before the handler runs, so a
     * handler that opens another dialog, such as the picture chooser leading to a password prompt,
     * installs its own context without having it wiped. Without a stored OK the closing counts as
     * cancel.
     */
    void onDialogDismiss() {
        DialogContext ctx = mDialogContext;
        mDialogContext = null;
        if (ctx != null) {
            if (ctx.ok) {
                ctx.handler.onOk(ctx.result);
            } else {
                ctx.handler.onCancel();
            }
        }
    }

    /* Popup edit text buttons. */
    private void showTextEditDialog(final FACObj obj) {
        // do nothing when no project loaded
        if (!mProj.mLoaded)
            return;
        // do nothing when screen size below 20 pixel
        if (mProj.mViewW <= 20)
            return;
        if (mProj.mViewH <= 20)
            return;

        // close any open popup
        closePopup();

        // Text edit is done in a dialog fragment
        TextEditDialogFragment fragment = TextEditDialogFragment.newInstance(
                obj.mDispText[0], obj.mDispValue);
        // An empty entry sends nothing. With style 0x400 the number is clamped to mMin..mMax, e.g.
        // 150 with range 0..100 sends mMax formatted by StringFromDoubleRound; text that is not a
        // number counts as 0.0 for this check and is sent unchanged when 0.0 lies in the range.
        mDialogContext = new DialogContext(fragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                String s = (String) result;
                if (s.isEmpty())
                    return;
                if ((obj.mStyle & 0x400) == 0x400) {  // check min/max range
                    double value = 0.0;
                    try {
                        value = Double.parseDouble(s);
                    } catch (NumberFormatException ignored) {
                    }
                    if (value < obj.mMin)
                        s = FACProject.StringFromDoubleRound(obj.mMin, 3, false);
                    else if (value > obj.mMax)
                        s = FACProject.StringFromDoubleRound(obj.mMax, 3, false);
                }
                WriteTCPVal(obj, s);
            }

            @Override public void onCancel() {
            }
        });
        fragment.show(getSupportFragmentManager(), "DialogTextEdit");
    }

    /* Popup color buttons. */
    private void showColorEditDialog(final FACObj obj) {
        // do nothing when no project loaded
        if (!mProj.mLoaded)
            return;
        // do nothing when screen size below 20 pixel
        if (mProj.mViewW <= 20)
            return;
        if (mProj.mViewH <= 20)
            return;

        // close any open popup
        closePopup();

        // Color edit is done in a dialog by ColorPickerView
        ColorEditDialogFragment fragment = ColorEditDialogFragment.newInstance(
                obj.mExtraText[0],
                obj.mDispValue.isEmpty() ? 0 : 0xffffff & (int)Long.parseLong(obj.mDispValue));
        // The display value holds the colour as a decimal number, of which only the low 24 bits
        // are passed on; an empty value starts at 0. The picked colour comes back in the same byte
        // order and is sent as a decimal string.
        mDialogContext = new DialogContext(fragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                int iCol = (Integer) result;
                String s = String.format(Locale.ROOT, "%d", iCol);
                WriteTCPVal(obj, s);
            }

            @Override public void onCancel() {
            }
        });
        fragment.show(getSupportFragmentManager(), "DialogColor");
    }

    /* Popup object password. */
    private void showObjectPasswordDialog(final FACObj obj, final String action) {
        Log.d(LOG_TAG, "showPasswordDialog");
        // do nothing when no project loaded
        if (!mProj.mLoaded)
            return;
        // do nothing when screen size below 20 pixel
        if (mProj.mViewW <= 20)
            return;
        if (mProj.mViewH <= 20)
            return;

        // close any open pop up
        closePopup();

        // Password check is done in a dialog fragment
        PasswordDialogFragment fragment = PasswordDialogFragment.newInstance(
                getResources().getString(R.string.s_popup_pass));
        // For sliders, action is the value computed on release: a wrong password or a cancel puts
        // the slider back to its value at the start of the drag, a right one sends action. Other
        // objects run handleObjClick again with doPass false so the password is not asked twice.
        mDialogContext = new DialogContext(fragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                String s = (String) result;
                if (!checkPassword(obj.mUserLevel, s)) {
                    if (obj.mType == 4)  // slider
                        restoreSliderValue(obj);
                    return;
                }
                if (obj.mType == 4) // slider
                    WriteTCPVal(obj, action);
                else
                    handleObjClick(obj, false);
            }

            @Override public void onCancel() {
                if (obj.mType == 4)  // slider
                    restoreSliderValue(obj);
            }
        });
        fragment.show(getSupportFragmentManager(), "DialogPassword");
    }

    /* check object password. */
    private boolean checkPassword(byte userLevel, String s) {
        // Finds the first user whose stored password equals s, takes that user's level from
        // bData[0], then tests it against userLevel. Up to 31 password bytes follow from bData[1],
        // ended by 0; each is stored as 255 minus the character and in reverse order, which
        // insert(0, ...) undoes, e.g. bytes 0xCE, 0xCD, 0 give the password 21.
        byte user = 0;
        // step 1.: get password and check the value
        for (int u=0; u<mProj.mUserList.size(); u++) {
            UserEntry userEntry = mProj.mUserList.get(u);
            // check destination password
            int pass_len = 0;
            for (pass_len=0; pass_len<31; pass_len++)
                if (userEntry.bData[pass_len+1] == 0)
                    break;
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < pass_len; i++) {
                int c1 = userEntry.bData[i+1] & 255;
                password.insert(0, (char)(255 - c1));
            }
            if (password.toString().equals(s)) {
                user = userEntry.bData[0];
                break;
            }
        }

        // step 2.: check the access level
        if ((mProj.mFlags & 0x800) == 0x800) {					// AND for button access
            // With project flag 0x800 the user level needs at least one bit in common with the
            // required level, e.g. user 0x06 passes level 0x04; otherwise it must be at least the
            // required level, compared as signed bytes. An unknown password leaves user 0, which
            // fails both tests.
            if ((userLevel & user) == 0)
                user = 0;
        }
        else {													// greater for slider access
            if (user < userLevel)
                user = 0;
        }
        if (user == 0) {
            return false;
        }
        return true;
    }

    /* Popup object password. */
    private void showPicPasswordDialog(final int pic) {
        Log.d(LOG_TAG, "showPasswordDialog");
        // do nothing when no project loaded
        if (!mProj.mLoaded)
            return;
        // do nothing when screen size below 20 pixel
        if (mProj.mViewW <= 20)
            return;
        if (mProj.mViewH <= 20)
            return;

        // close any open pop up
        closePopup();

        // Password check is done in a dialog fragment
        PasswordDialogFragment fragment = PasswordDialogFragment.newInstance(
                getResources().getString(R.string.s_popup_pass));
        mDialogContext = new DialogContext(fragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                // The picture's level is narrowed to a byte to match the user entries that
                // checkPassword compares.
                byte pic_user =  (byte) mProj.mPics[pic].mPicUser;
                String s = (String) result;
                if (!checkPassword(pic_user, s)) {
                    return;
                }
                showPicture(pic);
            }

            @Override public void onCancel() {
            }
        });
        fragment.show(getSupportFragmentManager(), "DialogPassword");
    }

    /**
     * Undoes a drag whose value was not accepted: the value returns to mScrollValue saved at
     * ACTION_DOWN, and with tracking style 0x80 the display text is rebuilt from it, transformed
     * when flag 2 is set.
     */
    private static void restoreSliderValue(FACObj obj) {
        if ((obj.mStyle & 0x80) == 0x80) { // tracking
            String val = FACProject.StringFromDoubleRound(obj.mScrollValue, 3, false);
            if ((obj.mFlags & 2) != 0)
                obj.mDispValue = FACProject.transformObjVal(obj, val);
            else
                obj.mDispValue = val;
        }
        obj.mValue = obj.mScrollValue;
        if (obj.mView != null)
            obj.mView.invalidate();
    }

    // ask for the menu password before showing the settings
    private void showMenuPasswordDialog(final String menuPassword) {
        // close any open pop up
        closePopup();

        // Password check is done in a dialog fragment
        PasswordDialogFragment fragment = PasswordDialogFragment.newInstance(
                getResources().getString(R.string.s_popup_pass));
        // The entry must equal the stored password exactly; a wrong or empty one only closes the
        // dialog.
        mDialogContext = new DialogContext(fragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                String s = (String) result;
                if (s.isEmpty())
                    return;
                if (s.equals(menuPassword))
                    showSettings();
            }

            @Override public void onCancel() {
            }
        });
        fragment.show(getSupportFragmentManager(), "DialogSettingsPassword");
    }

    // ask for the menu password before showing the project list
    private void showProjListPasswordDialog(final String menuPassword) {
        // close any open pop up
        closePopup();

        // Password check is done in a dialog fragment
        PasswordDialogFragment fragment = PasswordDialogFragment.newInstance(
                getResources().getString(R.string.s_popup_pass));
        // Same check as for the settings, here guarding the project popup with the value of
        // pref_lock2.
        mDialogContext = new DialogContext(fragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                String s = (String) result;
                if (s.isEmpty())
                    return;
                if (s.equals(menuPassword))
                    showProjPopupWindow();
            }

            @Override public void onCancel() {
            }
        });
        fragment.show(getSupportFragmentManager(), "DialogSettingsPassword");
    }

    /* Popup list selection buttons. */
    private void showListSelectionDialog(final FACObj obj) {
        // Offers the values of a list-selection object. mExtraText[2] holds entries separated by
        // character 3, each either value, character 2, label, or a bare value; the dialog shows
        // the labels and preselects the one equal to the display value, while the handler sends
        // the value part of the chosen entry.
        Log.d( LOG_TAG, "showListSelectionDialog");
        // do nothing when no project loaded
        if (!mProj.mLoaded)
            return;
        // do nothing when screen size below 20 pixel
        if (mProj.mViewW <= 20)
            return;
        if (mProj.mViewH <= 20)
            return;

        // close any open pop up
        closePopup();

        // get value list
        String[] listItems;
        try {
            listItems = obj.mExtraText[2].split(Character.toString((char)3)); // ETX character
            for(int i = 0; i < listItems.length; i++) {
                String[] items = listItems[i].split(Character.toString((char)2), 2); // STX character
                if (items.length > 1)
                    listItems[i] = items[1];
            }
        } catch (Exception e) {
            listItems = new String[1];
        }

        ChoiceListDialogFragment dialogFragment = ChoiceListDialogFragment.newInstance(
                obj.mExtraText[0], obj.mDispValue, listItems);
        mDialogContext = new DialogContext(dialogFragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                // Choice ids are entry index + 1, so id 2 takes the part before character 2 of the
                // second entry; the text is split again because only labels were handed to the
                // dialog. No match, including -1 for nothing checked, sends nothing.
                int nr = (Integer) result;
                String[] listItems;
                try {
                    listItems = obj.mExtraText[2].split(Character.toString((char)3)); // ETX character
                } catch (Exception e) {
                    listItems = new String[1];
                }
                String listValue = "";
                for(int i = 0; i < listItems.length; i++) {
                    if (listValue.isEmpty() && (nr == (i+1))) {
                        String[] items = listItems[i].split(Character.toString((char) 2), 2); // STX character
                        if (items.length >= 1)
                            listValue = items[0];
                    }
                }
                if (listValue.isEmpty())
                    return; // value not found
                WriteTCPVal(obj, listValue);
            }

            @Override public void onCancel() {
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "DialogListSelect");
    }

    /* Popup edit date time buttons. */
    private void showDateEditDialog(final FACObj obj) {
        // do nothing when no project loaded
        if (!mProj.mLoaded)
            return;
        // do nothing when screen size below 20 pixel
        if (mProj.mViewW <= 20)
            return;
        if (mProj.mViewH <= 20)
            return;

        // close any open pop up
        closePopup();

        // Date edit is done in a dialog fragment
        boolean hideTime = (obj.mStyle & 0x1000) != 0;
        // Style bit 0x1000 hides the time picker and 0x800 the date picker.
        boolean hideDate = (obj.mStyle & 0x800) != 0;

        DateTimeEditDialogFragment fragment = DateTimeEditDialogFragment.newInstance(
                obj.mExtraText[0], obj.mDispValue, hideDate, hideTime);
        mDialogContext = new DialogContext(fragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                // Packs date and time into one number: minute at bit 6, hour at bit 12, day at bit
                // 17, month (DatePicker's zero-based month + 1) at bit 22 and years since 1990 at
                // bit 26. Year 2000, month index 5, day 5, hour 12, minute 30 give 1920 + 49152 +
                // 655360 + 25165824 + 671088640 = 696960896. A hidden date stores day 1, month 1
                // and year offset 0; a hidden time leaves those bits 0.
                DateTimeDialogResult r = (DateTimeDialogResult) result;
                long iValue = 0;
                if (!r.hideTime)
                    iValue = (((long)r.hour) << 12) | (((long)r.minute) << 6);
                if (!r.hideDate) {
                    iValue |= (((long)r.day) << 17) | (((long)(r.month + 1)) << 22);
                    iValue |= ((long)(r.year - 1990)) << 26;
                } else {
                    iValue |= (1L << 17) | (1L << 22);
                }
                String s = Long.toString(iValue);
                if (s.isEmpty())
                    return;
                WriteTCPVal(obj, s);
            }

            @Override public void onCancel() {
            }
        });
        fragment.show(getSupportFragmentManager(), "DialogDateTime");
    }

    /* Popup slider buttons. */
    private void showSliderDialog(final FACObj obj) {
        // do nothing when no project loaded
        if (!mProj.mLoaded)
            return;
        // do nothing when screen size below 20 pixel
        if (mProj.mViewW <= 20)
            return;
        if (mProj.mViewH <= 20)
            return;

        // close any open pop up
        closePopup();

        double min = obj.mMin;
        double max = obj.mMax;
        String title = obj.mExtraText[0];
        // Without style 0x400 the slider dialog ignores mMin and mMax and uses a 0..100 scale.
        boolean defaultMinMax = (obj.mStyle & 0x400) == 0;

        // Slider edit is done in a dialog fragment
        SliderDialogFragment fragment = SliderDialogFragment.newInstance(
                title, obj.mDispValue, defaultMinMax, min, max);
        mDialogContext = new DialogContext(fragment, new DialogHandler() {
            @Override public void onOk(Object result) {
                String s = (String) result;
                if (s.isEmpty())
                    return;
                WriteTCPVal(obj, s);
            }

            @Override public void onCancel() {
            }
        });
        fragment.show(getSupportFragmentManager(), "DialogSlider");
    }

    /**
     * Handle touch events from the buttons.
     */
    public boolean handleObjTouch(FACObj obj, MotionEvent event) {
        // Returning true keeps the rest of a gesture coming to this view; returning false on
        // ACTION_DOWN gives the gesture up, so the pager or list can scroll instead.
        if (obj == null)
            return false;

        final int action = event.getAction();

        if(obj.mType == 4) { // slider

            // do not handle the touch when button deactivated
            if ((obj.mFlags & (0x1000 | 0x2000)) != 0)
                return false;
            // do not handle the touch when no view
            if (obj.mView == null)
                return false;
            // do not handle the touch when no slider
            if (obj.mView.slider == null)
                return false;

            // Check for mouse-pointer events.
            if (action == MotionEvent.ACTION_DOWN) {
                // A press outside the slider rectangle is refused and marks no drag with mScroll
                // -1. Inside, the start x and the current value are kept, so moves are measured
                // from them and a failed password can restore the value.
                int x = (int) event.getX();
                int y = (int) event.getY();
                if(!obj.mView.slider.contains(x, y)) {
                    obj.mScroll = -1;
                    return false;
                }
                obj.mScroll = x;
                obj.mScrollValue = obj.mValue;
                // request parent to not intercept touch events
                // otherwise, parent intercepts after cancel and scrolls view
                mHPage.requestDisallowInterceptTouchEvent(true);
                mList.requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (obj.mScroll == -1)
                    return true;
                // request parent to not intercept touch events
                // otherwise, parent intercepts after cancel and scrolls view
                mHPage.requestDisallowInterceptTouchEvent(true);
                mList.requestDisallowInterceptTouchEvent(true);

                int x = (int) event.getX();
                int width = obj.mView.slider.width();
                // The usable track is the view width minus the slider width minus 4 pixels, and
                // pixels map linearly onto mMin..mMax: with a 304-pixel view, a 100-pixel slider
                // and range 0..100, a 50-pixel drag adds 25. A zero-length track ignores the move.
                double range = obj.mView.bounds.width() - width - 4;
                double n = obj.mMax - obj.mMin;
                double x1 = x - obj.mScroll;
                if (range == 0)
                    return true;

                double w1 = (x1 * n) / range;
                double neu = obj.mScrollValue + w1;
                // Step mode rounds to the nearest multiple of mStep above mMin, e.g. step 10 turns
                // 27 into 30; the result is then clamped to mMin..mMax.
                if ((obj.mStyle & 0x40) == 0x40) {  // step mode
                    if (obj.mStep != 0.0) {
                        int step = (int)((neu + obj.mStep / 2 - obj.mMin) / obj.mStep);
                        neu = obj.mMin + step * obj.mStep;
                    }
                }
                if (neu < obj.mMin)
                    neu = obj.mMin;
                if (neu > obj.mMax)
                    neu = obj.mMax;
                String val = FACProject.StringFromDoubleRound(neu, 3, false);
                if ((obj.mFlags & 2) != 0)
                    val = FACProject.transformObjVal(obj, val);
                // With tracking the display follows the drag live; without style 8 the value is
                // shown in parentheses.
                if ((obj.mStyle & 0x80) == 0x80) {  // tracking
                    if ((obj.mStyle & 8) == 8) // Use Hebel
                        obj.mDispValue = val;
                    else
                        obj.mDispValue = "(" + val + ")";
                }

                // With Hebel (style 8) every changed value is sent during the drag, unless a user
                // level holds it for the password dialog. Otherwise only the release sends.
                if (((obj.mStyle & 8) == 8) && (neu != obj.mValue) && (obj.mUserLevel == 0))  // Use Hebel
                    WriteTCPVal(obj, val);
                obj.mValue = neu;
                obj.mView.invalidate();

            } else if (action == MotionEvent.ACTION_UP) {
                if (obj.mScroll == -1)
                    return true;

                // request parent to allow touch events to be intercepted again
                mHPage.requestDisallowInterceptTouchEvent(false);
                mList.requestDisallowInterceptTouchEvent(false);
                // Ends the drag and sends the final value; with a user level the value waits for
                // the password dialog, which restores the slider if the password fails or is
                // cancelled.
                obj.mScroll = -1;
                // send accepted value to TCP
                String val = FACProject.StringFromDoubleRound(obj.mValue, 3, false);
                if ((obj.mFlags & 2) != 0)
                    val = FACProject.transformObjVal(obj, val);
                if (obj.mUserLevel != 0)  // check User Level
                    showObjectPasswordDialog(obj, val);
                else
                    WriteTCPVal(obj, val);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // request parent to allow touch events to be intercepted again
                mHPage.requestDisallowInterceptTouchEvent(false);
                mList.requestDisallowInterceptTouchEvent(false);
                // A cancelled gesture ends the drag without sending anything; the value reached so
                // far stays on screen.
                obj.mScroll = -1;
            }

        } else if ((obj.mType == 1) || (obj.mType == 5) || (obj.mType == 6)) {
            // WIN_IO_STATE, WIN_TITLE, WIN_BOXTITLE

        } else { // normal button or switch with click handling

            // Check for mouse-pointer events.
            if (action == MotionEvent.ACTION_UP) {
                // Press marks the button active, release runs the click and cancel only clears the
                // mark, so a press that is cancelled sends nothing.
                handleObjClick(obj, true);
            } else if (action == MotionEvent.ACTION_DOWN) {
                handleObjActive(obj);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                handleObjCancel(obj);
            }
        }

        return true;
    }

     /* Handle click events for dynamically generated buttons. */
    public void handleObjClick(FACObj obj, boolean doPass) {
        // do not handle for static strings
        if (obj.mType == 1)
            return;
        // do not handle for slider
        if (obj.mType == 4)
            return;
        // do not handle for static strings
        if (obj.mType == 5)
            return;
        // do not handle for static strings
        if (obj.mType == 6)
            return;

        // The active mark set by handleObjActive is cleared first, so the next redraw shows the
        // button released whatever follows.
        obj.mFlags &= ~1;  // remove activate flag again

        // do not handle the click when button deactivated
        if ((obj.mFlags & (0x1000 | 0x2000)) != 0)
            return;

        // check User Level
        if ((doPass) && (obj.mUserLevel != 0)) {
            // The first pass asks for a password; after a correct one the dialog calls back here
            // with doPass false.
            if (obj.mView != null)
                obj.mView.invalidate();
            showObjectPasswordDialog(obj, null);
            return;
        }

        // push button sends 2. value
        if (obj.mType == 2) {
            // Push button: mState 1 shows it pressed. It sends mExtraText[1] when mFunc is
            // non-zero or texts 1 and 2 differ, otherwise mExtraText[0].
            obj.mState = 1;				// show state
            if (obj.mView != null)
                obj.mView.invalidate();
            int state = 0;
            if ((obj.mFunc != 0) || !obj.mExtraText[1].equals(obj.mExtraText[2]))
                state = 1;				// single send mode
            WriteTCPVal(obj, obj.mExtraText[state]);
            return;
        }

        // switch (multistate) handling
        if (obj.mType == 3) {
            // Switch: each click toggles mState between 0 and 1, sending mExtraText[1] when it
            // turns to 1 and mExtraText[0] when it turns to 0.
            if (obj.mState == 0) {
                obj.mState = 1;
                WriteTCPVal(obj, obj.mExtraText[1]);
            }
            else {
                obj.mState = 0;
                WriteTCPVal(obj, obj.mExtraText[0]);
            }
            if (obj.mView != null)
                obj.mView.invalidate();
            return;
        }

        // WIN_PICTURE Handling
        if (obj.mType == 7) {
            if (obj.mView != null)
                obj.mView.invalidate();

            // execute function, when value exists
            if ((obj.mStyle & 0x80) != 0) {
                WriteTCPVal(obj, obj.mExtraText[1]);
            }

            // handle click action
            if ((obj.mStyle & 0x20) != 0) {  // open URL
                String url = obj.mExtraText[0];
                Uri uri;
                if (!url.startsWith("http"))
                    uri = Uri.parse("http://" + url);
                else
                    uri = Uri.parse(url);

                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                TypedValue typedValue = new TypedValue();
                // The tab toolbar takes the theme's colorPrimary when the theme resolves it;
                // otherwise the default colours stay.
                if (getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true)) {
                    int color = typedValue.data;
                    intentBuilder.setDefaultColorSchemeParams(
                            new CustomTabColorSchemeParams.Builder()
                                    .setToolbarColor(color).build());
                }
                CustomTabsIntent customTabsIntent = intentBuilder.build();
                customTabsIntent.launchUrl(this, uri);
            }
            else { // show the target picture
                int target_id = mProj.getPicID(obj.mExtraText[0]);
                if (target_id >= 0) {
                    // check User Level
                    if (mProj.mPics[target_id].mPicUser > 0)
                        showPicPasswordDialog(target_id);
                    else
                        showPicture(target_id);
                }
            }
            return;
        }

        // Popup edit text buttons
        if (obj.mType == 10) {
            // Popup edit object: the first matching style bit picks the dialog, in the order text
            // 0x10, list 0x20, date and time 0x40, slider 0x100, colour 0x2000; with none set
            // nothing happens.
            if (obj.mView != null)
                obj.mView.invalidate();

            // handle accept function, when value exists
            if ((obj.mStyle & 0x10) != 0) { // text edit
                showTextEditDialog(obj);
            }
            else if ((obj.mStyle & 0x20) != 0) { // list selection
                showListSelectionDialog(obj);
            }
            else if ((obj.mStyle & 0x40) != 0) { // data time edit
                showDateEditDialog(obj);
            }
            else if ((obj.mStyle & 0x100) != 0) { // slider edit
                showSliderDialog(obj);
            }
            else if ((obj.mStyle & 0x2000) != 0) { // color edit
                showColorEditDialog(obj);
            }

        }
    }

	/* Make the button look active */
    public void handleObjActive(FACObj obj) {
        // do not handle the touch when no button
        if (obj.mType == 1)
            return;
        // do not handle the touch for slider
        if (obj.mType == 4)
            return;
        // do not handle the touch for static strings
        if (obj.mType == 5)
            return;
        // do not handle the toch for static strings
        if (obj.mType == 6)
            return;

        // do not handle the touch when button deactivated
        if ((obj.mFlags & (0x1000 | 0x2000)) != 0)
            return;

        // handle only dynamically generated buttons
        if (obj.mView != null) {
            // Bit 0 of mFlags marks the button as pressed for drawing; handleObjClick and
            // handleObjCancel clear it again.
            obj.mFlags |= 1;
            obj.mView.invalidate();
        }
	}

    /**
     * Undoes handleObjActive when a gesture is cancelled, without sending anything.
     */
    void handleObjCancel(FACObj obj) {
        // do not handle the touch when no button
        if (obj.mType == 1)
            return;
        // do not handle the touch for slider
        if (obj.mType == 4)
            return;
        // do not handle the touch for static strings
        if (obj.mType == 5)
            return;
        // do not handle the toch for static strings
        if (obj.mType == 6)
            return;

        // handle only dynamically generated buttons
        if (obj.mView != null) {
            obj.mFlags &= ~1;  // remove activate flag again
            obj.mView.invalidate();
        }
    }

    /* Write value to button */
    private void WriteTCPVal(final FACObj obj, String s) {
        // Sends s for obj to the address in mPI[1], or in mPI[0] when mPI[1] is 0; when both are 0
        // nothing is sent. A negative address is handled locally through setProjectVal, the same
        // as in simulation.
        if (obj == null)
            return;

        // get ISP position
        int n;
        if (obj.mPI[1] != 0)
            n = 1;
        else if (obj.mPI[0] != 0)
            n = 0;
        else
            return;

        // format the string for use with floats
        if (((obj.mFlags & 2) != 0) && ((obj.mFlags & 0x30) == 0)) {
            // Numeric objects, with flag 2 and neither 0x10 nor 0x20, are converted back from the
            // shown value: divided by mFactor with flag 8 (a zero factor gives 0), then reduced by
            // mOffset with flag 4, e.g. 52 with factor 10 and offset 2 sends 3.2. Flag 0x40 rounds
            // to mNKS places, otherwise 3 is used; unparsable text counts as 0.
            double val = 0.0;
            try {
                val = Double.parseDouble(s);
            } catch (Exception e) {}
            if ((obj.mFlags & 8) != 0) {
                if (obj.mFactor != 0.0)
                    val = val / obj.mFactor;
                else
                    val = 0.0;
            }
            if ((obj.mFlags & 4) != 0)
                val = val - obj.mOffset;
            if ((obj.mFlags & 0x40) != 0)
                s = FACProject.StringFromDoubleRound(val, obj.mNKS, true);
            else
                s = FACProject.StringFromDoubleRound(val, 3, false);
        }

        // send the action as TCP commands
        if (mProj.mSimu || (obj.mPI[n] < 0))
            mProj.setProjectVal(obj.mPI[n], s);
        else
            mTcpClient.writeValueAsync(mProj.mSaveVersion, obj.mPI[n], s);
    }

    private void disableUI() {
        if (mAppDisable.getVisibility() == View.GONE) {
            mAppDisable.setVisibility(View.VISIBLE);
        }
    }

    private void enableUI() {
        if (mAppDisable.getVisibility() == View.VISIBLE) {
            mAppDisable.setVisibility(View.GONE);
        }
    }

    /**
     * Status 0 and unknown codes show the message in light grey and 2 in red; status 1 shows the
     * current picture text in white instead when there is one, so an available connection does not
     * replace the picture name.
     */
    private void showStatusMessage(int tcp_status, String message) {
        if (tcp_status == 0)        // not available
            mStatus.setTextColor(Color.LTGRAY);
        else if (tcp_status == 1) { // available
            if (mStatusText.isEmpty())
                mStatus.setTextColor(Color.LTGRAY);
            else {
                message = mStatusText;
                mStatus.setTextColor(Color.WHITE);
            }
        }
        else if (tcp_status == 2) {  // demo mode or error
            mStatus.setTextColor(Color.RED);
        }
        else
            mStatus.setTextColor(Color.LTGRAY);

        mStatus.setText(message);
    }

    /**
     * Reads the connection settings; an empty address means no server, and the port defaults to
     * 4098.
     */
    private TCPClient.ConnectionInfo getTCPConnInfo() {
        // Retrieve app's preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String ip = sharedPref.getString("pref_ip_addr", "");
        int port = Integer.parseInt(sharedPref.getString("pref_port", "4098"));
        String password = sharedPref.getString("pref_pass", "");
        return new TCPClient.ConnectionInfo(ip, port, password);
    }

    /**
     * Chooses between simulation and server from the stored address. Without an address the
     * project is reloaded and run locally at once and the UI is unblocked; with one the UI stays
     * blocked while the client connects and lists projects, and MessageReceiver continues from
     * there. mDemo is reset on every call, so demo mode lasts only until the next reconnect.
     */
    private void reconnectTCP() {
        mProj.mDemo = false;

        // Get the shared preferences to see if TCP is enabled.
        TCPClient.ConnectionInfo connInfo = getTCPConnInfo();
        if (connInfo.ip.isEmpty()) {
            mProj.mDoSave = false;
            mProj.mLoaded = false;
            mProj.mSimu = true;
            runProject(true);
            enableUI();
        } else {
            mProj.mSimu = false;
            disableUI();
            showStatusMessage(0, getResources().getString(R.string.s_msg_connect));
            mTcpClient.setConnInfo(connInfo);
            mTcpClient.enumerateProjectsAsync();
        }
    }

    /**
     * Handles what TCPClient reports: the project list leads to a request for the chosen project,
     * its files are written to storage, projectReceived runs it, and value updates follow; its
     * Handler schedules the delayed retries and reloads.
     */
    private class MessageReceiver implements TCPClient.OnMessageReceived {
        private final Handler mHandler;

        MessageReceiver(Looper messengerLooper) {
            mHandler = new Handler(messengerLooper);
        }

        public void projectListReceived(ArrayList<String> projList) {
            mProj.mProjectList = projList;

            // An empty list clears the selection, and a stored name the server no longer offers is
            // cleared as well; the first project is taken only when none was stored.
            if (projList.isEmpty()) {
                mProj.mCurrProject = "";
            } else {
                // select first project when none selected
                if (mProj.mCurrProject.isEmpty()) {
                    mProj.mCurrProject = projList.get(0);
                    // The newly picked project starts with save version -1, and mDoSave makes
                    // runProject store its name once loading succeeds.
                    mProj.mSaveVersion = -1;
                    mProj.mDoSave = true;
                    // write name: is done in runProject() when project file ready
                }

                // validate the name was selected before
                if (!projList.contains(mProj.mCurrProject))
                    mProj.mCurrProject = "";
            }

            // Forces runProject to load the files that follow. Another project than the one
            // shown starts at its first picture.
            mProj.mLoaded = false;
            if (!mProj.mCurrProject.equals(mProj.mName)) {
                mProj.mLastPic = 0;
                mProj.mCurrPic = 0;
            }

            showStatusMessage(1, getResources().getString(R.string.s_msg_waitdata));

            // The screen size goes out in portrait order as stored by getProjScreenSize, together
            // with the density.
            mTcpClient.getProjectAsync(mProj.mSaveVersion, mProj.mScreenW, mProj.mScreenH, mProj.mDPI, mProj.mCurrProject);
        }

        public void projectFileReceived(TCPClient.FileData fileData) {
            // Type 0 is the project file, written as name.APC under the app's projects folder; any
            // other type is a symbol image written as name-type.PNG under symbols, e.g. type 3 as
            // name-3.PNG. External app storage is used when mounted, internal files otherwise, and
            // existing files are overwritten.
            int ptype = fileData.type;
            String name = mProj.mCurrProject;
            final File fc;
            boolean use_ext = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            final File baseDir;

            if (ptype == 0) { // project file
                if (use_ext) {
                    File projectDir = getExternalFilesDir("projects");
                    baseDir = projectDir;
                    fc = new File(projectDir, name + ".APC");
                } else {
                    baseDir = getFilesDir();
                    fc = new File(getFilesDir(), name + ".APC");
                }
            } else { // open and write the symbol picture files
                if (use_ext) {
                    File symbolDir = getExternalFilesDir("symbols");
                    baseDir = symbolDir;
                    fc = new File(symbolDir, name + "-" + ptype + ".PNG");
                } else {
                    baseDir = getFilesDir();
                    fc = new File(getFilesDir(), name + "-" + ptype + ".PNG");
                }
            }

            // write files to disk
            try {
                // The name comes from the server's project list, so a name whose path resolves
                // outside the target folder, for example one containing ../, is refused before
                // anything is written; that refusal and any write error close the connection.
                if (!isInsideDir(baseDir, fc))
                    throw new IOException("file name outside of directory: " + name);
                try (FileOutputStream fos = new FileOutputStream(fc, false)) {
                    fos.write(fileData.data);
                }
            } catch (IOException e) {
                mTcpClient.disconnect();
                Log.e("FAC", "projectFileReceived: IOException during write of file", e);
            }
        }

        public void projectReceived(String project) {
            // mLoaded is cleared so runProject loads the freshly written files; the UI is
            // unblocked afterwards.
            mProj.mLoaded = false;
            mProj.mName = project;
            runProject(mProj.mSimu);

            enableUI();
        }

        public void valueReceived(ProjectValue value) {
            // Good values update the project. NoLicense switches to demo: simulation on, UI
            // blocked with a red message, connection closed and the project run locally after 5
            // seconds. WrongVersion closes the connection and reconnects from scratch.
            if (value instanceof ProjectValue.Good) {
                mProj.setProjectVal(value.id, ((ProjectValue.Good) value).data);
            } else if (value instanceof ProjectValue.NoLicense) {
                mProj.mSimu = true;
                mProj.mDemo = true;
                disableUI();
                String msg = getResources().getString(R.string.s_msg_nolicense);
                showStatusMessage(2, msg);
                mTcpClient.disconnect();
                mHandler.postDelayed(() -> projectReceived(mProj.mName), 5*1000);
            } else if (value instanceof ProjectValue.WrongVersion) {
                mTcpClient.disconnect();
                mHandler.post(MainActivity.this::reconnectTCP);
            }
        }

        public void error(Exception error) {
            // Any client error shows a red status and unblocks the UI; a new attempt after 5
            // seconds is scheduled only while the activity is resumed, since onPause drops pending
            // callbacks and onResume reconnects anyway.
            Log.e(LOG_TAG, "received error from TCPClient: " + (error != null ? error.getMessage() : ""));
            showStatusMessage(2, getResources().getString(R.string.s_msg_connerr));
            enableUI();
            if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                mHandler.postDelayed(MainActivity.this::reconnectTCP, 5 * 1000);
            }
        }
    }

    /* Check that the file lies within the given directory. */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Both paths are made canonical so .. segments are resolved before the prefix test, and
        // the trailing separator keeps a sibling such as projects2 from matching projects. A null
        // directory falls back to the current working directory.
        File base = (dir != null) ? dir : new File("").getAbsoluteFile();
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Raw picker values handed from DateTimeEditDialogFragment to the handler; month stays
     * zero-based as DatePicker returns it.
     */
    private static class DateTimeDialogResult {
        boolean hideDate;
        boolean hideTime;

        int year;
        int month;
        int day;

        int hour;
        int minute;
    }

    /** Shows popup list to select which list item to use on a click event. */
    public static class ChoiceListDialogFragment extends DialogFragment {
        /**
         * Arguments go into a Bundle so the system can recreate the fragment with them.
         */
        static ChoiceListDialogFragment newInstance(String titleText, String checkedItem, String[] items) {
            Bundle args = new Bundle();
            args.putString("titleText", titleText);
            args.putString("checkedItem", checkedItem);
            args.putStringArray("items", items);
            ChoiceListDialogFragment fragment = new ChoiceListDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Bundle args = requireArguments();
            String title = args.getString("titleText");
            String checkedItem = args.getString("checkedItem");
            String[] items = args.getStringArray("items");
            final MainActivity activity = (MainActivity) requireActivity();

            LayoutInflater factory = activity.getLayoutInflater();
            @SuppressLint("InflateParams")
            final View listView = factory.inflate(R.layout.bwin_list, null);
            final RadioGroup buttons = listView.findViewById(R.id.radioBWinList);
            buttons.setOrientation(LinearLayout.VERTICAL);
            final RadioButton[] selectedButtonRef = { null };
            // Each radio button gets id index + 1, the number the handlers receive; when several
            // items equal checkedItem the last one is preselected.
            int checkedId = 0;
            for (int i = 0; i < items.length; i++) {
                RadioButton radioButton = new AppCompatRadioButton(activity);
                radioButton.setTextSize(22);
                radioButton.setText(items[i]);
                radioButton.setId(i + 1);
                buttons.addView(radioButton);
                if (checkedItem.equals(items[i])) {
                    selectedButtonRef[0] = radioButton;
                    checkedId = radioButton.getId();
                }
            }
            if (checkedId > 0) {
                buttons.check(checkedId);
            }

            // scroll to selected item after layout has completed
            final ScrollView scrollView = (ScrollView) listView;
            // Runs after layout so getTop is known, and scrolls only when the checked item lies
            // below the first screenful.
            scrollView.post(() -> {
                RadioButton selectedButton = selectedButtonRef[0];
                if (selectedButton != null) {
                    int radioButtonY = selectedButton.getTop();
                    if (radioButtonY > scrollView.getMeasuredHeight())
                        scrollView.scrollTo(0, radioButtonY);
                }
            });

            return new AlertDialog.Builder(requireContext())
                    .setTitle(title)
                    .setView(listView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // getCheckedRadioButtonId gives -1 when no button is checked.
                        Integer id = buttons.getCheckedRadioButtonId();
                        activity.onDialogOk(id);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .create();
        }
        /**
         * Every way the dialog closes ends here, which is what makes onDialogDismiss run the
         * stored handler.
         */
        @Override
        public void onDismiss(@NonNull final DialogInterface dialog) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.onDialogDismiss();
            }
            super.onDismiss(dialog);
        }
    }

    /** Shows a popup window to set the screen colours of the button. */
    public static class ColorEditDialogFragment extends DialogFragment {

        /**
         * Exchanges the red and blue bytes and drops alpha, e.g. 0x123456 becomes 0x563412;
         * applying it twice gives back the low 24 bits.
         */
        private static int colorSwapRedBlue(int color) {
            return ((color >> 16) & 0xff)
                    | ((color & 0xff) << 16)
                    | (color & 0xff00)
                    ;
        }

        /**
         * Labels a colour whose low byte is red, middle byte green and high byte blue, e.g.
         * 0x563412 as R:018 G:052 B:086.
         */
        private static String formatBGRColor(int color) {
            return String.format(Locale.ROOT, "R:%03d G:%03d B:%03d",
                    color & 255,
                    (color >> 8) & 255,
                    (color >> 16) & 255);
        }

        static ColorEditDialogFragment newInstance(String titleText, int initColor) {
            Bundle args = new Bundle();
            args.putString("titleText", titleText);
            args.putInt("initCol", initColor);
            ColorEditDialogFragment fragment = new ColorEditDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Bundle args = requireArguments();
            String title = args.getString("titleText");
            int initColor = args.getInt("initCol");
            final MainActivity activity = (MainActivity) requireActivity();

            LayoutInflater factory = activity.getLayoutInflater();
            @SuppressLint("InflateParams")
            View colorView = factory.inflate(R.layout.bwin_color, null);
            final TextView textRGB = colorView.findViewById(R.id.textViewBWinRGB);
            final ColorPickerView picker = colorView.findViewById(R.id.colorPickerViewBWin);
            // Picker colours are swapped back before labelling, so the label keeps the object's
            // byte order, and OK returns the swapped picker colour in that order too.
            picker.setOnColorChangedListener(c -> textRGB.setText(formatBGRColor(colorSwapRedBlue(c))));
            picker.setColor(colorSwapRedBlue(initColor));
            textRGB.setText(formatBGRColor(initColor));

            return new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(colorView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Integer iColor = colorSwapRedBlue(picker.getColor());
                        activity.onDialogOk(iColor);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .create();
        }
        @Override
        public void onDismiss(@NonNull final DialogInterface dialog) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.onDialogDismiss();
            }
            super.onDismiss(dialog);
        }
    }

    /** Shows a popup window to enter the password of the button. */
    public static class PasswordDialogFragment extends DialogFragment {
        static PasswordDialogFragment newInstance(String titleText) {
            Bundle args = new Bundle();
            args.putString("titleText", titleText);
            PasswordDialogFragment fragment = new PasswordDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            String title = requireArguments().getString("titleText");
            final MainActivity activity = (MainActivity) requireActivity();

            LayoutInflater factory = activity.getLayoutInflater();
            @SuppressLint("InflateParams")
            View textEntryView = factory.inflate(R.layout.popup_password, null);

            final EditText editText = textEntryView.findViewById(R.id.editTextPasswordPopup);
            AlertDialog ad = new AlertDialog.Builder(activity)
                    .setCancelable(true)
                    .setTitle(title)
                    .setView(textEntryView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        String value = editText.getText().toString();
                        activity.onDialogOk(value);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .create();

            // Forces the soft keyboard open once the field gets focus.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    Window window = ad.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            return ad;
        }

        @Override
        public void onDismiss(@NonNull final DialogInterface dialog) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.onDialogDismiss();
            }
            super.onDismiss(dialog);
        }
    }

    /** Shows a popup window to change the text. */
    public static class TextEditDialogFragment extends DialogFragment {
        /**
         * Kept so the OK handler can read the field of the inflated layout.
         */
        private View mView;

        static TextEditDialogFragment newInstance(String titleText, String initialContents) {
            Bundle args = new Bundle();
            args.putString("titleText", titleText);
            args.putString("valueText", initialContents);
            TextEditDialogFragment fragment = new TextEditDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Bundle args = requireArguments();
            String title = args.getString("titleText");
            String initialContents = args.getString("valueText");
            FragmentActivity activity = requireActivity();

            LayoutInflater factory = LayoutInflater.from(activity);
            @SuppressLint("InflateParams")
            View textEntryView = factory.inflate(R.layout.bwin_edit, null);
            // The current value is only set as a hint, so the field starts empty and OK without
            // typing returns an empty string, which the handler ignores.
            mView = textEntryView;
            ((EditText)textEntryView.findViewById(R.id.editTextBWinEdit)).setHint(initialContents);

            return new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(textEntryView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            EditText ed = mView.findViewById(R.id.editTextBWinEdit);
                            String value = ed.getText().toString();
                            MainActivity mainActivity = (MainActivity)getActivity();
                            if (mainActivity != null) {
                                mainActivity.onDialogOk(value);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .create();
        }

        @Override
        public void onDismiss(@NonNull final DialogInterface dialog) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.onDialogDismiss();
            }
            super.onDismiss(dialog);
        }
    }

    /**
     * Date and time entry; either picker can be hidden by the object's style, and OK returns a
     * DateTimeDialogResult with the raw picker values.
     */
    public static class DateTimeEditDialogFragment extends DialogFragment {
        static DateTimeEditDialogFragment newInstance(
                String titleText, String initialContents, boolean hideDate, boolean hideTime) {
            Bundle args = new Bundle();
            args.putString("titleText", titleText);
            args.putString("dispValue", initialContents);
            args.putBoolean("hideTime", hideTime);
            args.putBoolean("hideDate", hideDate);
            DateTimeEditDialogFragment fragment = new DateTimeEditDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressLint("NewApi")
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Bundle args = requireArguments();
            String title = args.getString("titleText");
            String initialContents = args.getString("dispValue");
            boolean hideTime = args.getBoolean("hideTime");
            boolean hideDate = args.getBoolean("hideDate");
            final MainActivity activity = (MainActivity) requireActivity();

            LayoutInflater factory = activity.getLayoutInflater();
            @SuppressLint("InflateParams")
            final View dateView = factory.inflate(
                    R.layout.bwin_date,
                    activity.findViewById(R.id.bwin_date_popup));

            int iHour = 0;
            int iMinute = 0;
            // Parses a display value laid out as hh:mm dd.MM.yyyy: the text before the colon is
            // the hour and the two characters after it the minute; after the dots, the last two
            // characters before the first dot are the day, followed by month and year. Unparsable
            // parts keep the defaults 0:00 and day 1, month 1, year 1990, and day and month are
            // raised to at least 1.
            if (initialContents.contains(":")) {
                initialContents = initialContents.replace(':', 'x');
                String[] hourMinute = initialContents.split("x");
                if (hourMinute.length > 1) {
                    try {
                        iHour = (int) Long.parseLong(hourMinute[0]);
                        iMinute = (int) Long.parseLong(hourMinute[1].substring(0, 2));
                    } catch (Exception e) {
                    }
                }
            }
            int iYear = 1990;
            int iMonth = 1;
            int iDay = 1;
            if (initialContents.contains(".")) {
                initialContents = initialContents.replace('.', 'z');
                String[] dayMonthYear = initialContents.split("z");
                if (dayMonthYear.length == 3) {
                    try {
                        iMonth = (int) Long.parseLong(dayMonthYear[1]);
                        iYear = (int) Long.parseLong(dayMonthYear[2]);
                        iDay = (int) Long.parseLong(dayMonthYear[0].substring(dayMonthYear[0].length() - 2));
                    } catch (Exception e) {
                    }
                    if (iDay < 1)
                        iDay = 1;
                    if (iMonth < 1)
                        iMonth = 1;
                }
            }

            TimePicker tw = dateView.findViewById(R.id.timePickerBWinDate);
            tw.setIs24HourView(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tw.setHour(iHour);
                tw.setMinute(iMinute);
            } else {
                tw.setCurrentHour(iHour);
                tw.setCurrentMinute(iMinute);
            }
            if (hideTime)
                tw.setVisibility(View.GONE);

            DatePicker dp = dateView.findViewById(R.id.datePickerBWinDate);
            // DatePicker months are zero-based, hence the -1 here and the +1 when the value is
            // packed.
            dp.init(iYear, iMonth-1, iDay, null);
            if (hideDate)
                dp.setVisibility(View.GONE);

            return new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(dateView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // obtain date
                        DateTimeDialogResult r = new DateTimeDialogResult();
                        r.hideDate = hideDate;
                        r.hideTime = hideTime;
                        r.year = dp.getYear();
                        r.month = dp.getMonth();
                        r.day = dp.getDayOfMonth();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            r.hour = tw.getHour();
                            r.minute = tw.getMinute();
                        } else {
                            r.hour = tw.getCurrentHour();
                            r.minute = tw.getCurrentMinute();
                        }
                        activity.onDialogOk(r);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .create();
        }
        @Override
        public void onDismiss(@NonNull final DialogInterface dialog) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.onDialogDismiss();
            }
            super.onDismiss(dialog);
        }
    }

    /**
     * Value entry with a SeekBar; OK returns the text shown above the bar.
     */
    public static class SliderDialogFragment extends DialogFragment {
        static SliderDialogFragment newInstance(
                String titleText, String initialContents, boolean defaultMinMax, double min, double max) {
            Bundle args = new Bundle();
            args.putString("titleText", titleText);
            args.putString("dispValue", initialContents);
            args.putBoolean("defaultMinMax", defaultMinMax);
            args.putDouble("min", min);
            args.putDouble("max", max);
            SliderDialogFragment fragment = new SliderDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressLint("NewApi")
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Bundle args = requireArguments();
            String title = args.getString("titleText");
            String initialContents = args.getString("dispValue");
            boolean defaultMinMax = args.getBoolean("defaultMinMax");
            double min = args.getDouble("min");
            double max = args.getDouble("max");
            final MainActivity activity = (MainActivity) requireActivity();

            LayoutInflater factory = activity.getLayoutInflater();
            @SuppressLint("InflateParams")
            final View sliderView = factory.inflate(
                    R.layout.bwin_scroll,
                    activity.findViewById(R.id.bwin_scroll_popup));

            // An empty display value starts the bar at 0.
            if (initialContents.isEmpty())
                initialContents = "0";
            final TextView tValue = sliderView.findViewById(R.id.textValueBWinScroll);
            tValue.setText(initialContents);
            final SeekBar sbValue = sliderView.findViewById(R.id.seekBarBWinScroll);
            final float scrollStart;
            final float scrollEnd;
            // Without the object's own range the bar runs 0..100; with whole-number limits each
            // step is one unit, e.g. range 0..50 gives a maximum of 50, and an initial value of 20
            // gives progress 20.
            if (defaultMinMax) {
                sbValue.setMax(100);
                scrollStart = 0;
                scrollEnd = 100;
            } else {
                scrollStart = (float)min;
                scrollEnd = (float)max;
                if ((min == (int)min) && (max == (int)max)) {
                    if ((scrollEnd - scrollStart) <= Integer.MAX_VALUE)
                        sbValue.setMax((int)(scrollEnd - scrollStart));
                } else if (-scrollStart <= Integer.MAX_VALUE / 10) {
                    sbValue.setMax((int)(scrollEnd - scrollStart)*10);
                }
            }
            // Progress is the initial value's fraction of the range times the bar maximum.
            sbValue.setProgress(
                    (int)(((Float.parseFloat(initialContents) - scrollStart) / (scrollEnd - scrollStart))
                            * sbValue.getMax()));
            sbValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Each move recomputes the value from the fraction of the bar, so OK returns
                    // the text last shown, or the initial text when the bar was never moved.
                    String val = FACProject.StringFromFloatRound(
                            scrollStart + ((float) progress / seekBar.getMax()) * (scrollEnd - scrollStart));
                    tValue.setText(val);
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            return new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(sliderView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        String textValue = tValue.getText().toString();
                        activity.onDialogOk(textValue);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .create();
        }
        @Override
        public void onDismiss(@NonNull final DialogInterface dialog) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.onDialogDismiss();
            }
            super.onDismiss(dialog);
        }
    }
}
