/*
 * Feeds the navigation drawer's RecyclerView with three kinds of rows that share one index space:
 * one row per stored lock first, then an optional add-lock row, then the menu entries. The num
 * offset is fixed in the constructor and decides whether the add-lock row exists; getItemCount,
 * getItemViewType and every menu lookup use the same position - lockList.size() + num arithmetic,
 * so they must change together. Tapping a lock other than the connected device saves the current
 * lock's settings from SharedPreferencesManager through an UpdateAndGetNewLock task, and
 * onTaskCompleted then reconnects, restarts BleService and rebuilds the screen. Menu taps either
 * close the drawer for the screen already shown or start the matching activity and finish the
 * current one, while the add-lock row saves the current lock and hands off to the setup flow.
 */
package de.talrolor.haveltec.ilockit.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.idevicesinc.sweetblue.BleDevice;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.activities.AboutActivity;
import de.talrolor.haveltec.ilockit.activities.BaseNavigationDrawerActivity;
import de.talrolor.haveltec.ilockit.activities.HelpActivity;
import de.talrolor.haveltec.ilockit.activities.HistoryActivity;
import de.talrolor.haveltec.ilockit.activities.HomeActivity;
import de.talrolor.haveltec.ilockit.activities.IntroSetUpActivity;
import de.talrolor.haveltec.ilockit.activities.LicenseActivity;
import de.talrolor.haveltec.ilockit.activities.MailSupportActivity;
import de.talrolor.haveltec.ilockit.activities.SettingsActivity;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.ble.MyBleManager;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.ChangeLockNameDialogFragment;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.interfaces.OnDatabaseTask;
import de.talrolor.haveltec.ilockit.model.Lock;
import de.talrolor.haveltec.ilockit.model.NavigationMenu;
import de.talrolor.haveltec.ilockit.services.BleService;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.GetAllLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.UpdateAndGetNewLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.UpdateLock;
import de.talrolor.haveltec.ilockit.util.Utils;
import de.talrolor.haveltec.ilockit.util.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnDatabaseTask because switchLocks passes this adapter to UpdateAndGetNewLock, and
 * the lock switch is finished in onTaskCompleted once that task is done.
 */
public class NavigationMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnDatabaseTask{

    private static final String LOG_TAG = NavigationMenuAdapter.class.getCanonicalName();
    /**
     * View type ids that onCreateViewHolder, onBindViewHolder and getItemViewType dispatch on;
     * refreshMenu also tags each NavigationMenu entry with VIEW_TYPE_MENU_LIST.
     */
    private static final int VIEW_TYPE_MENU_LIST = 1;
    private static final int VIEW_TYPE_LOCK = 0;
    private static final int VIEW_TYPE_ADD_LOCK = 2;
    /**
     * The caller's list, held by reference, so refreshMenu's clear and addAll change the same list
     * the caller passed in.
     */
    private ArrayList<NavigationMenu> menuList;
    private Context context;
    private Activity activity;
    /**
     * Lock rows are bound straight from this list by adapter position; updateLockList swaps in a
     * freshly loaded list without touching num.
     */
    private List<Lock> lockList;
    private MyBleManager myBleManager;
    private int activatedDevicePosition;
    /**
     * Async database tasks are kept in fields only to hold the latest instance; each one is
     * created anew before every execute.
     */
    private GetAllLocks getAllLocks;
    private UpdateAndGetNewLock updateAndGetNewLock;
    private UpdateLock updateLock;
    private SharedPreferencesManager sharedPreferencesManager;
    // 0 when the "add lock" row is not shown (no locks or limit reached), -1 otherwise
    private int num = -1;

