/*
 * Shows the welcome slides in a swipeable pager with tab indicators and arrow buttons, then leaves
 * for HomeActivity. The skip and start buttons both store that the welcome intro should not be
 * shown again before they leave. A scroll listener switches the arrows and the skip/start buttons
 * by page, so the last page shows start in place of skip.
 */
package de.talrolor.haveltec.ilockit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.adapter.IntroViewPagerAdapter;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class IntroWelcomeActivity extends AppCompatActivity {

    private static final String LOG_TAG = IntroWelcomeActivity.class.getCanonicalName();

    private ViewPager viewPager;
    private IntroViewPagerAdapter introViewPagerAdapter;
    private TabLayout tabLayout;

    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro_welcome);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // The tab indicators follow the pager through setupWithViewPager, so they need no listener
        // of their own.
        introViewPagerAdapter = new IntroViewPagerAdapter(getSupportFragmentManager(), 5, true, true);
        viewPager.setAdapter(introViewPagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        final Button btnSkip = (Button) findViewById(R.id.activity_intro_welcome_skip_btn);
        final Button btnStart = (Button) findViewById(R.id.activity_intro_welcome_start_btn);
        final ImageView ivForward = (ImageView) findViewById(R.id.activity_intro_welcome_forward_iv);
        final ImageView ivBack = (ImageView) findViewById(R.id.activity_intro_welcome_back_iv);

        btnSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The flag is stored before leaving, so both skip and start stop the intro from
                // showing again.
                sharedPreferencesManager.saveShowWelcomeIntro(false);
                startActivity(new Intent(IntroWelcomeActivity.this, HomeActivity.class));
                finish();
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                sharedPreferencesManager.saveShowWelcomeIntro(false);
                startActivity(new Intent(IntroWelcomeActivity.this, HomeActivity.class));
                finish();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On page 0 this arrow is hidden, and ViewPager keeps the index within range.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        ivForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // onPageScrolled fires many times per swipe; while moving from page 3 to 4,
                // position stays 3 until page 4 is fully shown.
                Log.i(LOG_TAG, "onPageScrolled: " + position);

                // Page 2 has no case, so it keeps the state set on page 1 or page 3.
                switch (position) {
                    case 0:
                        ivBack.setVisibility(View.GONE);
                        break;
                    case 1:
                        ivBack.setVisibility(View.VISIBLE);
                        break;
                    // Page 3 restores the forward arrow and skip when the user comes back from
                    // page 4.
                    case 3:
                        ivForward.setVisibility(View.VISIBLE);
                        btnStart.setVisibility(View.GONE);
                        btnSkip.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        btnStart.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the space of the skip button, so the
                        // layout does not shift on the last page.
                        btnSkip.setVisibility(View.INVISIBLE);
                        ivForward.setVisibility(View.GONE);
                        ivBack.setVisibility(View.VISIBLE);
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
}
