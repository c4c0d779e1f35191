/*
 * Lists contacts with a photo, name, id and check box so the user can pick group members. getView
 * binds each row and shares one CheckedChangeListener, which finds the contact by the position
 * stored in the box's tag and writes its selected flag and the checkedStates entry. The icon comes
 * from an app-wide bitmap cache keyed by contact URI path, is loaded and cached on a miss, and
 * falls back to a bitmap drawn from the first name.
 */
package net.torrevex.partner.assam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.ContactPhotos;

/**
 * Group Entry List adapter
 * 
 */
public final class GroupCreateAdapter extends BaseAdapter
{
    /**
     * Keyed by cashewnutId and written by the shared CheckedChangeListener when a box changes.
     */
    public HashMap<String, Boolean> checkedStates;
    /**
     * Created as a LinkedHashSet, so iteration follows the order contacts are added.
     */
    public HashSet<net.torrevex.partner.assam.model.Contact> selectedItems;
    Context context;
    public ArrayList<net.torrevex.partner.assam.model.Contact> items;
    ContactPhotos imageLoader = new ContactPhotos();
    public ContactMapper contactManager;
    LayoutInflater inflater;
    /**
     * One listener serves every row; it relies on the position tag set in getView to find the
     * contact.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CheckedChangeListener(this);
    
    public GroupCreateAdapter(Context context, ArrayList<net.torrevex.partner.assam.model.Contact> src)
    {
        checkedStates = new HashMap<String, Boolean>();
        selectedItems = new LinkedHashSet<net.torrevex.partner.assam.model.Contact>();

    	contactManager = ContactMapper.getInstance();
    	
        this.context = context;
        this.items = src;

        inflater = (LayoutInflater)this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
    }

    // Return a data item associated with the indexed position in the adapter.
    public final net.torrevex.partner.assam.model.Contact entryAt(int position)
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
        TextView cashewnutIdView;
        CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;

        if (convertView == null) {

            view = inflater.inflate(R.layout.group_create_item, parent, false);

            holder = new ViewHolder();

            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.cashewnutIdView = (TextView) view.findViewById(R.id.cashewnutid);
            holder.checkBox = (CheckBox) view.findViewById(R.id.cbBox);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        net.torrevex.partner.assam.model.Contact contact = entryAt(position);
        
        // Use the cached photo if present, otherwise load and cache it
        boolean isIconSet = false;
        if (contact != null) {
            try {
                // A null phone throws here; the catch below then leaves the icon unset so the name
                // bitmap is used.
                String photo = contact.phone.trim();
                if (photo != null && !photo.equals("")) {
                    // The cache key is the URI path of the contact found for the number, so the
                    // same contact gets the same cached icon on every row.
                    Uri uri = ContactPhotos.lookupContactUri(context, photo);
                    if (uri != null) {
                        Bitmap cached = CashewnutApplication.getCachedBitmap(uri.getPath());
                        if (cached != null) {
                            holder.icon.setImageBitmap(cached);
                            isIconSet = true;
                        } else {
                            // On a cache miss the photo is loaded, cropped to a circle and cached
                            // under the URI path, so the next bind of this contact takes the
                            // cached branch above.
                            Bitmap bitmap = imageLoader.loadPhotoByNumber(CashewnutApplication.application, photo, false);
                            if (bitmap != null) {
                                Bitmap icon = ContactPhotos.toCircle(bitmap);
                                holder.icon.setImageBitmap(icon);
                                CashewnutApplication.cacheBitmap(String.valueOf(uri.getPath()), icon);
                                isIconSet = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in lookup or loading is logged and treated as no photo.
                e.printStackTrace();
                isIconSet = false;
            }
        }
        // Covers a blank phone, no matching contact, no photo or a failure above.
        if(!isIconSet){
        	holder.icon.setImageBitmap(BitmapUtil.createNameBitmap(contact.firstName));
        }

        holder.nameView.setText(contact.firstName + "");
        holder.cashewnutIdView.setText(contact.cashewnutId + "");
        holder.checkBox.setOnCheckedChangeListener(checkListener);
        // The tag must be set before setChecked: if the recycled box's state changes, the listener
        // fires at once and reads this tag to find the contact to update.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(contact.selected);

        return view;
    }
    
}
