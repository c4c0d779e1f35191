package net.torrevex.partner.assam.account;

import android.view.View;
import android.widget.AdapterView;

/**
 * Long press toggles selection of that contact and returns true to consume the event, so no
 * ordinary click follows.
 */
final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
  final ContactsFragment fragment;

  ItemLongClickListener(ContactsFragment paramContactsFragment)
  {
    this.fragment = paramContactsFragment;
  }

  public final boolean onItemLongClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    this.fragment.toggleSelection(paramInt);
    return true;
  }
}
