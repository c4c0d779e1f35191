/*
 * Long-pressing a row toggles the fragment's selection at that position. Returning true consumes
 * the event, so no ordinary item click follows.
 */
package net.torrevex.partner.assam.activities;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final ContactsFragment owner;

    ItemLongClickListener(ContactsFragment o) {
        owner = o;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent,View v,int position,long id) {
        owner.toggleSelection(position);
        return true;
    }

}
