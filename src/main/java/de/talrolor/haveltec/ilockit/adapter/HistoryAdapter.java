/*
 * Shows lock history entries in a RecyclerView and keeps them ordered in a SortedList. The
 * SortedList callbacks turn every insert, removal, move and change into the matching RecyclerView
 * notification. The caller supplies the Comparator and the first entries. After that, add, remove
 * and replaceAll change only the SortedList, and the display follows through those callbacks
 * rather than through explicit notify calls. Each row is bound by event type: lock state entries,
 * alarms and lock errors each get their own text and icon. A closed entry that has a location also
 * gets a map button that opens MapDialogFragment. clear also starts removal of the stored history
 * for the current device.
 */
package de.talrolor.haveltec.ilockit.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.application.StartApplication;
import de.talrolor.haveltec.ilockit.fragment.dialogfragment.MapDialogFragment;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.model.History;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.RemoveAllHistoryData;

import java.util.Comparator;
import java.util.List;

import org.threeten.bp.format.DateTimeFormatter;

public class HistoryAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String LOG_TAG = HistoryAdapter.class.getCanonicalName();

  /**
   * Used for string and drawable lookups while binding, and cast to FragmentActivity when the map
   * dialog is shown, so the map click needs an activity of that type here.
   */
  private Context context;

  /**
   * Holds the task most recently started by clear; every call to clear creates a new one.
   */
  private RemoveAllHistoryData removeAllHistoryData;

  /**
   * Decides the order of mSortedList; it is final and is set only in the constructor.
   */
  private final Comparator<History> mComparator;
  /**
   * The callback below forwards every structural change of this list to the adapter's notify
   * methods, which keeps the RecyclerView in step without explicit notify calls elsewhere in the
   * class.
   */
  private final SortedList<History> mSortedList =
      new SortedList<>(
          History.class,
          new SortedList.Callback<History>() {
            @Override
            public int compare(History a, History b) {
              // Delegates to the comparator given to the constructor. It is only reached after
              // that assignment, because the first list operation is the addAll that follows it.
              return mComparator.compare(a, b);
            }

            @Override
            public void onChanged(int position, int count) {
              Log.d(LOG_TAG, "onChanged: ");
              notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(History history, History t1) {
              Log.d(LOG_TAG, "areContentsTheSame: ");
              // Always returns false, so whenever SortedList matches an incoming entry to a stored
              // one it reports that position through onChanged and the row is bound again.
              return false;
            }

            @Override
            public boolean areItemsTheSame(History history, History t1) {
              Log.d(LOG_TAG, "areItemsTheSame: ");
              // Two entries count as the same item when their history times are equal, whatever
              // their event or lock state.
              return history.getHistoryTime().equals(t1.getHistoryTime());
            }

            @Override
            public void onInserted(int position, int count) {
              Log.d(LOG_TAG, "onInserted: ");
              notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
              notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
              Log.d(LOG_TAG, "onMoved: ");
              notifyItemMoved(fromPosition, toPosition);
            }


          });

  public HistoryAdapter(Context context, List<History> historyEntries, Comparator<History> comparator) {
    this.context = context;
    this.mComparator = comparator;
    // This must come after mComparator is assigned, since adding entries runs compare.
    mSortedList.addAll(historyEntries);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the row view to the parent itself.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_list_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    Log.d(LOG_TAG, "onBindViewHolder: " + position);

    // Positions follow the sorted order, so position 0 is whichever entry the comparator ranks
    // first. Each branch below sets the text to the event label, a newline, and the history time
    // formatted as day.month.year - hour:minute in 24-hour form.
    if (mSortedList.get(position) != null) {
      switch (mSortedList.get(position).getEvent()) {

        //  History displays opened or closed action
        case LOCKSTATE:

          //  Only if there is info of the lockstate
          if (mSortedList.get(position).getLockstate() != null) {
            // Lock state 0 hides both map icons, so an opened entry never offers a map. The null
            // check above means an entry with no lock state sets nothing on the row.
            if (mSortedList.get(position).getLockstate() == 0) {

              ((ViewHolder) holder).ivMap.setVisibility(View.GONE);
              ((ViewHolder) holder).ivDisableMap.setVisibility(View.GONE);
              ((ViewHolder) holder).tvEvent.setText(
                  context.getString(R.string.history_entry_opened) +
                      "\n" +
                      DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm")
                          .format(mSortedList.get(position).getHistoryTime())
              );

              ((ViewHolder) holder).ivFilter.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_log_geoeffnet));

              /**
               * History displays closed action
               */
            } else if (mSortedList.get(position).getLockstate() == 1) {

              ((ViewHolder) holder).tvEvent.setText(
                  context.getString(R.string.history_entry_closed) +
                      "\n" +
                      DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm")
                          .format(mSortedList.get(position).getHistoryTime())
              );
              ((ViewHolder) holder).ivFilter.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_log_geschlossen));

              //  If the closed action has a location (not 0.0 / 0.0) then allow to show map
              if (mSortedList.get(position).getLongitude() != 0.0 &&
                  mSortedList.get(position).getLatitude() != 0.0) {
                // Reached only when both coordinates are non-zero. For example, longitude 13.4
                // with latitude 0.0 fails the check and the disabled map icon is shown instead.
                Log.d(LOG_TAG, "onBindViewHolder: LOCATION AVAILABLE");
                ((ViewHolder) holder).ivMap.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).ivDisableMap.setVisibility(View.GONE);
                ((ViewHolder) holder).ivMap.setOnClickListener(new View.OnClickListener() {

                  //  Show position of last closed action in a dialog
                  @Override
                  public void onClick(View v) {
                    // Reads the entry again at click time using the position captured at bind
                    // time, and passes longitude before latitude to newInstance.
                    ShowDialogHelper.showDialog(MapDialogFragment.newInstance(mSortedList.get(position).getLongitude(),
                        mSortedList.get(position).getLatitude()),
                        (FragmentActivity) context,
                        "TAG_MAP");
                  }
                });
              } else {
                // For a closed entry exactly one of the two map icons ends up visible.
                Log.d(LOG_TAG, "onBindViewHolder: LOCATION NOT AVAILABLE");
                ((ViewHolder) holder).ivDisableMap.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).ivMap.setVisibility(View.GONE);
              }
            }
          }
          break;

          /**
           * History displays alarm event
           */
        case ALARM:
          ((ViewHolder) holder).ivMap.setVisibility(View.GONE);
          ((ViewHolder) holder).ivDisableMap.setVisibility(View.GONE);
          ((ViewHolder) holder).tvEvent.setText(
              context.getString(R.string.history_entry_alarm) +
                  "\n" +
                  DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm")
                      .format(mSortedList.get(position).getHistoryTime())
          );

          ((ViewHolder) holder).ivFilter.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_log_alarm));
          break;

          /**
           * History displays lock errors
           */
        case LOCK_ERROR:
          // Only error codes 81, 82 and 83 set the row; each has its own message, and all three
          // share one icon.
          switch (mSortedList.get(position).getLockstateError()) {

            //  History displays move locking mechanism error
            case 81:
              ((ViewHolder) holder).ivMap.setVisibility(View.GONE);
              ((ViewHolder) holder).ivDisableMap.setVisibility(View.GONE);
              ((ViewHolder) holder).tvEvent.setText(
                  context.getString(R.string.history_error_move_lock)
                      + "\n"
                      +
                      DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm")
                          .format(
                              mSortedList.get(position).getHistoryTime())
              );
              ((ViewHolder) holder).ivFilter
                  .setImageDrawable(context.getResources().getDrawable(R.drawable.icon_log_schliessfehler));
              break;

              //  History displays blocked locking mechanism while closing error
            case 82:
              ((ViewHolder) holder).ivMap.setVisibility(View.GONE);
              ((ViewHolder) holder).ivDisableMap.setVisibility(View.GONE);
              ((ViewHolder) holder).tvEvent.setText(
                  context.getString(R.string.history_error_lock_blocked_while_closing)
                      + "\n"
                      +
                      DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm")
                          .format(
                              mSortedList.get(position).getHistoryTime())
              );
              ((ViewHolder) holder).ivFilter
                  .setImageDrawable(context.getResources().getDrawable(R.drawable.icon_log_schliessfehler));
              break;

              //  History displays blocked locking mechanism while opening error
            case 83:
              ((ViewHolder) holder).ivMap.setVisibility(View.GONE);
              ((ViewHolder) holder).ivDisableMap.setVisibility(View.GONE);
              ((ViewHolder) holder).tvEvent.setText(
                  context.getString(R.string.history_error_lock_blocking_while_opening)
                      + "\n"
                      +
                      DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm")
                          .format(
                              mSortedList.get(position).getHistoryTime())
              );
              ((ViewHolder) holder).ivFilter
                  .setImageDrawable(context.getResources().getDrawable(R.drawable.icon_log_schliessfehler));
              break;
          }
          break;
      }
    }
  }

  @Override
  public int getItemCount() {
    return mSortedList.size();
  }

  public void add(History model) {
    // Inserts the entry at the position the comparator chooses. If a stored entry there has the
    // same history time, it is replaced and reported as changed.
    mSortedList.add(model);
  }

  public void add(List<History> models) {
    mSortedList.addAll(models);
  }

  public void remove(History model) {
    // The entry is located through compare and then areItemsTheSame, so it must sort like a stored
    // entry and share its history time; if nothing matches, the list is left unchanged.
    mSortedList.remove(model);
  }

  public void remove(List<History> models) {
    // Batching merges the per-item removals into combined range notifications. endBatchedUpdates
    // must run after the loop, or the pending notifications are not dispatched.
    mSortedList.beginBatchedUpdates();
    for (History model : models) {
      mSortedList.remove(model);
    }
    mSortedList.endBatchedUpdates();
  }

  public void clear() {

    //  Delete all history data in database corresponding to one device
    removeAllHistoryData = new RemoveAllHistoryData();
    // Passes the current device's MAC address so that only that device's stored history is
    // targeted; StartApplication.getDevice() has to return a device at this point.
    removeAllHistoryData.execute(StartApplication.getDevice().getMacAddress());
    //  Delete all history data in RecyclerView list correspondingly
    mSortedList.clear();
  }

  public void replaceAll(List<History> models) {
    mSortedList.beginBatchedUpdates();
    // Clearing and re-adding inside one batch lets SortedList dispatch the resulting removals and
    // insertions together when endBatchedUpdates runs.
    mSortedList.clear();
    mSortedList.addAll(models);
    mSortedList.endBatchedUpdates();
  }
}