    /**
     * num is worked out once here from the initial lock count and is never changed afterwards, so
     * a later change to the lock count does not add or remove the add-lock row until a new adapter
     * is built.
     */
    public NavigationMenuAdapter(Context context, Activity activity, final ArrayList<NavigationMenu> menuList, List<Lock> lockList) {
        this.context = context;
        this.activity = activity;
        this.menuList = menuList;
        this.lockList = lockList;
        this.sharedPreferencesManager = SharedPreferencesManager.getInstance();
        myBleManager = MyBleManager.getInstance();
        // With 0 locks or 5 or more locks the add-lock row is left out; for example 3 locks keep
        // num at -1, and the extra row sits at position 3.
        if (lockList.size() >= 5 || lockList.size() == 0){
            num = 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_MENU_LIST) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.navigation_drawer_list_item_header_and_sub, parent, false);
            return new ViewHolderMenu(view);
        } else if (viewType == VIEW_TYPE_LOCK) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.navigation_drawer_list_item_locks, parent, false);
            return new ViewHolderLocks(view);
        } else if (viewType == VIEW_TYPE_ADD_LOCK) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.navigation_drawer_list_item_add_lock, parent, false);
            return new ViewHolderAddLock(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == VIEW_TYPE_MENU_LIST) {
            // The Settings row's divider depends on the Plus flag stored in preferences: hidden
            // for Plus, shown otherwise, while History and Email support always get a visible
            // divider.
            if (sharedPreferencesManager.loadIsILockItPlus()) {
                // For example: with 2 locks and num -1, position 3 maps to 3 - 2 + (-1) = 0, the
                // first menu entry; with 5 locks and num 0, position 5 maps to 5 - 5 + 0 = 0.
                if (menuList.get(position - lockList.size() + num).getSubText().equals(activity.getString(R.string.settings))) {
                    ((ViewHolderMenu) holder).imageViewDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                if (menuList.get(position - lockList.size() + num).getSubText().equals(activity.getString(R.string.settings))) {
                    ((ViewHolderMenu) holder).imageViewDivider.setVisibility(View.VISIBLE);
                }
            }
            if (menuList.get(position - lockList.size() + num).getSubText().equals(activity.getString(R.string.history))) {
                ((ViewHolderMenu) holder).imageViewDivider.setVisibility(View.VISIBLE);
            }else if (menuList.get(position - lockList.size() + num).getSubText().equals(activity.getString(R.string.email_support))) {
                ((ViewHolderMenu) holder).imageViewDivider.setVisibility(View.VISIBLE);
            }
            // This cast is safe here because the view type already proved the holder is a
            // ViewHolderMenu.
            ViewHolderMenu viewHolderMenu = (ViewHolderMenu) holder;

            // Uses the holder's current adapter position, which gives the same menu index as
            // position while the binding is current.
            setSelectedActivity(viewHolderMenu, holder.getAdapterPosition());

            viewHolderMenu.imageViewIcon.setImageDrawable(menuList.get(position - lockList.size() + num).getIcon());
            viewHolderMenu.textViewSub.setText(menuList.get(position - lockList.size() + num).getSubText());

            // goToSelectedActivity reads the bound text and the selected state back from the
            // holder, so setSelectedActivity must run before the user can tap.
            viewHolderMenu.viewTextSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSelectedActivity((ViewHolderMenu)holder);
                }
            });
        } else if (holder.getItemViewType() == VIEW_TYPE_LOCK) {
            ViewHolderLocks viewHolderLocks = (ViewHolderLocks) holder;
            // Lock rows fill positions 0 to lockList.size() - 1, so the adapter position is also
            // the index into lockList.
            viewHolderLocks.textViewLockName.setText(lockList.get(position).getName());

            Log.d(LOG_TAG, "onBindViewHolder: " + position);

            // Only the first lock row keeps its section header visible; all later lock rows hide
            // it.
            if (position > 0) {
                viewHolderLocks.textViewHeader.setVisibility(View.GONE);
            }

            // A lock counts as the active one when its stored id equals the MAC address of the
            // device StartApplication holds; that row gets the accent background, white text and
            // the highlighted pen icon.
            if (StartApplication.getDevice() != null && StartApplication.getDevice().getMacAddress().equals(lockList.get(position).getId())) {
                activatedDevicePosition = position;
                viewHolderLocks.container.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                viewHolderLocks.textViewLockName.setTextColor(context.getResources().getColor(R.color.white));
                viewHolderLocks.imageViewChangeLockName.setImageDrawable(context.getResources().getDrawable(R.drawable.menue_slider_pen_auswahl));
            } else {
                // Every other lock row is painted in the normal colours, which also resets a
                // recycled view that was highlighted before.
                viewHolderLocks.container.setBackgroundColor(context.getResources().getColor(R.color.white));
                viewHolderLocks.textViewLockName.setTextColor(context.getResources().getColor(R.color.colorAccent));
                viewHolderLocks.imageViewChangeLockName.setImageDrawable(context.getResources().getDrawable(R.drawable.menue_slider_pen));
            }

            // The listener looks up the lock through getAdapterPosition at click time, not the
            // bound position, so it still finds the right lock if rows shifted after binding.
            viewHolderLocks.viewLockName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the lock that is already connected only logs and does nothing else.
                    if (StartApplication.getDevice() != null && StartApplication.getDevice().getMacAddress().equals(lockList.get(holder.getAdapterPosition()).getId())) {
                        Log.i(LOG_TAG, "onClickViewLock:  ACTIVATED DEVICE");
                    }else {
                        // Any other lock starts the switch; its id is what UpdateAndGetNewLock
                        // receives as the lock to switch to.
                        switchLocks(lockList.get(holder.getAdapterPosition()).getId(), holder.getAdapterPosition());
                    }
                }
            });

            viewHolderLocks.imageViewChangeLockName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rename dialog gets the lock id, its current name and the row position,
                    // and the host activity's FragmentManager shows it under the tag
                    // TAG_CHANGE_LOCK_NAME.
                    ShowDialogHelper.showDialog(ChangeLockNameDialogFragment.newInstance(lockList.get(holder.getAdapterPosition()).getId(),
                            lockList.get(holder.getAdapterPosition()).getName(), holder.getAdapterPosition()), (FragmentActivity) context, "TAG_CHANGE_LOCK_NAME");
                }
            });
        } else if (holder.getItemViewType() == VIEW_TYPE_ADD_LOCK && num == 0) {
            ViewHolderAddLock viewHolderAddLock = (ViewHolderAddLock) holder;
            viewHolderAddLock.imageViewAddLock.setVisibility(View.GONE);
            viewHolderAddLock.textViewAddLock.setVisibility(View.GONE);
            viewHolderAddLock.viewAddLock.setVisibility(View.GONE);
            viewHolderAddLock.separator.setVisibility(View.GONE);
        } else if (holder.getItemViewType() == VIEW_TYPE_ADD_LOCK) {
            ViewHolderAddLock viewHolderAddLock = (ViewHolderAddLock) holder;

            viewHolderAddLock.viewAddLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The save needs Bluetooth on and a selected device; otherwise it shows a
                    // toast, or a dialog that asks the user to turn Bluetooth on.
                    if (myBleManager.isBleOn()) {
                        if (StartApplication.getDevice() != null) {
                            Lock currently = null;

                            // Builds a Lock from the preferences that hold the connected lock's
                            // state, keyed by the live device's MAC; the Plus branch differs only
                            // in using the Plus firmware version and Plus downloaded flag.
                            if (sharedPreferencesManager.loadIsILockItPlus()) {
                                currently = new Lock(StartApplication.getDevice().getMacAddress(),
                                        sharedPreferencesManager.loadLockName(), sharedPreferencesManager.loadPersCode(),
                                        sharedPreferencesManager.loadShareCode(), sharedPreferencesManager.loadReconnectInterval(),
                                        sharedPreferencesManager.loadBatteryLevel(), sharedPreferencesManager.loadLastLockState(),
                                        sharedPreferencesManager.loadGPSLat(), sharedPreferencesManager.loadGPSLong(),
                                        sharedPreferencesManager.loadFirmwareVersionPlus(), sharedPreferencesManager.loadHardwareVersion(),
                                        sharedPreferencesManager.loadIsFirebaseAnalyticsSend(), sharedPreferencesManager.loadIsFirmwarePlusDownloaded());
                                currently.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
                                currently.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
                                currently.setSettingsSound(sharedPreferencesManager.loadSounds());
                                currently.setDoNotDisturbModeActivated(sharedPreferencesManager.loadDoNotDisturbMode());
                                currently.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
                                currently.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
                                currently.setILockITPlus(true);
                            } else {
                                // Non-Plus snapshot: the same fields, but with the regular
                                // firmware version and downloaded flag and setILockITPlus(false).
                                currently = new Lock(StartApplication.getDevice().getMacAddress(),
                                        sharedPreferencesManager.loadLockName(), sharedPreferencesManager.loadPersCode(),
                                        sharedPreferencesManager.loadShareCode(), sharedPreferencesManager.loadReconnectInterval(),
                                        sharedPreferencesManager.loadBatteryLevel(), sharedPreferencesManager.loadLastLockState(),
                                        sharedPreferencesManager.loadGPSLat(), sharedPreferencesManager.loadGPSLong(),
                                        sharedPreferencesManager.loadFirmwareVersion(), sharedPreferencesManager.loadHardwareVersion(),
                                        sharedPreferencesManager.loadIsFirebaseAnalyticsSend(), sharedPreferencesManager.loadIsFirmwareDownloaded());
                                currently.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
                                currently.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
                                currently.setSettingsSound(sharedPreferencesManager.loadSounds());
                                currently.setDoNotDisturbModeActivated(sharedPreferencesManager.loadDoNotDisturbMode());
                                currently.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
                                currently.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
                                currently.setILockITPlus(false);
                            }

                            // Turns off the connection-lost-while-open notification before the
                            // lock is handed over, so that leaving this lock for setup does not
                            // raise it.
                            myBleManager.setShowConnectionLostWhileLockIsOpenNotification(false);
                            Log.i(LOG_TAG , "addLock: ###### UPDATE LOCK ####### " + currently.getName());

                            // onPostExecute runs on the main thread after the lock row is saved,
                            // so the preferences are cleared and the activity is swapped only once
                            // the save has finished.
                            updateLock = new UpdateLock(){
                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Removes the personal code, the version values and the
                                    // analytics-sent flag, so the setup of the new lock does not
                                    // start from the old lock's values.
                                    sharedPreferencesManager.removePersonalCode();
                                    sharedPreferencesManager.removeVersions();
                                    sharedPreferencesManager.removeIsFirebaseAnalyticsSend();
                                    // Starts IntroSetUpActivity and finishes the current screen,
                                    // so Back does not return to the drawer.
                                    activity.startActivity(new Intent(context, IntroSetUpActivity.class));
                                    activity.finish();
                                }
                            };
                            updateLock.execute(currently);
                        } else {
                            ToastHelper.makeToast(activity, "Select a Device befor you add a new one", Toast.LENGTH_SHORT, R.layout.custom_toast_info, R.id.custom_toast_container);
                        }
                    } else {
                        // The AlertDialogFragment carries the action key TURN_BLUETOOTH_ON and the
                        // tag TAG_TURN_BLUETOOTH_ON; handling the button press is left to the host
                        // activity.
                        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(activity.getString(R.string.dialog_ble_title), activity.getString(R.string.dialog_ble_text),
                                activity.getString(R.string.dialog_ble_turn_ble_on), activity.getString(R.string.cancel), null, "TURN_BLUETOOTH_ON", null), (FragmentActivity) activity, "TAG_TURN_BLUETOOTH_ON");
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Subtracting num adds the add-lock row when num is -1: 8 menu entries and 2 locks give 8
        // + 2 + 1 = 11 rows, while 5 locks give 8 + 5 - 0 = 13.
        return menuList.size() + lockList.size() - num;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in row order: positions below lockList.size() are locks, the next position is
        // add-lock only when num is -1, and the rest are menu rows while their index stays inside
        // menuList; anything past that yields -1.
        if (position < lockList.size())
            return VIEW_TYPE_LOCK;
        else if (position == lockList.size() && num == -1)
            return VIEW_TYPE_ADD_LOCK;
        else if (position - lockList.size() + num < menuList.size())
            return VIEW_TYPE_MENU_LIST;
        else
            return -1;
    }

    /**
     * Holds the views of one menu entry: the sub text and its clickable area, the icon and the
     * divider below the entry.
     */
    class ViewHolderMenu extends RecyclerView.ViewHolder {
        private TextView textViewHeader, textViewSub;
        private View viewTextSub;
        private ImageView imageViewIcon, imageViewDivider;
        private ConstraintLayout constraintLayout;

        ViewHolderMenu(View itemView) {
            super(itemView);
            textViewHeader = itemView.findViewById(R.id.navigation_drawer_list_item_headtext_tv);
            textViewSub = itemView.findViewById(R.id.navigation_drawer_list_item_subtext_tv);
            viewTextSub = itemView.findViewById(R.id.navigation_drawer_list_item_subtext_view);
            imageViewIcon = itemView.findViewById(R.id.navigation_drawer_list_item_icon_iv);
            imageViewDivider = itemView.findViewById(R.id.navigation_drawer_list_item_header_and_sub_divider_iv);
            constraintLayout = itemView.findViewById(R.id.container);
        }
    }

    /**
     * Holds the views of one lock row: the clickable name area, the background container that is
     * recoloured for the active lock, the pen icon and the section header.
     */
    class ViewHolderLocks extends RecyclerView.ViewHolder {
        private TextView textViewLockName, textViewHeader;
        private View viewLockName, container;
        private ImageView imageViewChangeLockName;

        ViewHolderLocks(View itemView) {
            super(itemView);
            textViewLockName = itemView.findViewById(R.id.navigation_drawer_list_item_locks_name_tv);
            viewLockName = itemView.findViewById(R.id.navigation_drawer_list_item_locks_name_view);
            imageViewChangeLockName = itemView.findViewById(R.id.navigation_drawer_list_item_locks_change_name_iv);
            container = itemView.findViewById(R.id.navigation_drawer_list_item_locks_name_bg_view);
            textViewHeader = itemView.findViewById(R.id.navigation_drawer_list_item_locks_header_tv);
        }
    }

    /**
     * Holds the add-lock row's views. The add-lock row exists only while num is -1, so the hiding
     * branch for num 0 in onBindViewHolder is never reached.
     */
    class ViewHolderAddLock extends RecyclerView.ViewHolder {
        private TextView textViewAddLock;
        private View viewAddLock;
        private ImageView imageViewAddLock, separator;

        ViewHolderAddLock(View itemView) {
            super(itemView);
            textViewAddLock = itemView.findViewById(R.id.navigation_drawer_list_item_add_lock_tv);
            imageViewAddLock = itemView.findViewById(R.id.navigation_drawer_list_item_add_lock_iv);
            viewAddLock = itemView.findViewById(R.id.navigation_drawer_list_item_add_lock_view);
            separator = itemView.findViewById(R.id.seperator);
        }
    }

    /**
     * Saves the current lock's preferences into the database and asks UpdateAndGetNewLock to load
     * the lock with lockID; onTaskCompleted runs once that task is done.
     */
    private void switchLocks(String lockID, int position){
        Log.i(LOG_TAG, "switchLocks: ####### STARTING... ######");

        // Without Bluetooth nothing is saved; the same turn-Bluetooth-on dialog as on the add-lock
        // row is shown instead.
        if (myBleManager.isBleOn()) {
            if (StartApplication.getDevice() != null) {
                Lock currently = null;

                // The connection-lost notification is turned off before the disconnect, so that
                // leaving the old lock on purpose does not raise it.
                myBleManager.setShowConnectionLostWhileLockIsOpenNotification(false);
                StartApplication.getDevice().disconnect();

                if (sharedPreferencesManager.loadIsILockItPlus()) {
                    // Unlike the add-lock path, the snapshot is keyed by the MAC stored in
                    // preferences, so it still works in the branch below where no live device
                    // exists.
                    currently = new Lock(sharedPreferencesManager.loadMac(),
                            sharedPreferencesManager.loadLockName(), sharedPreferencesManager.loadPersCode(),
                            sharedPreferencesManager.loadShareCode(), sharedPreferencesManager.loadReconnectInterval(),
                            sharedPreferencesManager.loadBatteryLevel(), sharedPreferencesManager.loadLastLockState(),
                            sharedPreferencesManager.loadGPSLat(), sharedPreferencesManager.loadGPSLong(),
                            sharedPreferencesManager.loadFirmwareVersionPlus(), sharedPreferencesManager.loadHardwareVersion(),
                            sharedPreferencesManager.loadIsFirebaseAnalyticsSend(), sharedPreferencesManager.loadIsFirmwarePlusDownloaded());
                    currently.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
                    currently.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
                    currently.setSettingsSound(sharedPreferencesManager.loadSounds());
                    currently.setDoNotDisturbModeActivated(sharedPreferencesManager.loadDoNotDisturbMode());
                    currently.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
                    currently.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
                    currently.setILockITPlus(true);
                } else {
                    currently = new Lock(sharedPreferencesManager.loadMac(),
                            sharedPreferencesManager.loadLockName(), sharedPreferencesManager.loadPersCode(),
                            sharedPreferencesManager.loadShareCode(), sharedPreferencesManager.loadReconnectInterval(),
                            sharedPreferencesManager.loadBatteryLevel(), sharedPreferencesManager.loadLastLockState(),
                            sharedPreferencesManager.loadGPSLat(), sharedPreferencesManager.loadGPSLong(),
                            sharedPreferencesManager.loadFirmwareVersion(), sharedPreferencesManager.loadHardwareVersion(),
                            sharedPreferencesManager.loadIsFirebaseAnalyticsSend(), sharedPreferencesManager.loadIsFirmwareDownloaded());
                    currently.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
                    currently.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
                    currently.setSettingsSound(sharedPreferencesManager.loadSounds());
                    currently.setDoNotDisturbModeActivated(sharedPreferencesManager.loadDoNotDisturbMode());
                    currently.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
                    currently.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
                    currently.setILockITPlus(false);
                }

                // Passing this as the callback makes onTaskCompleted run, with the new lock's Plus
                // flag, once the task is done.
                updateAndGetNewLock = new UpdateAndGetNewLock(lockID, this);
                updateAndGetNewLock.execute(currently);
            }else {
                // No device is selected, so there is nothing to disconnect; the stored lock is
                // still saved before the switch.
                Lock currently = null;

                if (sharedPreferencesManager.loadIsILockItPlus()) {
                    currently = new Lock(sharedPreferencesManager.loadMac(),
                            sharedPreferencesManager.loadLockName(), sharedPreferencesManager.loadPersCode(),
                            sharedPreferencesManager.loadShareCode(), sharedPreferencesManager.loadReconnectInterval(),
                            sharedPreferencesManager.loadBatteryLevel(), sharedPreferencesManager.loadLastLockState(),
                            sharedPreferencesManager.loadGPSLat(), sharedPreferencesManager.loadGPSLong(),
                            sharedPreferencesManager.loadFirmwareVersionPlus(), sharedPreferencesManager.loadHardwareVersion(),
                            sharedPreferencesManager.loadIsFirebaseAnalyticsSend(), sharedPreferencesManager.loadIsFirmwarePlusDownloaded());
                    currently.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
                    currently.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
                    currently.setSettingsSound(sharedPreferencesManager.loadSounds());
                    currently.setDoNotDisturbModeActivated(sharedPreferencesManager.loadDoNotDisturbMode());
                    currently.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
                    currently.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
                    currently.setILockITPlus(true);
                } else {
                    currently = new Lock(sharedPreferencesManager.loadMac(),
                            sharedPreferencesManager.loadLockName(), sharedPreferencesManager.loadPersCode(),
                            sharedPreferencesManager.loadShareCode(), sharedPreferencesManager.loadReconnectInterval(),
                            sharedPreferencesManager.loadBatteryLevel(), sharedPreferencesManager.loadLastLockState(),
                            sharedPreferencesManager.loadGPSLat(), sharedPreferencesManager.loadGPSLong(),
                            sharedPreferencesManager.loadFirmwareVersion(), sharedPreferencesManager.loadHardwareVersion(),
                            sharedPreferencesManager.loadIsFirebaseAnalyticsSend(), sharedPreferencesManager.loadIsFirmwareDownloaded());
                    currently.setSettingsAlarm(sharedPreferencesManager.loadAlarm());
                    currently.setSettingsAutomode(sharedPreferencesManager.loadAutomode());
                    currently.setSettingsSound(sharedPreferencesManager.loadSounds());
                    currently.setDoNotDisturbModeActivated(sharedPreferencesManager.loadDoNotDisturbMode());
                    currently.setSmartBatteryOptimizationOn(sharedPreferencesManager.loadIsBatteryOptimization());
                    currently.setAutomaticReconnectOn(sharedPreferencesManager.loadAutomaticReconnect());
                    currently.setILockITPlus(false);
                }

                updateAndGetNewLock = new UpdateAndGetNewLock(lockID, this);
                updateAndGetNewLock.execute(currently);

            }
        } else {
            // Same dialog and tag as on the add-lock row, so the host activity handles both in one
            // place.
            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(activity.getString(R.string.dialog_ble_title), activity.getString(R.string.dialog_ble_text),
                    activity.getString(R.string.dialog_ble_turn_ble_on), activity.getString(R.string.cancel), null, "TURN_BLUETOOTH_ON", null), (FragmentActivity) activity, "TAG_TURN_BLUETOOTH_ON");
        }
    }

    /**
     * Reloads every lock from the database off the main thread, then in onPostExecute replaces
     * lockList and redraws only the row at pos.
     */
    public void updateLockList(final int pos){
        getAllLocks = new GetAllLocks(){
            @Override
            protected void onPostExecute(List<Lock> locks) {
                super.onPostExecute(locks);
                // The list is replaced on the main thread in onPostExecute, so binding never sees
                // a half-written list.
                lockList = locks;
                notifyItemChanged(pos);
            }
        };
        getAllLocks.execute();
    }

    /**
     * Highlights the menu row whose text matches the screen hosting the drawer, using the accent
     * colour, underline and selected state; goToSelectedActivity later reads that selected state
     * to decide whether to just close the drawer.
     */
    private void setSelectedActivity(ViewHolderMenu viewHolderMenu, int position){
        // realPos is only logged; the checks below work the same index out again inline.
        int realPos = position - lockList.size() + num;
        Log.i(LOG_TAG, "setSelectedActivity: Position:" + position + " real Position: " + realPos + " getText: " + menuList.get(realPos).getSubText() );

        // A recycled row may still carry another entry's highlight, so it is cleared first.
        viewHolderMenu.textViewSub.setTextColor(viewHolderMenu.textViewHeader.getTextColors());
        viewHolderMenu.textViewSub.setPaintFlags(viewHolderMenu.textViewSub.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        viewHolderMenu.viewTextSub.setSelected(false);

        // Both the host context's class and the row's text must match; on a screen with no
        // matching row nothing gets highlighted.
        if (context instanceof HomeActivity && menuList.get(position - lockList.size() + num).getSubText().equals(context.getString(R.string.home))) {
            viewHolderMenu.textViewSub.setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolderMenu.textViewSub.setPaintFlags(viewHolderMenu.textViewSub.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolderMenu.viewTextSub.setSelected(true);
        }else if (context instanceof SettingsActivity && menuList.get(position - lockList.size() + num).getSubText().equals(context.getString(R.string.settings))) {
            viewHolderMenu.textViewSub.setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolderMenu.textViewSub.setPaintFlags(viewHolderMenu.textViewSub.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolderMenu.viewTextSub.setSelected(true);
        } else if (context instanceof HelpActivity && menuList.get(position - lockList.size() + num).getSubText().equals(context.getString(R.string.help))) {
            viewHolderMenu.textViewSub.setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolderMenu.textViewSub.setPaintFlags(viewHolderMenu.textViewSub.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolderMenu.viewTextSub.setSelected(true);
        } else if (context instanceof MailSupportActivity && menuList.get(position - lockList.size() + num).getSubText().equals(context.getString(R.string.email_support))) {
            viewHolderMenu.textViewSub.setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolderMenu.textViewSub.setPaintFlags(viewHolderMenu.textViewSub.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolderMenu.viewTextSub.setSelected(true);
        } else if (context instanceof AboutActivity && menuList.get(position - lockList.size() + num).getSubText().equals(context.getString(R.string.info))) {
            viewHolderMenu.textViewSub.setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolderMenu.textViewSub.setPaintFlags(viewHolderMenu.textViewSub.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolderMenu.viewTextSub.setSelected(true);
        }else if (context instanceof LicenseActivity && menuList.get(position - lockList.size() + num).getSubText().equals(context.getString(R.string.lizenz_credits))) {
            viewHolderMenu.textViewSub.setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolderMenu.textViewSub.setPaintFlags(viewHolderMenu.textViewSub.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolderMenu.viewTextSub.setSelected(true);
        } else if (context instanceof HistoryActivity && menuList.get(position - lockList.size() + num).getSubText().equals(context.getString(R.string.history))) {
            viewHolderMenu.textViewSub.setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolderMenu.textViewSub.setPaintFlags(viewHolderMenu.textViewSub.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolderMenu.viewTextSub.setSelected(true);
        }
    }

    /**
     * Picks the target by comparing the row's shown text with string resources, so a menu text
     * that matches no resource does nothing.
     */
    private void goToSelectedActivity(ViewHolderMenu viewHolderMenu) {
            // A selected row is the screen already shown, so the drawer only closes rather than
            // starting the same activity again.
            if (viewHolderMenu.viewTextSub.isSelected()) {
                ((BaseNavigationDrawerActivity) activity).drawerLayout.closeDrawers();
            } else {
                if (viewHolderMenu.textViewSub.getText().equals(this.context.getString(R.string.home))) {
                    // Each navigation starts the target screen and finishes the current one, which
                    // keeps only one drawer screen on the back stack.
                    context.startActivity(new Intent(context, HomeActivity.class));
                    activity.finish();
                } else if (viewHolderMenu.textViewSub.getText().equals(this.context.getString(R.string.settings))) {
                    activity.startActivity(new Intent(context, SettingsActivity.class));
                    activity.finish();
                } else if (viewHolderMenu.textViewSub.getText().equals(this.context.getString(R.string.help))) {
                    activity.startActivity(new Intent(context, HelpActivity.class));
                    activity.finish();
                } else if (viewHolderMenu.textViewSub.getText().equals(this.context.getString(R.string.email_support))) {
                    activity.startActivity(new Intent(context, MailSupportActivity.class));
                    activity.finish();
                } else if (viewHolderMenu.textViewSub.getText().equals(this.context.getString(R.string.check_for_updates))) {
                    // The firmware update dialog needs a selected device; without one a warning
                    // toast is shown and no dialog opens.
                    if (StartApplication.getDevice() != null) {
                        ShowDialogHelper.showDialog(FirmwareUpdateDialogFragment.newInstance(false, false, 0, (byte) 0), (FragmentActivity) context, "TAG_CHECK_FOR_UPDATEES");
                    } else {
                        ToastHelper.makeToast(activity, context.getString(R.string.no_i_lock_it_existing), Toast.LENGTH_LONG, R.layout.custom_toast_warning, R.id.custom_toast_container);
                    }
                } else if (viewHolderMenu.textViewSub.getText().equals(this.context.getString(R.string.info))) {
                    activity.startActivity(new Intent(context, AboutActivity.class));
                    activity.finish();
                } else if (viewHolderMenu.textViewSub.getText().equals(this.context.getString(R.string.exit))) {
                    // Before exit the home-screen widget is marked inactive, trying the big widget
                    // first and the small one only if the big one is not visible.
                    if (StartApplication.getDevice() != null) {
                        if (WidgetHelper.isBigWidgetVisible(context)) {
                            myBleManager.setLockControlWidgetBigInactive();
                        } else if (WidgetHelper.isSmallWidgetVisible(context)) {
                            myBleManager.setLockControlWidgetSmallInactive();
                        }
                    }
                    // Utils.exit runs on every exit tap, whether a device is selected or not.
                    Utils.exit(activity, myBleManager);
                } else if (viewHolderMenu.textViewSub.getText().equals(this.context.getString(R.string.history))) {
                    activity.startActivity(new Intent(context, HistoryActivity.class));
                    activity.finish();
                }
            }
    }

    // Disconnects every known device except the currently selected one
    private void checkIfOneDeviceConnected(){
        // Needs StartApplication.getDevice() to be non-null, since its MAC is read for every
        // device the BLE manager lists.
        for (BleDevice device : myBleManager.manager.getDevices_List()) {
            Log.i(LOG_TAG, "checkIfOneDeviceConnected: " + device.getMacAddress() + " currently device mac: " + StartApplication.getDevice().getMacAddress());
            if (!device.getMacAddress().equals(StartApplication.getDevice().getMacAddress())) {
                device.disconnect();
            }
        }
    }

    @Override
    public void onTaskStarted() {
    }

    /**
     * Completes a lock switch: reconnects, saves the new lock's Plus flag, disconnects any other
     * device, starts BleService and then rebuilds or leaves the screen.
     */
    @Override
    public void onTaskCompleted(boolean isILockItPlus) {
        myBleManager.reConnect(false);
        // The Plus flag must be saved before recreate, because onBindViewHolder reads it when it
        // draws the menu dividers again.
        sharedPreferencesManager.saveIsILockItPlus(isILockItPlus);
        checkIfOneDeviceConnected();
        activity.startService(new Intent(activity, BleService.class));
        // A non-Plus lock leaves HistoryActivity for HomeActivity; every other case recreates the
        // current activity so that it shows the new lock.
        if (!isILockItPlus && activity instanceof HistoryActivity){
            activity.startActivity(new Intent(activity, HomeActivity.class));
        }else {
            activity.recreate();
        }
    }

    @Override
    public void onTaskCanceled() {
    }

    /**
     * Rebuilds the menu in place: Home, Settings, History only when is301 is true, Help, Email
     * support, Check for updates, Info and Exit, then redraws every row.
     */
    private void refreshMenu(boolean is301) {
        menuList.clear();
        ArrayList<NavigationMenu> navigationMenuList = new ArrayList<>();

        // The two-argument entries (Home, Help, Check for updates) also carry a section header
        // text, which marks where each drawer section starts.
        NavigationMenu home = new NavigationMenu(activity.getString(R.string.menu), activity.getString(R.string.home));
        home.setViewType(VIEW_TYPE_MENU_LIST);
        home.setIcon(activity.getResources().getDrawable(R.drawable.menue_slider_home));

        NavigationMenu settings = new NavigationMenu(activity.getString(R.string.settings));
        settings.setViewType(VIEW_TYPE_MENU_LIST);
        settings.setIcon(activity.getResources().getDrawable(R.drawable.menue_slider_settings));

        // history stays null unless is301 is true, and it is added to the list under the same
        // condition, so no null entry is ever added.
        NavigationMenu history = null;
        if (is301) {
            history = new NavigationMenu(activity.getString(R.string.history));
            history.setViewType(VIEW_TYPE_MENU_LIST);
            history.setIcon(activity.getResources().getDrawable(R.drawable.ic_history));
        }

        NavigationMenu help = new NavigationMenu(activity.getString(R.string.support), activity.getString(R.string.help));
        help.setViewType(VIEW_TYPE_MENU_LIST);
        help.setIcon(activity.getResources().getDrawable(R.drawable.menue_slider_hilfe));

        NavigationMenu mail = new NavigationMenu(activity.getString(R.string.email_support));
        mail.setViewType(VIEW_TYPE_MENU_LIST);
        mail.setIcon(activity.getResources().getDrawable(R.drawable.menue_slider_email_support));

        NavigationMenu check = new NavigationMenu(activity.getString(R.string.others), activity.getString(R.string.check_for_updates));
        check.setViewType(VIEW_TYPE_MENU_LIST);
        check.setIcon(activity.getResources().getDrawable(R.drawable.menue_slider_updates));

        NavigationMenu about = new NavigationMenu(activity.getString(R.string.info));
        about.setViewType(VIEW_TYPE_MENU_LIST);
        about.setIcon(activity.getResources().getDrawable(R.drawable.menue_slider_info));

        NavigationMenu exit = new NavigationMenu(activity.getString(R.string.exit));
        exit.setViewType(VIEW_TYPE_MENU_LIST);
        exit.setIcon(activity.getResources().getDrawable(R.drawable.menue_slider_beenden));

        navigationMenuList.add(home);
        navigationMenuList.add(settings);
        if (is301) {
            navigationMenuList.add(history);
        }
        navigationMenuList.add(help);
        navigationMenuList.add(mail);
        navigationMenuList.add(check);
        navigationMenuList.add(about);
        navigationMenuList.add(exit);

        // The caller's list is cleared and refilled, not replaced, so anything else holding the
        // same list sees the new entries too.
        menuList.addAll(navigationMenuList);
        notifyDataSetChanged();
    }

}
