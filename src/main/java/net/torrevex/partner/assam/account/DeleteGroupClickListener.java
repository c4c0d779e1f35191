package net.torrevex.partner.assam.account;

import android.content.DialogInterface;
import android.os.Bundle;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.database.GroupStore;

/**
 * Confirms deleting a conversation and, for a group conversation, also deletes its local group
 * row.
 */
final class DeleteGroupClickListener implements DialogInterface.OnClickListener {
  final String groupId;
  final int position;
  final ChatsFragment fragment;

  DeleteGroupClickListener(ChatsFragment paramChatsFragment, int paramInt, String paramString)
  {
    this.fragment =  paramChatsFragment;
    this.position = paramInt;
    this.groupId = paramString;
  }

  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString("item_id", "delete_conversation_id");
    localBundle.putString("item_name", "Delete in COnversation Chat");
    localBundle.putString("content_type", "contextMenu");
    CashewnutActivity.analytics.logEvent("select_content", localBundle);

    ChatsFragment.deleteConversation(this.fragment, this.position);
    // A null or blank id means a one-to-one chat, so no group row is touched.
    if ((this.groupId != null) && (!this.groupId.trim().equals(""))) {
      GroupStore localGroupStore = GroupStore.getInstance();
      String str = this.groupId;
      localGroupStore.writableDb.delete("groups", "server_group_id = ?", new String[] { str });
    }
  }
}
