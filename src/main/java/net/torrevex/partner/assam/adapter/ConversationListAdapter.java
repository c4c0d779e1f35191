package net.torrevex.partner.assam.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ThreadListItem;
import net.torrevex.partner.assam.util.ContactPhotos;

/**
 * The Chats tab's list: one row per thread with its title, the decrypted preview of the newest
 * message (Message.recipient), its time and the unread count. items is the fragment's own list.
 */
public final class ConversationListAdapter extends BaseAdapter {
    Context context;
    public ArrayList<ThreadListItem> items;
    LayoutInflater inflater;

    public ConversationListAdapter(Context context, ArrayList<ThreadListItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Server group ids start with "grp_" or "GRP_", as MessagingCoordinator.buildMessage tests.
     */
    public static boolean isGroupId(String id) {
        return id != null && (id.startsWith("grp_") || id.startsWith("GRP_"));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.conversation_list_item, parent, false);
        ThreadListItem item = items.get(position);
        String photoId = isGroupId(item.thread.groupId) ? item.thread.groupId
                : (item.contacts.size() > 0 ? item.contacts.get(0).cashewnutId : item.thread.senderId);
        ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(ContactPhotos.loadThumbnail(context, photoId));
        ((TextView) view.findViewById(R.id.name)).setText(item.title);
        String preview = item.thread.previewText;
        if (item.bubble != null) {
            preview = item.bubble.name + " " + preview;
        }
        ((TextView) view.findViewById(R.id.preview)).setText(preview.trim());
        ((TextView) view.findViewById(R.id.time)).setText(DateUtils.isToday(item.sortTime)
                ? DateUtils.formatDateTime(context, item.sortTime, DateUtils.FORMAT_SHOW_TIME)
                : DateUtils.formatDateTime(context, item.sortTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        TextView unread = (TextView) view.findViewById(R.id.unread);
        unread.setText(String.valueOf(item.unreadCount));
        unread.setVisibility(item.unreadCount > 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
