/*
 * Lists group entries, each row with a thumbnail, the title in bold and a one-line summary of
 * member and message counts. getView reuses recycled rows through a holder in the view tag and
 * fills them from the Listing at that position. The thumbnail is loaded by group id on each bind
 * and also written back onto the Listing.
 */
package net.torrevex.partner.assam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.ContactPhotos;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * List adapter
 * 
 */
public final class GroupAdapter extends BaseAdapter
{
	public SparseBooleanArray selectedStates;
    Context context;
    public ArrayList<Listing> items;
    ContactPhotos imageLoader = new ContactPhotos();    
    LayoutInflater inflater;
    
    public GroupAdapter(Context context, ArrayList<Listing> src)
    {
        this.context = context;
        this.items = src;

        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater)this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);

        selectedStates = new SparseBooleanArray();
    }


    // Return a data item associated with the indexed position in the adapter.
    public final Listing groupAt(int position)
    {
        return items.get(position);
    }

    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return groupAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    private final class ViewHolder
    {
        ImageView icon;
        TextView nameView;
        TextView infoView;
    }

    /**
     * Return a fully initialized view for the group at the given position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;

        // A fresh row is inflated with the parent for layout params but not attached; the holder
        // keeps the icon and two text views so recycled rows skip the lookups.
        if (convertView == null) {

            view = inflater.inflate(R.layout.group_fragment_item, parent, false);

            holder = new ViewHolder();

            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.infoView = (TextView) view.findViewById(R.id.cashewnutid);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        Listing group = groupAt(position);
        
        Bitmap icon = null;
    	
    	// The group id is handed to loadThumbnail and the result is stored on the group, so
    	// each draw loads it again.
    	if(group != null) { 
	        icon = ContactPhotos.loadThumbnail(context, group.groupId);
	        group.thumbnail = icon;	
	        holder.icon.setImageBitmap(icon);
    	}
    	
    	// Example: members.length() of 3 and scheduledCount of 5 give "3 members with 5 messages".
    	StringBuffer glanceBuf = new StringBuffer();
    	
    	// Unlike the icon step, this line does not check for null, so a null group or null members
    	// fails here.
    	glanceBuf.append(group.members.length() +  " members").append( " with " + group.scheduledCount + " messages");
    	

        // The regular typeface is applied with bold style for the name row on every bind.
        holder.nameView.setTypeface(CashewnutApplication.getRegularTypeface(), Typeface.BOLD);
        // unescapeJava turns escape sequences stored in the title, such as a backslash followed by
        // n, back into the characters; a null title yields null, which the concatenation turns
        // into the text "null".
        holder.nameView.setText(StringEscapeUtils.unescapeJava(group.title) + "");
        
        holder.infoView.setTypeface(CashewnutApplication.getRegularTypeface());
        holder.infoView.setText(glanceBuf.toString() + "");
        // Together with the next two calls, this keeps the summary to a single line.
        holder.infoView.setHorizontallyScrolling(false);
        holder.infoView.setSingleLine(true);
        holder.infoView.setMaxLines(1);

    	
        return view;
    }

}
