/*
 * Long-pressing a contact row toggles that position's selection in the fragment; returning true
 * consumes the long click, so no regular item click follows it.
 */
package net.torrevex.partner.assam.account;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
  final ContactsFragment fragment;

  ItemLongClickListener(ContactsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  {
    this.fragment.toggleSelection(position);
    return true;
  }
}
