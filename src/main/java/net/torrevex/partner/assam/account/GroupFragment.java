/*
 * Shows the groups the current user belongs to in a list, with pull-to-refresh, title search and
 * per-group status. A full load starts in LoadGroupsTask, which only posts LoadGroupsRunnable to
 * the list view; that runnable then posts one AddGroupRunnable per accepted group. EventBus
 * callbacks add, update or remove single rows by posting small tasks to the list view, so every
 * change to groups happens on the UI thread. The groups list is shared by the adapter and by the
 * search listener, and pendingGroupIds records which ids have already been added or queued. The
 * long-press menu lets a member set their status, which sends the group through
 * MessagingCoordinator.
 */
package net.torrevex.partner.assam.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.GroupCreateActivity;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.util.ContactPhotos;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.StorageUtils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, EventBus.EventListener {
	
    ListView listView;
    /**
     * Built over the same groups object, so any change made to groups shows up once
     * notifyDataSetChanged is called.
     */
    GroupAdapter adapter;
    /**
     * Log prefix, also used by the helper classes in this package.
     */
    static String TAG="GroupFragment";

    private FloatingActionButton fab;

    /**
     * Backing list of the adapter. In this code it is only cleared, added to or removed from and
     * never reassigned, because the adapter and the search listener hold this same reference.
     */
    ArrayList<Listing> groups = new ArrayList<>();
    /**
     * Holds the full list while a search is active. GroupSearchListener fills it on the first
     * query and copies it back into groups when the query is cleared.
     */
    ArrayList<Listing> filteredGroups = new ArrayList<>();
    /**
     * Stays null until onCreateView reads the account. While it is null, isMember returns false
     * for every group.
     */
    String userId = null;
    
    /**
     * Read by LoadGroupsRunnable. It stays null if the account lookup in onCreateView throws.
     */
    GroupStore groupRepository;
    
    SwipeRefreshLayout refreshLayout;
    /**
     * onItemClick passes these four values to the conversation screen, but only when filePath is
     * not empty.
     */
    String filePath = "";
    String mimeType = "";
    String forwardedMessage = "";
    String forwardedAttachment = "";

    /**
     * Activity captured in onCreateView and used for thumbnails and toasts. It is null until then.
     */
    Context context=null;
    /**
     * Ids of groups already added to groups or queued for adding. The event handlers check it to
     * choose between updating a row and adding one, so each id is added at most once between
     * clears. It is emptied together with groups by ClearGroupsRunnable and LoadGroupsRunnable.
     */
    Set<String> pendingGroupIds = new HashSet<>();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View v = inflater.inflate(R.layout.group_fragment_list, container, false);
        
        setHasOptionsMenu(true);
        
    	try
    	{
    	    context = this.getActivity();

            refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.main_swipe_refresh_layout);

    		listView = (ListView) v.findViewById(R.id.list);
            listView.getDrawingCache(false);
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(Color.TRANSPARENT);
            fab = (FloatingActionButton) v.findViewById(R.id.fab);
    		fab.setOnClickListener(this);
    	    
    	    // A failure here is only logged. userId and groupRepository then stay null, so
    	    // isMember rejects every group.
    	    try
    	    {
    	        userId = AccountMapper.getInstance().getAccount().cashewnutId;
    	        groupRepository = GroupStore.getInstance();
    	    }
    	    catch (Exception e) 
        	{
            	DebugLog.log(TAG+""+e.getMessage());
        	}

    		// The adapter gets the fragment's own groups list rather than a copy.
    		adapter = new GroupAdapter(this.getActivity(), groups);

            // Listens for eleven event codes. onDestroy removes every registration in one
            // unregister call.
            EventBus.getInstance().register(this, EventBus.GROUP_CREATED);
            EventBus.getInstance().register(this, EventBus.GROUP_UPDATED);
            EventBus.getInstance().register(this, EventBus.THUMBNAIL_UPDATED);
            EventBus.getInstance().register(this, EventBus.EVENT_MESSAGE_SENT);
            EventBus.getInstance().register(this, EventBus.EVENT_NEW_MESSAGE);
            EventBus.getInstance().register(this, EventBus.GROUP_STATUS_CHANGED);
            EventBus.getInstance().register(this, EventBus.MESSAGE_DELETED);
            EventBus.getInstance().register(this, EventBus.GROUP_DELETED);
            EventBus.getInstance().register(this, EventBus.GROUPS_CLEARED);
            EventBus.getInstance().register(this, EventBus.GROUP_MEMBERS_CHANGED);
            EventBus.getInstance().register(this, EventBus.CONTEXT_MENU_TOGGLED);

    		listView.setAdapter(adapter);
    	    listView.setOnItemClickListener(this);
            // The long-press menu is only available when CashewnutActivity.passwordValid is true.
            // A later CONTEXT_MENU_TOGGLED event can switch it on or off.
            if(!CashewnutActivity.passwordValid)
            {
                unregisterForContextMenu(listView);
            }
            else
            {
                registerForContextMenu(listView);
            }
            refreshLayout.setColorSchemeResources(R.color.colorPrimary);
            // A pull starts LoadGroupsTask, whose onPostExecute stops the spinner.
            refreshLayout.setOnRefreshListener(new GroupRefreshListener(this));
    	}
    	catch (Exception e) 
    	{
        	// Any setup failure is only logged and the view is still returned, possibly without
        	// later listeners attached.
        	DebugLog.log(TAG+""+e.getMessage());
    	}

        return v;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Reloads when the tab becomes visible and the list holds five or fewer groups. For example,
     * with 3 groups a reload runs; with 6 the existing rows are kept.
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) 
    {
        super.setUserVisibleHint(isVisibleToUser);
            
        try
        {
            // isVisible() is false before the view is attached, so a hint that arrives before
            // onCreateView does nothing.
            if (isVisible() && isVisibleToUser)  
            {
                if(groups.size() <= 5)
                {
                    try
                    {
                        // On HONEYCOMB and later the task runs on the thread pool instead of the
                        // serial default queue. LoadGroupsTask never reads the "-1" and true
                        // arguments.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            new LoadGroupsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
                        }
                        else
                        {
                            new LoadGroupsTask().execute("-1", true);
                        } 
                    }
                    catch (Exception e) 
                    {
                        DebugLog.log(TAG+""+e.getMessage());
                    }  
            }
        } 
        }
        catch (Exception e) 
        {
            DebugLog.log(TAG+""+e.getMessage());
        }        
    }

    /**
     * Returns the index in groups of the group with this groupId, or -1. The loop is bounded by
     * adapter.getCount(), which is groups.size() because the adapter shares the list.
     */
    private int findGroupPosition(String groupId) {
        // Before onCreateView has built the adapter, no group can be found.
        if (adapter == null) return -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (groupId.equals(groups.get(i).groupId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both a Message and a Listing carry the group id in groupId. The group is then reloaded from the store so counts and members are current.
     */
    private void handleGroupUpdate(int eventCode, Object data) {
        try {
            // Handles only these seven codes. A Message or Listing that arrives with
            // THUMBNAIL_UPDATED or GROUP_DELETED leaves the list unchanged.
            if (eventCode == EventBus.EVENT_NEW_MESSAGE || eventCode == EventBus.GROUP_CREATED || eventCode == EventBus.GROUP_STATUS_CHANGED || eventCode == EventBus.MESSAGE_DELETED || eventCode == EventBus.GROUP_UPDATED || eventCode == EventBus.EVENT_MESSAGE_SENT || eventCode == EventBus.GROUP_MEMBERS_CHANGED) {
                String groupId;
                // Anything that is not a Message is cast to Listing.
                if (data instanceof Message) {
                    groupId = ((Message) data).groupId;
                } else {
                    groupId = ((Listing) data).groupId;
                }

                Listing fullData = GroupStore.getInstance().getGroup(groupId, true);
                // Skips groups that have no id, an empty title or no members. For example, a group
                // whose members array is empty is neither added nor updated.
                if (fullData.groupId == null || fullData.title == null || fullData.title.equals("") || fullData.members == null || fullData.members.length() <= 0) return;

                // Recounts scheduled messages and reloads the thumbnail so the row is current when
                // it is added or copied.
                fullData.scheduledCount = MessageDatabase.getInstance().countScheduledInGroup(fullData.groupId.trim());
                fullData.thumbnail = ContactPhotos.loadThumbnail(context, fullData.groupId);

                // A known id updates its existing row. An unknown id is added.
                if (pendingGroupIds.contains(groupId)) {
                    int pos = findGroupPosition(groupId);
                    // pos is -1 when the id is recorded but the row is not in groups. That happens
                    // when its add task has not run yet, or when a search has filtered the row
                    // out. In both cases nothing changes.
                    if (pos >= 0) {
                        Listing item = groups.get(pos);
                        // Membership is checked again through StorageUtils. A user who is no
                        // longer a member gets the row removed at pos.
                        if (isMember(fullData.groupId.trim())) {
                            // Fields are copied onto the existing object so the adapter keeps the
                            // same row instance. Status is copied too on this path.
                            item.scheduledCount = fullData.scheduledCount;
                            item.thumbnail = fullData.thumbnail;
                            item.members = fullData.members;
                            item.title = fullData.title;
                            item.status = fullData.status;
                            // Posting to the list view moves the list change and the resort onto
                            // the UI thread.
                            listView.post(new ResortAndRefreshTask(this));
                        } else {
                            listView.post(new RemoveKeyAndRefreshTask(this, pos, groupId));
                        }
                    }
                } else {
                    // The id is recorded before the add is posted, so a second event for the same
                    // id takes the update path. No membership check is made before adding on this
                    // path.
                    pendingGroupIds.add(groupId);
                    listView.post(new AddItemAndRefreshTask(this, fullData));
                }
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "" + e.getMessage());
        }
    }

    /**
     * Dispatches on the type of args[0]. A Message or a Listing goes to handleGroupUpdate, a
     * String group id is handled inline, and CONTEXT_MENU_TOGGLED is reached only for other
     * argument types such as Boolean.
     */
    @Override
    public final void onEvent(int eventCode, Object... args) {
		try
		{
            // GROUPS_CLEARED is handled before args is read, so it can arrive with no arguments.
            if (eventCode == EventBus.GROUPS_CLEARED) {
                try {
                    // Clearing is posted rather than done directly, so it runs on the UI thread
                    // after any list tasks posted earlier.
                    listView.post(new ClearGroupsRunnable(this));
                } catch (Exception e) {
                    DebugLog.log(TAG + "" + e.getMessage());
                }
                return;
            }

            if (args[0] instanceof Message) {
                Message message = (Message) args[0];
                // Messages without a group id are dropped.
                if (message == null || message.groupId == null || message.groupId.equals("")) return;
                handleGroupUpdate(eventCode, message);

            } else if (args[0] instanceof Listing) {
                handleGroupUpdate(eventCode, (Listing) args[0]);

            } else if (args[0] instanceof Listing || args[0] instanceof String) {
                String groupId = (String) args[0];
                if (groupId == null) return;

                Listing group = GroupStore.getInstance().getGroup(groupId, true);
                // Only an empty title stops this path. Members are not checked, and the stored
                // scheduledCount is used without recounting.
                if (group.title == null || group.title.equals("")) return;

                group.thumbnail = ContactPhotos.loadThumbnail(context, group.groupId);

                try {
                    if (pendingGroupIds.contains(groupId)) {
                        int pos = findGroupPosition(groupId);
                        if (pos >= 0) {
                            Listing item = groups.get(pos);
                            if (isMember(group.groupId.trim())) {
                                item.scheduledCount = group.scheduledCount;
                                item.thumbnail = group.thumbnail;
                                item.members = group.members;
                                item.title = group.title;
                                listView.post(new SortAndRefreshTask(this));
                            } else {
                                listView.post(new RemoveAndRefreshTask(this, pos));
                            }
                        }
                    } else if (isMember(group.groupId.trim())) {
                        pendingGroupIds.add(groupId);
                        listView.post(new AddAndRefreshTask(this, group));
                    }
                    // This notify runs at once on the calling thread, before the posted task
                    // changes the list.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    DebugLog.log(TAG + "" + e.getMessage());
                }
            } else if (eventCode == EventBus.CONTEXT_MENU_TOGGLED) {
                // Only a Boolean true turns the menu on. Any other value, including false, turns
                // it off.
                if (args[0] instanceof Boolean && (boolean) args[0]) {
                    registerForContextMenu(listView);
                    contextMenuEnabled = true;
                    adapter.notifyDataSetChanged();
                } else {
                    unregisterForContextMenu(listView);
                    contextMenuEnabled = false;
                    adapter.notifyDataSetChanged();
                }
            }


		}
		catch (Exception e2) 
        {
        	// This also catches an empty args array, where reading args[0] throws, so the event is
        	// only logged.
        	DebugLog.log(TAG+""+e2.getMessage());
        }	
	}
	
	/**
	 * Every item returns true. contacts_new opens group creation with status 1 and an empty
	 * group_id, then finishes the host activity.
	 */
	@Override
    public final boolean onOptionsItemSelected(MenuItem item) 
    {
    	super.onOptionsItemSelected(item);
    	
    	switch (item.getItemId()) 
    	{
	    	case R.id.contacts_new: 
	    		 try
	  	    	 {
	    			Intent intent = new Intent(this.getActivity(), GroupCreateActivity.class);
					intent.putExtra("status", 1);
					intent.putExtra("group_id", "");
	    			this.getActivity().startActivityForResult(intent,100);
					this.getActivity().finish();

	  	    	 }
	  	    	 catch (Exception e2) 
	  	    	 {
	  	    		DebugLog.log(TAG+""+e2.getMessage());  
	  	    	 }
	    		
	    		 return true;
	    		    	 
	    	default:
	    		return true;
        }
    }
	
	@Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
		this.getActivity().getMenuInflater().inflate(R.menu.groups_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The SearchView uses the action bar's themed context so it matches the toolbar. This
		// requires the host to be MainTabsActivity, otherwise the cast throws.
		SearchView searchView = new SearchView(((MainTabsActivity) getActivity()).getSupportActionBar().getThemedContext());
		MenuItemCompat.getActionView(searchItem);
		MenuItemCompat.setActionView(searchItem, searchView);
		searchView.setOnQueryTextListener(new GroupSearchListener(this));
    }

    /**
     * Reads straight from the list it was given, which is the fragment's groups. Search therefore
     * filters by editing that list in place.
     */
    public final class GroupAdapter extends BaseAdapter 
    {
		Context context;
    	ArrayList<Listing> groups;
    	private final class ViewHolder 
    	{
    		ImageView icon;
    		TextView name,cashewnutId,memberStatus,statusColor;
    	}

        ContactPhotos contactPhotos = new ContactPhotos();

    	LayoutInflater inflater;
    	private SparseBooleanArray checkedStates;

    	public GroupAdapter(Context context, ArrayList<Listing> groups) 
    	{
            super();
            this.context = context;
            this.groups = groups;
            inflater =  (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            checkedStates = new SparseBooleanArray();
    	}

    	// Return total number of items
    	@Override
    	public final int getCount() 
    	{
    		return groups.size();
    	}
    	
    	public final Listing getGroup(int position) 
    	{
    		return groups.get(position);
    	}

    	@Override
    	public final Object getItem(int position) 
    	{
    		return getGroup(position);
    	}
    	

    	@Override
    	public final long getItemId(int position) 
    	{
    		// The position is the id, so ids follow the current order and filter, not the group.
    		return position;
    	}

    	@Override
    	public final View getView(int position, View convertView, ViewGroup parent) 
    	{
    		ViewHolder holder;
    		
    		// The row layout is inflated once per recycled view. Its ViewHolder is kept in the
    		// view's tag so later binds skip findViewById.
    		if (convertView == null) 
    		{
    			convertView = inflater.inflate(R.layout.group_fragment_item_status, parent, false);
    			
    			holder = new ViewHolder();
    			
    			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
    			
    			holder.name = (TextView) convertView.findViewById(R.id.name);
    			holder.cashewnutId = (TextView) convertView.findViewById(R.id.cashewnutid);
    			holder.memberStatus = (TextView) convertView.findViewById(R.id.memberstatus);
    			holder.statusColor = (TextView) convertView.findViewById(R.id.member_status_color);
    			
    			convertView.setTag(holder);
    		} 
    		else 
    		{
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		try
    		{
	            Listing group = getGroup(position);
	            if(group!=null)
	            {
	            	// The thumbnail is loaded on first draw and cached on the Listing, so later
	            	// draws of the same group skip the load.
	            	if(group.thumbnail==null)
                	{
                        group.thumbnail = ContactPhotos.loadThumbnail(GroupFragment.this.context, group.groupId);
	            		notifyDataSetChanged();
                	} 

	            	holder.icon.setImageBitmap(group.thumbnail);
	            }

                // Builds the second line. For example, 3 members and scheduledCount 2 give "3
                // members with 2 messages".
                StringBuffer summary=new StringBuffer();
    	    	  
                JSONArray memberList = group.members;
                
                String count = memberList.length()+" members";
    	    	
                summary.append(count);
                  
                summary.append(" with "+group.scheduledCount+" messages");
                
                holder.name.setTypeface(CashewnutApplication.getRegularTypeface(), Typeface.BOLD);
                // unescapeJava turns escape sequences stored in the title, such as a backslash-u
                // code, back into characters.
                holder.name.setText(""+StringEscapeUtils.unescapeJava(group.title));
                holder.cashewnutId.setTypeface(CashewnutApplication.getRegularTypeface());
                holder.cashewnutId.setText(""+summary.toString());
                holder.cashewnutId.setHorizontallyScrolling(false);
                holder.cashewnutId.setSingleLine(true);
                holder.cashewnutId.setMaxLines(1);
                // The comparison ignores case. "busy" gives orange, "unavailable" gives red, and
                // any other non-empty status gives green.
                if(group.status!=null&&!group.status.equalsIgnoreCase(""))
                {
                    if(group.status.equalsIgnoreCase("busy"))
                    {
                        holder.statusColor.setBackgroundResource(R.drawable.orange_bg);
                    }
                    else if(group.status.equalsIgnoreCase("Unavailable"))
                    {
                        holder.statusColor.setBackgroundResource(R.drawable.red_bg);
                    }
                    else
                    {
                        holder.statusColor.setBackgroundResource(R.drawable.green_bg);
                    }
                    // Capitalises only the first letter; for example, "busy" shows as "Busy".
                    holder.memberStatus.setText(group.status.substring(0,1).toUpperCase()+group.status.substring(1));
                }
                // Hides the label and the dot when the status is null or empty, when the label
                // reads "Available" or "null", or when the password is not valid. So "available"
                // shows nothing, while "busy" shows an orange "Busy".
                if(group.status==null||(group.status!=null&&(group.status.equalsIgnoreCase("")||holder.memberStatus.getText().toString().equalsIgnoreCase("Available")||holder.memberStatus.getText().toString().equalsIgnoreCase("null"))||!CashewnutActivity.passwordValid))
                {
                    holder.memberStatus.setVisibility(TextView.INVISIBLE);
                    holder.statusColor.setVisibility(TextView.INVISIBLE);
                }
                else
                {
                    holder.memberStatus.setVisibility(TextView.VISIBLE);
                    holder.statusColor.setVisibility(TextView.VISIBLE);
                }
    		
    		}
    		catch (Exception e) 
    		{
            	// A failure, for example a row whose members is null, is logged and the partly
            	// bound view is returned.
            	DebugLog.log(TAG+""+e.getMessage());
    		}
    		
    		return convertView;
    	}
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // position indexes groups, which during a search holds only the filtered rows, so it
        // matches the row that was tapped.
        Listing group = groups.get(position);
        Intent intent = new Intent(this.getActivity(), ConversationViewActivity.class);
        intent.putExtra("from", userId); 
        intent.putExtra("to", "");
        // A group conversation uses the group id as both threadId and groupId, with an empty "to".
        intent.putExtra("threadId", group.groupId);
        intent.putExtra("groupId", group.groupId);
        
        if(!filePath.equals(""))
        {
            intent.putExtra("filePath", filePath);
            intent.putExtra("mimeType", mimeType);
            intent.putExtra("forwarded_message", forwardedMessage);
            intent.putExtra("forwarded_attchment", forwardedAttachment);
        }
        
        startActivityForResult(intent, 100);
	}

    /**
     * Looks the group up through StorageUtils instead of using the row in groups. Members may be
     * plain id strings, compared with the trimmed userId ignoring case, or objects with cashew_id
     * and a numeric status. An object counts only when its status is above 0; for example,
     * cashew_id u1 with status 0 is not a member.
     */
    public final boolean isMember(String group_id) 
    {
        Listing group = StorageUtils.lookupEntry(group_id);
        JSONArray memberList;
        try
        {
            if (group == null) return false;
            memberList = group.members;
            for (int j = 0; j < memberList.length(); j++) 
            {
                if(memberList.get(j) instanceof String)
                {
                    String mem_id = memberList.getString(j);
                    if(userId!=null&&userId.trim().equalsIgnoreCase(mem_id))
                    {
                        return true;
                    } 
                }
                else
                {
                    JSONObject current = (JSONObject) memberList.get(j);
                    // Objects without cashew_id are skipped.
                    if (!current.has("cashew_id")) 
                    {
                        continue;
                    }
                    String cashew_id = current.getString("cashew_id");
                    
                    // A missing status throws JSONException, which ends the loop and returns false
                    // even if a later entry would match. A non-numeric status throws
                    // NumberFormatException, which this catch does not handle.
                    int store = Integer.parseInt(current.getString("status"));
                    
                    if(store>0)
                    {
                        if(userId!=null&&userId.trim().equalsIgnoreCase(cashew_id))
                        {
                            return true;
                        } 
                    }
                }
            }   
        }
        catch(JSONException e)
        {
            DebugLog.log(TAG+""+e.getMessage());
        }
        return false;
    } 

    @Override
    public final void onClick(View v) 
    {
        switch (v.getId()) 
        {
            // Opens group creation with the same extras as the menu item, but does not finish the
            // host activity.
            case R.id.fab:
                try
                {
                    Intent intent = new Intent(this.getActivity(), GroupCreateActivity.class);
                    intent.putExtra("status", 1);
                    intent.putExtra("group_id", "");
                    startActivity(intent);
                }
                catch (Exception e) 
                {
                    DebugLog.log(TAG+""+e.getMessage());
                }
                break;
            default:
                    break;
        }
    }

    /**
     * Set only by the CONTEXT_MENU_TOGGLED handler. onCreateView does not set it.
     */
    private boolean contextMenuEnabled = false;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // An empty or null status counts as available.
        String currentStatus = groups.get(info.position).status;
        if(currentStatus==null||currentStatus.equalsIgnoreCase(""))
        {
            currentStatus = getString(R.string.group_available);
        }
        // Offers the statuses other than the current one. A busy group offers Available and
        // Unavailable, an unavailable group offers only Available, and any other status offers
        // Busy and Unavailable. Non-members get a toast and no items.
        if(isMember(groups.get(info.position).groupId.trim()))
        {
            if(currentStatus.equalsIgnoreCase(getString(R.string.group_unavailable)))
            {
                menu.add(0, v.getId(), 0, getString(R.string.group_available));
            }
            else if(currentStatus.equalsIgnoreCase(getString(R.string.group_busy)))
            {
                menu.add(0, v.getId(), 0, getString(R.string.group_available));
                menu.add(0, v.getId(), 1, getString(R.string.group_unavailable));
            }
            else
            {
                menu.add(0, v.getId(), 0, getString(R.string.group_busy));
                menu.add(0, v.getId(), 1, getString(R.string.group_unavailable));
            }
        }
        else
        {
            CashewnutApplication.showShortToast(context, getString(R.string.you_are_not_a_member_of_this_group));
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) 
    {
        // The chosen item's title, lowercased, becomes the new status. For example, "Busy" becomes
        // "busy", which getView shows in orange.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if(item.getTitle()!=null)
        {
            // group is the row object itself, so the new members array holding only userId, and
            // the new status, show in the row until the next reload.
            Listing group = groups.get(info.position);
            JSONArray members = new JSONArray();
            members.put(userId);
            if(group!=null)
            {
                group.members = members;
                // Fields are set for the status send, which goes out before GroupStatusSender
                // sets action to 1 on the same object for the lookup that follows.
                group.action = 11;
                group.changedBy = userId;
                group.status = item.getTitle().toString().toLowerCase();
                group.featured = true;
                MessagingCoordinator.getInstance().sendGroup(group);
                if(CashewnutApplication.isNetworkConnected())
                {
                    // Runs only when a network is connected, and changes the same Listing object
                    // from another thread.
                    new GroupStatusSender(this,group).start();
                }
            }
        }
        return true;
    }

    /**
     * A raw AsyncTask whose background step only posts LoadGroupsRunnable to the list view, so the
     * actual load runs on the UI thread.
     */
    final class LoadGroupsTask extends AsyncTask
    {
        @Override
        protected final void onPreExecute()
        {
        }
        protected final Void loadGroupsInBackground() {
            try
            {
                GroupFragment.this.listView.post(new LoadGroupsRunnable(GroupFragment.this));
            }
            catch (Exception e2)
            {
                DebugLog.log(GroupFragment.TAG+""+e2.getMessage());
            }

            return null;
        }

        /**
         * The arguments passed to execute are ignored.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            return loadGroupsInBackground();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            super.onPostExecute((Void) result);
            // Stops the pull-to-refresh spinner that GroupRefreshListener started.
            refreshLayout.setRefreshing(false);
        }
    }

}
