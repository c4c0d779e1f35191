/*
 * Copies a check box's checked state into the active flag of the device at a fixed list position.
 * It then tells the adapter to redraw so the row shows the new state.
 */
package net.torrevex.partner.assam.activities;

import android.view.View;
import android.widget.CheckBox;

final class CheckBoxClickListener implements View.OnClickListener {

    final DeviceList list;
    final CheckBox box;
    final int position;

    CheckBoxClickListener(DeviceList l,CheckBox b,int p) {
        list = l;
        box = b;
        position = p;
    }

    @Override
    public final void onClick(View v) {
        boolean b = box.isChecked();
        list.adapter.getDevice(position).active = b;
        list.adapter.notifyDataSetChanged();
    }
}
