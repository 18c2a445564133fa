/*
 * Supplies the pages of the intro pager based on two flags, choosing one of three sequences. A
 * first set-up has seven pages and set-up of an existing lock has five. The welcome sequence also
 * has five pages and is used only when both flags are true. As in the set-up adapter, the caller's
 * pageCount becomes the page count and must match the chosen sequence. The connect page is reused
 * from the FragmentManager when one is already attached. A position with no page, and the one
 * remaining flag combination, yield null.
 */
package de.talrolor.haveltec.ilockit.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.fragment.GPSPermissionFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroConnectFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroCreateColorCodeFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroPressTasterFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroSuccessFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroTasterFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroWelcomeInstallationFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroWelcomeLoadBatteryFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroWelcomeOneFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroWelcomeSetUpAppFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroWelcomeTwoFragment;
import de.talrolor.haveltec.ilockit.fragment.WritePermissionFragment;

/**
 * IntroViewPagerAdapter handles the display of the corresponding view pager page of a view pager
 */
public class IntroViewPagerAdapter extends FragmentPagerAdapter {

  /**
   * Kept so getItem can find a connect page already attached under the pager's tag.
   */
  private FragmentManager mFragmentManager;

  /**
   * getCount passes this page count straight through.
   */
  private int pageCount;

  private boolean isFirstILockIt;

  private boolean isWelcomeIntro;


  public IntroViewPagerAdapter(FragmentManager fm,
                               int pageCount,
                               boolean isFirstILockIt,
                               boolean isWelcomeIntro) {
    super(fm);
    this.mFragmentManager = fm;
    this.pageCount = pageCount;
    this.isFirstILockIt = isFirstILockIt;
    this.isWelcomeIntro = isWelcomeIntro;
  }

  @Override
  public int getCount() {
    return pageCount;
  }

  @Override
  public Fragment getItem(int position) {

    /**
     * First setup of i-LockIt
     */
    if (isFirstILockIt && !isWelcomeIntro) {
      // GPSPermissionFragment and WritePermissionFragment come first, then
      // IntroPressTasterFragment and IntroTasterFragment, then the connect, colour code and
      // success pages.
      switch (position) {
        case 0:
          return new GPSPermissionFragment();
        case 1:
          return new WritePermissionFragment();
        case 2:
          return new IntroPressTasterFragment();
        case 3:
          return new IntroTasterFragment();
        case 4:
          // Builds the tag FragmentPagerAdapter uses for the page at this position in
          // intro_viewpager; a match returns the attached fragment, so its state is kept.
          if (mFragmentManager.findFragmentByTag("android:switcher:" + R.id.intro_viewpager + ":" + position)
              != null) {
            return mFragmentManager.findFragmentByTag("android:switcher:" + R.id.intro_viewpager + ":" + position);
          } else {
            return new IntroConnectFragment();
          }
        case 5:
          return new IntroCreateColorCodeFragment();
        case 6:
          return new IntroSuccessFragment();
        default:
          return null;
      }

      /**
       * Set up of an existing i-LockIt
       */
    } else if (!isFirstILockIt && !isWelcomeIntro){
      // The permission pages are left out here, which moves the connect page from position 4 to
      // position 2.
      switch (position) {
        case 0:
          return new IntroPressTasterFragment();
        case 1:
          return new IntroTasterFragment();
        case 2:
          if (mFragmentManager.findFragmentByTag("android:switcher:" + R.id.intro_viewpager + ":" + position)
              != null) {
            return mFragmentManager.findFragmentByTag("android:switcher:" + R.id.intro_viewpager + ":" + position);
          } else {
            return new IntroConnectFragment();
          }
        case 3:
          return new IntroCreateColorCodeFragment();
        case 4:
          return new IntroSuccessFragment();
        default:
          return null;
      }

      /**
       * Welcome set up intro
       */
    } else if (isFirstILockIt && isWelcomeIntro){
      // The welcome sequence has no connect page, so nothing is looked up in the FragmentManager
      // here.
      switch (position) {
        case 0:
          return new IntroWelcomeOneFragment();
        case 1:
          return new IntroWelcomeTwoFragment();
        case 2:
          return new IntroWelcomeLoadBatteryFragment();
        case 3:
          return new IntroWelcomeInstallationFragment();
        case 4:
          return new IntroWelcomeSetUpAppFragment();
        default:
          return null;
      }
    }
    // Reached when isFirstILockIt is false and isWelcomeIntro is true.
    return null;
  }
}
