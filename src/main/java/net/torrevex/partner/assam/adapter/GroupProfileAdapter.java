/*
 * Lists a group's members with avatar, name, role, status and id. getView binds each row from the
 * list item and from the contact stored under the same cashewnutId in ContactMapper: name, phone
 * and avatar come from the stored contact, while role and status come from the list item. The
 * signed-in account's id, read once in the constructor, marks the user's own row as "You".
 */
package net.torrevex.partner.assam.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.util.ContactPhotos;

/**
 * List adapter
 */
public final class GroupProfileAdapter extends BaseAdapter
{
	/**
	 * Set only to false in the shown code, so each bind ends with the status view hidden.
	 */
	private boolean showStatus = false;
    Context context;
    /**
     * Starts empty, so the constructor check below always reads the account id.
     */
    String currentUserId = "";
    ArrayList<Contact> items;
    ContactPhotos imageLoader = new ContactPhotos();    
    LayoutInflater inflater;
    
    public GroupProfileAdapter(Context context, ArrayList<Contact> src)
    {

    	this.context = context;
        this.items = src;
        this.showStatus = false;

        inflater = (LayoutInflater)this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);

		if(currentUserId==null || currentUserId.trim().equals("")) {
			currentUserId = AccountMapper.getInstance().getAccount().cashewnutId;
		}	
		
    }


    // Return a data item associated with the indexed position in the adapter.
    public final Contact entryAt(int position)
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
        return entryAt(position);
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
        TextView memberTypeView;
        TextView cashewnutIdView;
        TextView memberStatusView;
    }

    /**
     * Return a fully initialized view for the member at the given position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;

        if (convertView == null) {

            view = inflater.inflate(R.layout.group_profile_item, parent, false);

            holder = new ViewHolder();

            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.memberTypeView = (TextView) view.findViewById(R.id.memberType);
            holder.cashewnutIdView = (TextView) view.findViewById(R.id.cashewnutId);
            holder.memberStatusView = (TextView) view.findViewById(R.id.memberStatus);
            if(!this.showStatus) {
            	holder.memberStatusView.setVisibility(View.INVISIBLE);
            }

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        Contact contact = entryAt(position);
        // The stored contact supplies name and phone; if none exists, the first access in the try
        // throws and the catch handles it.
        Contact contactAtDB =  ContactMapper.getInstance().getContact(contact.cashewnutId);
        // Any exception, such as a null status, clears the row's status, so a recycled row does
        // not keep the previous member's; the id below is still set.
        try {
			String displayName = contactAtDB.firstName;
			
			ContactPhotos imageLoader = new ContactPhotos();
			// The avatar is loaded on every bind and kept on the list item.
			contact.avatar = imageLoader.loadContactBitmap(context, contactAtDB.phone,contactAtDB.firstName);
			holder.icon.setImageBitmap(contact.avatar);
        
			// A blank stored name shows " .. " and skips setting role and status.
			if(displayName == null || displayName.trim().equals("")){
				holder.nameView.setText(" .. ");
			} else {

				// The row for the signed-in account shows "You" instead of the stored name.
				if(currentUserId.equals(contact.cashewnutId)){
					
		        	holder.nameView.setText("You");
		        	holder.memberTypeView.setText(contact.role);
		        	
		    		// Status is matched ignoring case: "busy" picks orange, "Unavailable" red and
		    		// anything else green.
		    		if(contact.status.equalsIgnoreCase("busy")) {
		    			holder.memberStatusView.setTextColor(ContextCompat.getColor(context, R.color.orange));
		    		} else if(contact.status.equalsIgnoreCase("Unavailable")) {
		    			holder.memberStatusView.setTextColor(ContextCompat.getColor(context, R.color.red));
		    		} else {
		    			holder.memberStatusView.setTextColor(ContextCompat.getColor(context, R.color.green));	
		    		}
		        	
		        	holder.memberStatusView.setText(contact.status);
					
				} else {
		        	
					holder.nameView.setText(contactAtDB.firstName + "");
		        	holder.memberTypeView.setText(contact.role);
		        	if(contact.status.equalsIgnoreCase("busy")) {
		    			holder.memberStatusView.setTextColor(ContextCompat.getColor(context, R.color.orange));
		    		} else if(contact.status.equalsIgnoreCase("Unavailable")) {
		    			holder.memberStatusView.setTextColor(ContextCompat.getColor(context, R.color.red));
		    		} else {
		    			holder.memberStatusView.setTextColor(ContextCompat.getColor(context, R.color.green));	
		    		}
		        	
		        	holder.memberStatusView.setText(contact.status);
				}
			}	


			// A status reading "Available" in any case is hidden; other values stay visible before
			// the showStatus check below.
			if(holder.memberStatusView.getText().toString().equalsIgnoreCase("Available")) {
				holder.memberStatusView.setVisibility(View.INVISIBLE);
			}else{
				holder.memberStatusView.setVisibility(View.VISIBLE);
			}

			holder.memberStatusView.setTextColor(ContextCompat.getColor(context, R.color.red));
			
			if(!this.showStatus) {
            	holder.memberStatusView.setVisibility(View.INVISIBLE);
            }
			
		} catch (Exception e) { 
			holder.memberStatusView.setText("");
			holder.memberStatusView.setVisibility(View.INVISIBLE);
    	}
        // Set outside the try, so the id shows even when the lookup or status handling failed.
        holder.cashewnutIdView.setText(contact.cashewnutId + "");

        return view;
    }
}
