/*
 * Wraps a SweetBlue BleManager to find, pair with and stay connected to a lock device.
 * setBleConfig builds the manager from the shared BleManagerConfig and stored preferences, and
 * rebuilds the saved device from its MAC. connect runs first-time setup: it inspects the GATT
 * characteristics and services to choose between reading the personal code and bonding. reConnect
 * and scanReconnect restore a lost link, either by connecting directly or by scanning until the
 * stored device shows up again. The current device is shared through StartApplication, while
 * endTime, next, isHW2 and isWithoutBonding are instance state that the anonymous listeners read
 * and change across callbacks.
 */
package de.talrolor.haveltec.ilockit.ble;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.BleNodeConfig;
import com.idevicesinc.sweetblue.BleScanApi;
import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler;
import com.idevicesinc.sweetblue.utils.Interval;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.interfaces.AsyncTaskCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpCallback;
import de.talrolor.haveltec.ilockit.interfaces.IntroSetUpErrorCallback;
import de.talrolor.haveltec.ilockit.interfaces.ProgressCallback;
import de.talrolor.haveltec.ilockit.interfaces.StorageCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.AddLock;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Besides managing the connection, it is also registered as a storage, async-task and sensor
 * callback, so it can be handed to those sources as a listener.
 */
public class MyBleManager
    implements StorageCallback, AsyncTaskCallback, SensorEventListener
{
    private static final String LOG_TAG;

    /**
     * Public so other classes can reach the same manager; setBleConfig replaces it with the
     * instance returned by BleManager.get.
     */
    public  BleManager manager;
    /**
     * Set only when a MAC is stored; the connect paths keep their active device in
     * StartApplication, not here.
     */
    public  BleDevice  device;

    /**
     * One config object is shared by setBleConfig and setBatteryOptimization, so a change made by
     * either is pushed to the manager on the next setConfig call.
     */
    private BleManagerConfig config   = new BleManagerConfig();
    private Context          context;

    private SharedPreferencesManager sharedPreferencesManager;
    private ProgressCallback         progressCallback;
    /**
     * Created in setBleConfig and kept for later lock registration.
     */
    private AddLock                  add;
    /**
     * Copy of the stored MAC taken in setBleConfig; it stays null when no MAC has been saved.
     */
    private String                   mac;

    /**
     * Index into finaleBleList of the next candidate to try when a setup connection fails five
     * times; it starts at 1 and rises by one after each fallback, whether or not that index
     * existed.
     */
    private int next = 1;
    /**
     * Candidate devices that the setup fallback walks through by position.
     */
    private ArrayList<BleDevice> finaleBleList = new ArrayList<>();

    /**
     * Wall-clock deadline in milliseconds for automatic reconnect retries; 0 means no deadline is
     * running, and a new one is only set while it is 0.
     */
    private long    endTime       = 0L;
    /**
     * Cleared when the device reaches BONDED during setup.
     */
    private boolean shoudlStopped = false;

    /**
     * Starts the periodic scan and returns the bleList field at once, without waiting for any
     * discovery result.
     */
    public ArrayList<BleDevice> scanBleDevices()
    {
        Log.d( LOG_TAG, "START SCAN" );
        // A periodic scan timed by the two intervals (ten seconds and one second), filtered by
        // scanFilter, with results going to discoveryListener.
        manager.startPeriodicScan( Interval.TEN_SECS, Interval.ONE_SEC, scanFilter, discoveryListener );
        // The returned list is the shared field reference, so its content is whatever it holds at
        // return time or later.
        return bleList;
    }

    public  ArrayList<BleDevice> bleList;

    /**
     * Chooses the reconnect filter from the stored battery-optimization flag and applies the whole
     * config to the live manager.
     */
    public  void setBatteryOptimization()
    {
        if( sharedPreferencesManager.loadIsBatteryOptimization() )
        {
            config.reconnectFilter = batteryOptimizingReconnectFilter();
        }
        else
        {
            // The interval field is zeroed before customReconnectFilter() is built, so that filter
            // is always created after the reset.
            interval = 0;
            config.reconnectFilter = customReconnectFilter();
        }
        // Without setConfig the new reconnectFilter would sit only in the local config object and
        // the running manager would keep the old one.
        manager.setConfig( config );
    }

    private IntroSetUpCallback      introSetUpCallback;
    private IntroSetUpErrorCallback introSetUpErrorCallback;

    /**
     * Fills the shared config, creates the manager and restores the saved device. The preferences
     * singleton is fetched here first, because every later branch reads from it.
     */
    private void setBleConfig()
    {
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        add = new AddLock();
        // Callbacks from SweetBlue are not forced onto the main thread, so the listeners in this
        // class may run off the UI thread.
        config.runOnMainThread = false;
        // Fixes the scan backend to the pre-Lollipop API whatever the Android version.
        config.scanApi = BleScanApi.PRE_LOLLIPOP;
        // Notifications that were enabled earlier are turned back on automatically after a
        // reconnect.
        config.autoEnableNotifiesOnReconnect = true;
        config.loggingEnabled = true;
        config.autoBondFixes = false;
        config.useGattRefresh = false;
        // Bond retries are decided by bondRetryFilter for every device.
        config.bondRetryFilter = bondRetryFilter;
        config.undiscoverDeviceWhenBleTurnsOff = true;
        manager.setListener_State( managerStateListener );
        Log.d( LOG_TAG, "MANUFACTOR: " + Build.MANUFACTURER );
        // An exact, case-sensitive match, unlike reConnect, which lowercases the manufacturer and
        // matches by substring.
        if( Build.MANUFACTURER.equals( "Sony" ) )
        {
            Log.d( LOG_TAG, "startInit: SONY" );
            // On this manufacturer the forced bond dialog is turned off, and bonding is handed to
            // bondFilter.
            config.forceBondDialog = false;
            config.bondFilter = bondFilter;
			try
			{
                // The shared device exists only after an earlier connect or setDevice, so a
                // missing device surfaces as a NullPointerException. It is caught and logged, and
                // configuration goes on without the state listener.
                StartApplication.getDevice().setListener_State( deviceStateListener );
			}
			catch( NullPointerException e )
			{
				e.printStackTrace();
			}
        }

        manager.setListener_UhOh( uhOhListener );
        // The manager is obtained with the finished config, so every flag set above is in effect
        // when it is created.
        manager = BleManager.get( context, config );

        // Reconnect policy comes in priority order: automatic reconnect first, then battery
        // optimization, otherwise the custom filter with interval reset to 0.
        if( sharedPreferencesManager.loadAutomaticReconnect() )
            {
                setReconnectFilter();
            }
            else
            {
                if( sharedPreferencesManager.loadIsBatteryOptimization() )
                {
                    // This branch also calls setConfig, so the chosen filter reaches the manager
                    // at once.
                    setBatteryOptimization();
                }
                else
                {
                    interval = 0;
                    // In this branch the filter is only assigned to the shared config; it reaches
                    // the manager the next time setConfig is called with this config.
                    config.reconnectFilter = customReconnectFilter();

                }
            }

        // A stored MAC means a lock was set up before, so its device object is recreated from the
        // address without scanning.
        if( sharedPreferencesManager.loadMac() != null )
        {
            device = manager.newDevice( sharedPreferencesManager.loadMac() );
            // Logs the bonded devices only for diagnostics; nothing below depends on them.
            Log.d( LOG_TAG, manager.getDevices_bonded().toString() );
            mac = sharedPreferencesManager.loadMac();
        }
    }

    /**
     * True when the setup connection found the PERSONAL_CODE characteristic; it decides between
     * reading the personal code and bonding.
     */
    private boolean isHW2 = false;
    /**
     * Set when the AUTH_SERVICE service is present, and used with the app version check during
     * setup.
     */
    private boolean isWithoutBonding = false;
    /**
     * First-time setup connection. It publishes the device globally, drops any existing bond, then
     * connects with a failure listener and a state listener that carry setup through INITIALIZED,
     * bonding and the hardware-specific follow-up.
     */
    private void connect( final BleDevice bleDevice )
    {
        Log.d( LOG_TAG, "call connect" );


        // Published before connecting, so the listeners below and the reconnect methods all work
        // on this same device.
        StartApplication.setDevice( bleDevice );
        //Check unbond
        if(bleDevice.is(BleDeviceState.BONDED)){
            Log.d(LOG_TAG, "connect: UNBOND");
            bleDevice.unbond();
        }
        StartApplication.getDevice().connect( new BleDevice.ConnectionFailListener()
                                              {
                                                  @Override
                                                  public Please onEvent( ConnectionFailEvent event )
                                                  {
                                                      Log.d( LOG_TAG, "START CONNECT" );
                                                      Log.d( LOG_TAG, "CONNECTING FAIL STATUS: " + event.status() );
                                                      // A failed bond is final for this attempt: no retry
                                                      // and no fallback to the next device.
                                                      if( event.status() == Status.BONDING_FAILED )
                                                      {
                                                          return Please.doNotRetry();
                                                      }

                                                      // after five failures try the next found device
                                                      if( event.failureCountSoFar() == 5 )
                                                      {
                                                          try
                                                          {
                                                              // The recursive connect replaces the shared device
                                                              // with the candidate and starts a new attempt with
                                                              // fresh listeners.
                                                              connect( finaleBleList.get( next ) );
                                                          }
                                                          catch( IndexOutOfBoundsException ex )
                                                          {
                                                              introSetUpErrorCallback.searchError();
                                                              ex.printStackTrace();
                                                          }
                                                          next++;

                                                          // The current device stops retrying after a
                                                          // fallback, whether the next candidate was found or
                                                          // not.
                                                          return Please.doNotRetry();
                                                      }
                                                      else if( event.status() == Status.EXPLICIT_DISCONNECT )
                                                      {
                                                         return Please.retry();
                                                      }
                                                      else
                                                      {
                                                          return Please.retry();
                                                      }
                                                  }
                                              }, new BleDevice.StateListener()
                                              {
                                                  @Override
                                                  public void onEvent( StateEvent event )
                                                  {
                                                      // INITIALIZED means services are discovered and the
                                                      // connection is ready, so the characteristics can be
                                                      // inspected here.
                                                      if( event.didEnter( BleDeviceState.INITIALIZED ) )
                                                      {
                                                          Log.d( LOG_TAG, "onEvent: START UP INITIALIZED" );
                                                          introSetUpCallback.stateUpdate( context
                                                                  .getString( R.string.intro_connect_to_i_lock_it ) );

                                                          //Check if HW2
                                                          for( BluetoothGattCharacteristic characteristic : event.device().getNativeCharacteristics_List() )
                                                          {
                                                              Log.d( LOG_TAG, "CHECK + CHARACTERISTICS" );
                                                              if( characteristic.getUuid().equals( Constants.ALARM_TIME ) )
                                                              {
                                                                  sharedPreferencesManager.saveIsILockItPlus( true );
                                                                  isHW2 = true;
                                                                  break;

                                                              }
                                                          }
                                                          // The second pass decides isHW2. It ends true as
                                                          // soon as PERSONAL_CODE is found, and every
                                                          // characteristic before that sets isHW2 false and
                                                          // stores the plus flag as false. With an empty list
                                                          // both values from the first pass stay.
                                                          for(BluetoothGattCharacteristic characteristic : event.device().getNativeCharacteristics_List() ){
                                                              Log.d( LOG_TAG, "onEvent: "+ characteristic.getUuid() );
                                                              if( characteristic.getUuid().equals( Constants.PERSONAL_CODE ) )
                                                              {
                                                                  isHW2 = true;
                                                                  break;
                                                              }
                                                              else
                                                              {
                                                                  isHW2 = false;
                                                                  sharedPreferencesManager.saveIsILockItPlus( false );
                                                              }
                                                          }
                                                          //Check ob Authentification ein Service ist
                                                          for(BluetoothGattService service : event.device().getNativeServices_List()){
                                                              if(service.getUuid().equals( Constants.AUTH_SERVICE ) ){
                                                                  close();
                                                                  isWithoutBonding = true;
                                                                  break;
                                                              }
                                                          }

                                                          Log.d( LOG_TAG, "app_v: " + StartApplication.getAppVersion() );
                                                          Log.d( LOG_TAG, "app_v: " + StartApplication.getAppVersion().charAt( 0 ) );

                                                          Log.d( LOG_TAG, "app_v: " + isWithoutBonding );

                                                          // Only the first character of the app version is
                                                          // read. For "2.4" it gives 2, which is below 3, so a
                                                          // device without bonding ends setup here with the
                                                          // old-version callback and no bond or code read is
                                                          // started.
                                                          if( Character.getNumericValue( StartApplication.getAppVersion()
                                                                                                         .charAt( 0 ) ) < 3 &&
                                                              isWithoutBonding )
                                                          {
                                                              Log.d( LOG_TAG, "old app version" );
                                                              introSetUpErrorCallback.oldAppVersion();
                                                              return;
                                                          }

                                                          // Devices with the personal code characteristic are
                                                          // set up by reading that code; all others are
                                                          // bonded, and setup continues when the BONDED state
                                                          // arrives.
                                                          if( isHW2 )
                                                          {
                                                              readPersonalCodeForSetUp();
                                                          }
                                                          else
                                                          {
                                                              event.device().bond();
                                                          }
                                                      }
                                                      else if( event.didEnter( BleDeviceState.BONDED ) )
                                                      {
                                                          Log.d( LOG_TAG, "onEvent: START UP BONDED" );
                                                          // Reaching BONDED clears shoudlStopped for this
                                                          // device.
                                                          shoudlStopped = false;

                                                          // Only devices without PERSONAL_CODE finish setup
                                                          // through setUpHW1 after bonding; the others were
                                                          // already handled by the code read.
                                                          if( !isHW2 )
                                                          {
                                                              setUpHW1( event.device() );
                                                          }
                                                      }

                                                      else if( event.didEnter( BleDeviceState.CONNECTED ) ||
                                                               event.didEnter( BleDeviceState.UNBONDED ) )
                                                      {
                                                          // nothing to do for these states
                                                      }
                                                      else if( event.didEnter( BleDeviceState.SERVICES_DISCOVERED ) )
                                                      {
                                                          // Runs the personal-code check again on service
                                                          // discovery. Unlike the INITIALIZED pass it can only
                                                          // set isHW2 to true, so an earlier true value is
                                                          // never cleared here.
                                                          Log.d( LOG_TAG, "onEvent: START UP SERVICES DISCOVERED" );
                                                          for( BluetoothGattCharacteristic characteristic : event.device().getNativeCharacteristics_List() )
                                                          {
                                                              Log.d( LOG_TAG, "onEvent: " + characteristic.getUuid() );
                                                              if( characteristic.getUuid().equals( Constants.PERSONAL_CODE ) )
                                                              {
                                                                  isHW2 = true;
                                                                  break;
                                                              }
                                                          }
                                                          if( isHW2 )
                                                          {
                                                              // As at INITIALIZED, a device with the personal code
                                                              // is set up by reading it, and the rest are asked to
                                                              // bond.
                                                              readPersonalCodeForSetUp();
                                                          }
                                                          else
                                                          {
                                                              event.device().bond();
                                                          }
                                                      }
                                                      else if( event.didEnter( BleDeviceState.DISCONNECTED ) )
                                                      {
                                                          Log.d( LOG_TAG, "onEvent: START UP DISCONNECTED" );
                                                      }
                                                  }
                                              } );
    }

    /**
     * The latest progress-timeout task and its handler; each reconnect attempt replaces both with
     * new objects.
     */
    private Runnable mRunnable;
    private Handler  mHandler;


    private BleNodeConfig.DefaultReconnectFilter customReconnectFilter;
    private BleNodeConfig.DefaultReconnectFilter batteryOptimizingReconnectFilter;
    /**
     * Reset to 0 before customReconnectFilter() is built in setBatteryOptimization and
     * setBleConfig.
     */
    private int interval;

    /**
     * Reconnects by scanning: it shows a progress dialog, limits the number of scan rounds, and
     * connects only once the stored device is seen again in discovery.
     */
    private void scanReconnect()
    {
        Log.d( LOG_TAG, "scanReconnect: " );
        // A one-element array so the anonymous listener below can change the count.
        final int[] scanCount = { 0 };
        // Does nothing without a shared device, because the discovery check compares against it.
        if( StartApplication.getDevice() != null )
        {
            // The progress dialog is shown only when the home screen is visible and a callback is
            // set, and it is dismissed after 15000 ms whether or not the connection succeeded.
            if( HomeActivity.isActivityVisible() && progressCallback != null )
            {
                progressCallback.showProgress( context.getResources().getString( R.string.progress_connect ) );
                mHandler = new Handler();
                mRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressCallback.dismissProgress( true );
                        Log.d( LOG_TAG, "PROGRESS CLOSE" );
                    }
                };
                mHandler.postDelayed( mRunnable, 15000 );
            }
            // The general device state listener is put back on the shared device, so the setup
            // listeners from connect no longer govern the reconnected link.
            StartApplication.getDevice().setListener_State( deviceStateListener );
            // Counts how often the manager enters SCANNING. On the third entry it dismisses the
            // progress dialog, resets the count and stops all scanning, which limits this search
            // to about three scan rounds.
            manager.setListener_State( new ManagerStateListener()
            {
                @Override
                public void onEvent( BleManager.StateListener.StateEvent event )
                {
                    if( event.didEnter( BleManagerState.SCANNING ) )
                    {
                        Log.d( LOG_TAG, "RESCAN SCANCOUNT: " + scanCount[0] );
                        scanCount[0]++;
                        if( scanCount[0] >= 3 )
                        {
                            Log.d( LOG_TAG, "RESCAN STOP SCAN!" );
                            if( progressCallback != null )
                                progressCallback.dismissProgress( true );
                            scanCount[0] = 0;
                            manager.stopAllScanning();
                        }
                    }
                }
            } );
            // Five-second periodic scan rounds with a one-second interval; every discovery is
            // checked against the shared device.
            manager.startPeriodicScan( Interval.FIVE_SECS, Interval.ONE_SEC, new BleManager.DiscoveryListener()
            {
                @Override
                public void onEvent( DiscoveryEvent e )
                {
                    Log.d( LOG_TAG, "SCAN RECONNECT DISCOVERY EVENT " + e.device().getName_native() );
                    // Only the stored device triggers a connect; other discovered devices are only
                    // logged.
                    if( e.device().equals( StartApplication.getDevice() ) )
                    {
                        // Scanning stops before connecting so the scan does not run alongside the
                        // connection attempt.
                        manager.stopAllScanning();
                        e.device().connect( new BleDevice.ConnectionFailListener()
                        {
                                                          @Override
                                                          public Please onEvent( final ConnectionFailEvent e )
                                                          {
                                                              Log.d( LOG_TAG, "########## SCAN RECONNECT ##########" );
                                                              Log.d( LOG_TAG, "onEvent: " + e.status() + "\nBOND FAIL RESON: " + e.bondFailReason() );
                                                              Log.d( LOG_TAG, "Connection fail count: " + e.failureCountSoFar() );
                                                              // Each connection failure first clears the
                                                              // connection-lost notification flag.
                                                              setShowConnectionLostWhileLockIsOpenNotification( false );
                                                              if( !sharedPreferencesManager.loadIsBatteryOptimization() )
                                                              {
                                                                  // The reconnect deadline starts on the first failure
                                                                  // only when battery optimization is off, automatic
                                                                  // reconnect is on, the stored interval is not 0 and
                                                                  // no deadline is running. With an interval of 5,
                                                                  // endTime becomes now plus 300000 ms.
                                                                  if(   e.failureCountSoFar() == 0 && endTime == 0 &&
                                                                        sharedPreferencesManager.loadAutomaticReconnect()
                                                                        && sharedPreferencesManager.loadReconnectInterval() !=
                                                                           0 )
                                                                  {
                                                                      endTime = TimeUnit.MINUTES.toMillis( sharedPreferencesManager
                                                                                                        .loadReconnectInterval() ) + System.currentTimeMillis();
                                                                      Log.d( LOG_TAG, "END TIME: " + endTime );

                                                                  }
                                                              }
                                                              // The connect was refused because a link already
                                                              // exists or is forming. An initialized device is
                                                              // updated in place and retries end; otherwise the
                                                              // attempt is retried until the link settles.
                                                              if(e.status() == Status.ALREADY_CONNECTING_OR_CONNECTED)
                                                              {
                                                                  if( e.device().is( BleDeviceState.INITIALIZED ) )
                                                                  {
                                                                      Log.d( LOG_TAG, "####### UPDATE BEACUSE ALREADY CONNECTED ######" );
                                                                      updateWhenAlreadyConnected();

                                                                      return Please.doNotRetry();
                                                                  }

                                                                  return Please.retry();

                                                              }
                                                              // With battery optimization on, retries end at the
                                                              // fifth failure; reconnect mode is cleared and the
                                                              // wake lock is popped.
                                                              if( e.failureCountSoFar() == 5 &&
                                                                  sharedPreferencesManager.loadIsBatteryOptimization() )
                                                              {
                                                                  sharedPreferencesManager.saveIsInReconnectMode( false );
                                                                  manager.popWakeLock();
                                                                  return Please.doNotRetry();

                                                              }
                                                              // For these two manufacturers, exact case-sensitive
                                                              // names, a second failure while unbonded and in
                                                              // reconnect mode drops queued work and the cached
                                                              // device. Bluetooth is then taken through
                                                              // BluetoothEnabler, and once it reports done a fresh
                                                              // scan runs with reScanFilter and
                                                              // reDiscoveryListener.
                                                              if( ( Build.MANUFACTURER.equals( "Sony" ) ||
                                                                    Build.MANUFACTURER.equals( "motorola" ) ) &&
                                                                  e.failureCountSoFar() == 2 &&
                                                                  !StartApplication.getDevice().is( BleDeviceState.BONDED ) && sharedPreferencesManager.loadIsInReconnectMode() )
                                                              {
                                                                  manager.clearQueue();
                                                                  manager.removeDeviceFromCache( e.device() );
                                                                  BluetoothEnabler.start( context, new BluetoothEnabler.DefaultBluetoothEnablerFilter()
                                                                  {
                                                                      @Override
                                                                      public BluetoothEnabler.BluetoothEnablerFilter.Please onEvent( BluetoothEnabler.BluetoothEnablerFilter.BluetoothEnablerEvent event )
                                                                      {
                                                                          if( event.isDone() )
                                                                          {
                                                                              manager.startScan( reScanFilter,
                                                                                                 reDiscoveryListener );
                                                                          }
                                                                          return super.onEvent( event );
                                                                      }
                                                                  } );
                                                                  // This connection stops retrying because the rescan
                                                                  // above takes over the search.
                                                                  return Please.doNotRetry();
                                                              }
                                                              // Without battery optimization, retries end as soon
                                                              // as the current time reaches the deadline. endTime
                                                              // is reset to 0 so the next reconnect can start a
                                                              // new window.
                                                              if( !sharedPreferencesManager.loadIsBatteryOptimization() )
                                                              {
                                                                  if( endTime != 0 )
                                                                  {
                                                                      if( System.currentTimeMillis() >= endTime )
                                                                      {
                                                                          Log.d( LOG_TAG, "STOP RECONNECT END TIME" );
                                                                          endTime = 0;
                                                                          return Please.doNotRetry();
                                                                      }
                                                                  }
                                                              }

                                                              // Every case not handled above retries, so without a
                                                              // deadline and without battery optimization the
                                                              // retries go on without limit.
                                                              return Please.retry();
                                                          }
                                                      } );

                    }
                }
            } );
        }
    }

    /**
     * Reconnects the shared device. For a device set up without bonding on the listed
     * manufacturers it hands over to scanReconnect; otherwise it connects directly with the same
     * failure rules as scanReconnect.
     */
    public void reConnect( boolean isWithoutBond )
    {
        Log.d( LOG_TAG, "reConnect: Let's reconnect" );
        // The manufacturer is lowercased and matched by substring, so for example "Sony Mobile"
        // and "HUAWEI" both take the scan path.
        if( isWithoutBond && ( Build.MANUFACTURER.toLowerCase().contains( "motorola" ) ||
                              Build.MANUFACTURER.toLowerCase().contains( "sony" ) ||
                              Build.MANUFACTURER.toLowerCase().contains( "lge" ) ||
                              Build.MANUFACTURER.toLowerCase().contains( "htc" ) ||
                              Build.MANUFACTURER.toLowerCase().contains( "hmd global" ) || Build.MANUFACTURER.toLowerCase().contains( "huawei" ) ))
        {
            // The connection-fail listener on the shared device is cleared before the scan path
            // starts. This branch calls getDevice() without the null check the direct path has
            // below.
            StartApplication.getDevice().setListener_ConnectionFail( null );
            scanReconnect();
            return;
        }
        // The progress dialog here closes after 10000 ms, shorter than the 15000 ms used on the
        // scan path.
        if( HomeActivity.isActivityVisible() && progressCallback != null )
        {
            progressCallback.showProgress( context.getResources().getString( R.string.progress_connect ) );
            mHandler = new Handler();
            mRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    progressCallback.dismissProgress( true );
                    Log.d( LOG_TAG, "PROGRESS CLOSE" );
                }
            };
            mHandler.postDelayed( mRunnable, 10000 );
        }
        if( StartApplication.getDevice() != null )
        {
            // The general state listener replaces any setup listener before the direct connect.
            StartApplication.getDevice().setListener_State( deviceStateListener );
            StartApplication.getDevice()
                                                                  .connect( new BleDevice.ConnectionFailListener()
                                                                  {
                                                                      @Override
                                                                      public Please onEvent( final ConnectionFailEvent e )
                                                                      {
                                                                          Log.d( LOG_TAG, "########## RECONNECT ##########" );
                                                                          Log.d( LOG_TAG, "onEvent: " + e.status() );
                                                                          Log.d( LOG_TAG, "Connection fail count: " + e.failureCountSoFar() );
                                                                          setShowConnectionLostWhileLockIsOpenNotification( false );
                                                                          if( !sharedPreferencesManager.loadIsBatteryOptimization() )
                                                                          {
                                                                              // Starts the deadline on the first failure under the
                                                                              // same conditions as scanReconnect: endTime is now
                                                                              // plus the stored interval in minutes.
                                                                              if(   e.failureCountSoFar() == 0 && endTime == 0 &&
                                                                                    sharedPreferencesManager.loadAutomaticReconnect()
                                                                                    && sharedPreferencesManager.loadReconnectInterval() !=
                                                                                       0 )
                                                                              {
                                                                                  endTime = TimeUnit.MINUTES.toMillis( sharedPreferencesManager
                                                                                                                    .loadReconnectInterval() ) + System.currentTimeMillis();
                                                                                  Log.d( LOG_TAG, "END TIME: " + endTime );

                                                                              }
                                                                          }
                                                                          // A link that already exists or is forming ends
                                                                          // retries only once the device is initialized, after
                                                                          // updating it; otherwise the attempt is retried.
                                                                          if(e.status() == Status.ALREADY_CONNECTING_OR_CONNECTED)
                                                                          {
                                                                              if( e.device().is( BleDeviceState.INITIALIZED ) )
                                                                              {
                                                                                  Log.d( LOG_TAG, "####### UPDATE BEACUSE ALREADY CONNECTED ######" );
                                                                                  updateWhenAlreadyConnected();

                                                                                  return Please.doNotRetry();
                                                                              }

                                                                              return Please.retry();

                                                                          }
                                                                          // With battery optimization on, the fifth failure
                                                                          // stops reconnecting, clears reconnect mode and pops
                                                                          // the wake lock.
                                                                          if( e.failureCountSoFar() == 5 &&
                                                                              sharedPreferencesManager.loadIsBatteryOptimization() )
                                                                          {
                                                                              sharedPreferencesManager.saveIsInReconnectMode( false );
                                                                              manager.popWakeLock();
                                                                              return Please.doNotRetry();

                                                                          }
                                                                          // On a second unbonded failure in reconnect mode,
                                                                          // these manufacturers clear the queue and the cached
                                                                          // device, then rescan through BluetoothEnabler
                                                                          // instead of retrying this connect.
                                                                          if( ( Build.MANUFACTURER.equals( "Sony" ) ||
                                                                                Build.MANUFACTURER.equals( "motorola" ) ) &&
                                                                              e.failureCountSoFar() == 2 &&
                                                                              !StartApplication.getDevice().is( BleDeviceState.BONDED ) && sharedPreferencesManager.loadIsInReconnectMode() )
                                                                          {
                                                                              manager.clearQueue();
                                                                              manager.removeDeviceFromCache( e.device() );
                                                                              BluetoothEnabler.start( context, new BluetoothEnabler.DefaultBluetoothEnablerFilter()
                                                                              {
                                                                                  @Override
                                                                                  public BluetoothEnabler.BluetoothEnablerFilter.Please onEvent( BluetoothEnabler.BluetoothEnablerFilter.BluetoothEnablerEvent event )
                                                                                  {
                                                                                      if( event.isDone() )
                                                                                      {
                                                                                          manager.startScan( reScanFilter,
                                                                                                             reDiscoveryListener );
                                                                                      }
                                                                                      return super.onEvent( event );
                                                                                  }
                                                                              } );
                                                                              return Please.doNotRetry();
                                                                          }
                                                                          // Without battery optimization, the deadline set
                                                                          // above ends retries once it has passed, and endTime
                                                                          // is reset to 0 for the next window.
                                                                          if( !sharedPreferencesManager.loadIsBatteryOptimization() )
                                                                          {
                                                                              if( endTime != 0 )
                                                                              {
                                                                                  if( System.currentTimeMillis() >= endTime )
                                                                                  {
                                                                                      Log.d( LOG_TAG, "STOP RECONNECT END TIME" );
                                                                                      endTime = 0;
                                                                                      return Please.doNotRetry();
                                                                                  }
                                                                              }
                                                                          }
                                                                          // Anything else retries, including every failure
                                                                          // while no deadline is running.
                                                                          return Please.retry();
                                                                      }
                                                                  } );
        }

    }

    /**
     * Starts a search in which discovery and connecting are handled by listeners set on the
     * manager itself, not passed to the scan call.
     */
    public void scanAndConnect()
    {
        Log.d( LOG_TAG, "scanAndConnect: " );
        // Both manager listeners are set before scanning starts, so the first scan state change
        // and the first discovery already reach them.
        manager.setListener_State( scanAndConnectManagerListener );
        manager.setListener_Discovery( scanAndConnectListener );
        // Five-second periodic scan rounds with a one-second interval, filtered by
        // scanAndConnectFilter; results go to the discovery listener set just above.
        manager.startPeriodicScan( Interval.FIVE_SECS, Interval.ONE_SEC, scanAndConnectFilter );
    }
}
