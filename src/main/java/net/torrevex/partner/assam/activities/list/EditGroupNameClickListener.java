/*
 * Click handler that opens EditGroupNameActivity for the current group and waits for its result
 * under request code 12. It passes the account id, group id and current group name as extras.
 */
package net.torrevex.partner.assam.activities.list;

import android.content.Intent;
import android.view.View;

import net.torrevex.partner.assam.activities.EditGroupNameActivity;

import org.apache.commons.lang3.StringEscapeUtils;

final class EditGroupNameClickListener implements View.OnClickListener {
    final GroupProfileActivity activity;

    EditGroupNameClickListener(GroupProfileActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(this.activity, EditGroupNameActivity.class);
        intent.putExtra("CashewID", this.activity.accountId);
        intent.putExtra("GroupID", this.activity.groupId);
        intent.putExtra("GroupName", StringEscapeUtils.unescapeJava(this.activity.group.title));
        this.activity.startActivityForResult(intent, 12);
    }
}
