/*
 * Runs the guided setup of a lock as a pager of pages that the user cannot swipe, with back,
 * cancel and help buttons laid over it. onCreate picks how the pager adapter is built from the
 * intent extras FIRST_I_LOCK_IT and PERMISSIONS_GRANTED. A page-scroll listener shows or hides the
 * buttons for each page. The activity registers itself with the shared MyBleManager, and its error
 * callbacks route each error to the fragment on the current page by its index. Cancelling runs the
 * SetLock task, and onTaskCompleted then moves on to HomeActivity.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.adapter.IntroSetUpViewPagerAdapter;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.fragment.IntroConnectFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroCreateColorCodeFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroErrorTasterFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.HelpDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpErrorCallback;
import de.talrolor.haveltec.ilockit.interfaces.OnDatabaseTask;
import de.talrolor.haveltec.ilockit.pager.NonSwipeableViewPager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.SetLock;

public class IntroSetUpActivity extends AppCompatActivity implements IntroSetUpErrorCallback, OnDatabaseTask {

    public static final String LOG_TAG = IntroSetUpActivity.class.getCanonicalName();

    private NonSwipeableViewPager nonSwipeableViewPager;
    private IntroSetUpViewPagerAdapter introSetUpAdapter;
    private SetLock setLock;
    private MyBleManager myBleManager;

    private Button btnBack;
    private Button btnCancel;
    private Button btnHelp;

    /**
     * Written only through setSuccessfullySetUp; once true, the cancel button no longer starts
     * SetLock.
     */
    private boolean isSuccessfullySetUp = false;

    /**
     * Replaced with a new main-looper Handler each time an error callback posts work, so it holds
     * no state between errors.
     */
    private Handler mHandler;
    /**
     * Set by setHelpId; the help button maps 1 to help layout 1 and every other value, including
     * the default 0, to layout 2.
     */
    private int helpId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro_set_up);

        // Built once in onCreate and given this activity, which implements OnDatabaseTask; the
        // cancel button is the only place that executes it.
        setLock = new SetLock(this);
        myBleManager = MyBleManager.getInstance();
        // MyBleManager is a shared singleton, so registering here makes this activity the receiver
        // of bondingError, searchError, colorCodeError, sqlAddError and oldAppVersion while setup
        // runs.
        myBleManager.setIntroSetUpErrorCallback(this);

        btnBack = (Button) findViewById(R.id.activity_intro_set_up_back_btn);
        btnCancel = (Button) findViewById(R.id.activity_intro_set_up_cancel_btn);
        btnHelp = (Button) findViewById(R.id.activity_intro_set_up_help_btn);

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes one page back; the scroll listener hides this button on page 0, so it is
                // not normally pressed there.
                nonSwipeableViewPager.setCurrentItem(nonSwipeableViewPager.getCurrentItem() - 1);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancel has an effect only while setup has not been marked successful; after
                // setSuccessfullySetUp(true), or once SetLock has started, a press does nothing.
                if (!isSuccessfullySetUp && setLock.getStatus() == AsyncTask.Status.PENDING) {
                    setLock.execute();
                }
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // set dialog fragment
                HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
                Bundle args = new Bundle();
                // Any helpId other than 1 selects layout 2, so pages that never call setHelpId get
                // the second help layout.
                args.putInt("INTRO_HELP_SET_LAYOUT", helpId == 1 ? 1 : 2);
                helpDialogFragment.setArguments(args);

                ShowDialogHelper.showDialog(helpDialogFragment, IntroSetUpActivity.this, "TAG_DIALOG_HELP");
            }
        });

        nonSwipeableViewPager = (NonSwipeableViewPager) findViewById(R.id.viewPager);

        // Three cases: first lock with permissions granted, first lock without them, and any other
        // start (no extras or FIRST_I_LOCK_IT false). Each passes its own int and boolean to the
        // adapter.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
            introSetUpAdapter = new IntroSetUpViewPagerAdapter(getSupportFragmentManager(), 5, false);
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT") && !getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
            // API level 23 is the first with runtime permissions, and the adapter gets 8 there
            // instead of 7.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                introSetUpAdapter = new IntroSetUpViewPagerAdapter(getSupportFragmentManager(), 8, true);
            } else {
                introSetUpAdapter = new IntroSetUpViewPagerAdapter(getSupportFragmentManager(), 7, true);
            }
        } else {
            // A start that is not the first lock drops any pending BLE operations and the current
            // device, so setup begins without a connection.
            myBleManager.manager.clearQueue();

            try {
                StartApplication.getDevice().disconnect();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            StartApplication.setDevice(null);

            introSetUpAdapter = new IntroSetUpViewPagerAdapter(getSupportFragmentManager(), 5, false);
        }

        nonSwipeableViewPager.setAdapter(introSetUpAdapter);

        // Coming back from an error screen restarts at page 1 instead of page 0.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("BACK_TO_SET_UP_FROM_ERROR")) {
            nonSwipeableViewPager.setCurrentItem(1);
        }

        nonSwipeableViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Runs before the switch, so the back button is hidden whenever help is also
                // showing, unless the case for position 1 shows it again.
                if (btnBack.getVisibility() == View.VISIBLE && btnHelp.getVisibility() == View.VISIBLE) {
                    btnBack.setVisibility(View.GONE);
                }

                // Position is the leftmost page that is partly on screen, and it fires many times
                // during a scroll. Pages 3 and 5 and above have no case, so they keep the
                // visibility left by the page before.
                switch (position) {
                    case 0:
                        btnBack.setVisibility(View.GONE);
                        break;
                    case 1:
                        btnBack.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // The && binds first, so the buttons hide on page 2 when there are no
                        // extras, or when PERMISSIONS_GRANTED is true.
                        if (getIntent().getExtras() == null || getIntent().getExtras() != null && getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
                            btnBack.setVisibility(View.GONE);
                            btnCancel.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        // On page 4 the buttons hide only during a first-lock setup.
                        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT")) {
                            btnBack.setVisibility(View.GONE);
                            btnCancel.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Shows IntroErrorTasterFragment in R.id.frameLayout over the hidden pager; the help button is
     * left as it was.
     */
    public void onError() {

        nonSwipeableViewPager.setVisibility(View.GONE);

        btnBack.setVisibility(View.GONE);

        btnCancel.setVisibility(View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.frameLayout, new IntroErrorTasterFragment(), "TAG");
        // The fragment is put on the back stack, but the empty onBackPressed means the back key
        // never pops it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Lets a page jump the pager straight to any index, which the user cannot do because swiping
     * is off.
     */
    public void skip(int position) {
        nonSwipeableViewPager.setCurrentItem(position);
    }

    public void setSuccessfullySetUp(boolean successfullySetUp) {
        isSuccessfullySetUp = successfullySetUp;
    }

    public void setBtnCancel(int visibility) {
        btnCancel.setVisibility(visibility);
    }

    public void setBtnHelp(int visibility) {
        btnHelp.setVisibility(visibility);
    }

    /**
     * Empty on purpose in effect: the system back key does nothing, so only btnBack, skip and the
     * cancel flow move the user.
     */
    @Override
    public void onBackPressed() {
    }

    public void setHelpId(int id) {

        helpId = id;
    }

    @Override
    public void bondingError() {

        // The connect page is the third-last page and the colour code page the second-last (2 and
        // 3 of 5, 4 and 5 of 7, 5 and 6 of 8); on any other page the error is dropped.
        if (nonSwipeableViewPager.getCurrentItem() == introSetUpAdapter.getCount() - 3) {

            final IntroConnectFragment introConnect;
            introConnect = (IntroConnectFragment) introSetUpAdapter.getItem(nonSwipeableViewPager.getCurrentItem());

            // The layout change is posted to the main looper, so it runs on the UI thread whatever
            // thread MyBleManager calls from; any exception in it is only printed.
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        introConnect.setBondingErrorLayout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (nonSwipeableViewPager.getCurrentItem() == introSetUpAdapter.getCount() - 2) {

            final IntroCreateColorCodeFragment introColorCode = (IntroCreateColorCodeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + nonSwipeableViewPager.getCurrentItem());

            mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        introColorCode.setBondingErrorLayout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void searchError() {

        // Unlike bondingError and sqlAddError, the colour code page gets no handling here.
        if (nonSwipeableViewPager.getCurrentItem() == introSetUpAdapter.getCount() - 3) {

            final IntroConnectFragment introConnect;
            introConnect = (IntroConnectFragment) introSetUpAdapter.getItem(nonSwipeableViewPager.getCurrentItem());

            mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        introConnect.setSearchErrorLayout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void colorCodeError() {

        final IntroCreateColorCodeFragment introColorCode;
        // There is no page check and no posting: the current page is cast to
        // IntroCreateColorCodeFragment and updated on the caller's thread, and only a
        // NullPointerException is caught.
        introColorCode = (IntroCreateColorCodeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + nonSwipeableViewPager.getCurrentItem());

        try {
            introColorCode.setColorCodeErrorLayout();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sqlAddError() {

        // Uses the same page-to-fragment mapping as bondingError: the connect page goes to the
        // connect layout, and the colour code page to the color-code layout.
        if (nonSwipeableViewPager.getCurrentItem() == introSetUpAdapter.getCount() - 3) {

            final IntroConnectFragment introConnect;
            introConnect = (IntroConnectFragment) introSetUpAdapter.getItem(nonSwipeableViewPager.getCurrentItem());

            mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        introConnect.setSqlAddErrorLayout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (nonSwipeableViewPager.getCurrentItem() == introSetUpAdapter.getCount() - 2) {

            final IntroCreateColorCodeFragment introColorCode = (IntroCreateColorCodeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + nonSwipeableViewPager.getCurrentItem());

            mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        introColorCode.setSqlAddErrorLayout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void oldAppVersion() {

        // Uses the same page as searchError, the connect page.
        if (nonSwipeableViewPager.getCurrentItem() == introSetUpAdapter.getCount() - 3) {

            final IntroConnectFragment introConnect;
            introConnect = (IntroConnectFragment) introSetUpAdapter.getItem(nonSwipeableViewPager.getCurrentItem());

            mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        introConnect.setOldAppVersion();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onTaskStarted() {
    }

    /**
     * Goes to HomeActivity whatever successful holds, and finish removes this setup screen from
     * the back stack.
     */
    @Override
    public void onTaskCompleted(boolean successful) {

        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onTaskCanceled() {
    }
}
