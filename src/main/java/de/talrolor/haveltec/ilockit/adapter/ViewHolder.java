/*
 * Holds the text view and three image views of one history row, found once when the row is
 * inflated, so HistoryAdapter can bind them by position without repeated lookups.
 */
package de.talrolor.haveltec.ilockit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;

class ViewHolder
    extends RecyclerView.ViewHolder {

  TextView tvEvent;

  ImageView ivFilter, ivMap, ivDisableMap;

  ViewHolder(View v) {
    super(v);
    tvEvent = v.findViewById(R.id.history_list_item_text);
    ivFilter = v.findViewById(R.id.history_list_item_iv);
    ivMap = v.findViewById(R.id.history_list_item_map_iv);
    ivDisableMap = v.findViewById(R.id.history_list_item_disable_map_iv);
  }
}
