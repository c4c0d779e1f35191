/*
 * Handles confirmation of a delete in the chat list. It logs an analytics event and removes the
 * conversation at the given position through ChatsFragment.deleteConversation. When a non-blank
 * group id was supplied, it also deletes that group's rows from the local groups table.
 */
package net.torrevex.partner.assam.account;

import android.content.DialogInterface;
import android.os.Bundle;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.database.GroupStore;

final class DeleteGroupClickListener implements DialogInterface.OnClickListener {
  final String groupId;
  final int position;
  final ChatsFragment fragment;

  DeleteGroupClickListener(ChatsFragment fragment, int position, String groupId)
  {
    this.fragment =  fragment;
    this.position = position;
    this.groupId = groupId;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    Bundle bundle = new Bundle();
    bundle.putString("item_id", "delete_conversation_id");
    bundle.putString("item_name", "Delete in COnversation Chat");
    bundle.putString("content_type", "contextMenu");
    CashewnutActivity.analytics.logEvent("select_content", bundle);

    ChatsFragment.deleteConversation(this.fragment, this.position);
    // With a null or blank groupId, only the list entry is removed and the groups table is left
    // alone.
    if ((this.groupId != null) && (!this.groupId.trim().equals(""))) {
      GroupStore groupStore = GroupStore.getInstance();
      String str = this.groupId;
      groupStore.writableDb.delete("groups", "server_group_id = ?", new String[] { str });
    }
  }
}
