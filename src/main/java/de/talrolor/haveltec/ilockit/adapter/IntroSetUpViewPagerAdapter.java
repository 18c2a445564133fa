/*
 * Supplies the pages of the lock set-up pager by choosing one of three fixed page sequences from
 * the first-set-up flag and the Android API level. The page count comes from the caller as
 * pageCount and must match the chosen sequence. That is eight pages for a first set-up on API level
 * M or higher, seven for a first set-up below M, and five otherwise. Any position past the end of a
 * sequence returns null.
 */
package de.talrolor.haveltec.ilockit.adapter;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.fragment.BatteryPermissionFragment;
import de.talrolor.haveltec.ilockit.fragment.GPSPermissionFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroConnectFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroCreateColorCodeFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroPressTasterFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroSuccessFragment;
import de.talrolor.haveltec.ilockit.fragment.IntroTasterFragment;
import de.talrolor.haveltec.ilockit.fragment.WritePermissionFragment;

public class IntroSetUpViewPagerAdapter extends FragmentPagerAdapter {

  /**
   * getCount returns this unchanged; nothing here checks it against the length of the chosen
   * sequence.
   */
  private int pageCount;

  private boolean isFirstSetUp;

  /**
   * Kept so getItem can look up fragments already attached to the pager.
   */
  private FragmentManager fragmentManager;

  public IntroSetUpViewPagerAdapter(FragmentManager fm, int pageCount, boolean isFirstSetUp) {
    super(fm);
    this.pageCount = pageCount;
    this.isFirstSetUp = isFirstSetUp;
    this.fragmentManager = fm;
  }

  @Override
  public int getCount() {
    return pageCount;
  }

  @Override
  public Fragment getItem(int position) {

    //  First set up of i-LockIt includes battery permission validation
    if (isFirstSetUp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      switch (position) {
        case 0:
          return new GPSPermissionFragment();
        case 1:
          return new WritePermissionFragment();
        case 2:
          return new BatteryPermissionFragment();
        case 3:
          return new IntroPressTasterFragment();
        case 4:
          return new IntroTasterFragment();
        case 5:
          // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
          // position. This lookup therefore finds a connect page already added for this position
          // and returns it in place of a new instance, so its state is kept.
          if (fragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position)
              != null) {
            return fragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
          } else {
            return new IntroConnectFragment();
          }
        case 6:
          return new IntroCreateColorCodeFragment();
        case 7:
          return new IntroSuccessFragment();
        default:
          return null;
      }

      //  First set up of i-LockIt excludes battery permission validation
    } else if (isFirstSetUp) {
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
          if (fragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position)
              != null) {
            return fragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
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

      //  Set up of i-LockIt excludes battery permission validation
    } else {
      // Without a first set-up the permission pages are skipped, so the connect page sits at
      // position 2.
      switch (position) {
        case 0:
          return new IntroPressTasterFragment();
        case 1:
          return new IntroTasterFragment();
        case 2:
          if (fragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position)
              != null) {
            return fragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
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
    }
  }
}
