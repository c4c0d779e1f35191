/*
 * Shows the groups the current user belongs to and opens a group's conversation when one is
 * tapped. onCreateView records any forwarding extras from the activity intent, resolves the
 * current user id, sets up the adapter and posts a GroupLoader. That loader refills the
 * package-visible groups list and the adapter through GroupItemLoader runs.
 * GroupListSearchListener filters that list and GroupLongClickListener toggles selection. On a
 * tap, the forwarding extras and the group id are passed on to ConversationViewActivity, and the
 * hosting activity finishes.
 */
package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.adapter.GroupAdapter;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment listing the groups the current user is a member of.
 */
public final class GroupListFragment extends Fragment implements android.widget.AdapterView.OnItemClickListener{

    static String TAG = "GroupFragment";
	ListView listView;

	/**
	 * Group ids already handled in the current load; GroupLoader clears it and uses it to skip
	 * duplicate ids.
	 */
	Set<String> seenIds = new HashSet<String>();

    /**
     * Groups shown now, filled one at a time by GroupItemLoader and indexed by onItemClick.
     */
    ArrayList<Listing> groups = new ArrayList<Listing>();
    /**
     * Snapshot of groups taken at the first non-empty search, so that filtering always starts from
     * the full list; it is emptied when the query is cleared.
     */
    ArrayList<Listing> allGroups = new ArrayList<Listing>();
    GroupAdapter adapter;
    ArrayList<Listing> loadedGroups;

    /**
     * Stays empty if the account lookup below throws, and then membership checks match no member
     * id.
     */
    String currentUserId = "";

    /**
     * Forwarding extras read from the activity intent; onItemClick hands them on unchanged,
     * including null when an extra is absent.
     */
    String filePath = "";
    String mimeType = "";
    String forwardedMessage = "";
    String forwardedAttachment = "";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GroupListFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_fragment_list, container, false);

        // Needed for onCreateOptionsMenu to be called, which installs the search view.
        setHasOptionsMenu(true);
        try {
            FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
            fab.setVisibility(View.GONE);



            listView = (ListView) view.findViewById(R.id.list);
            listView.getDrawingCache(false);
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(0);

            loadedGroups = new ArrayList<Listing>();

            // The extras are read only when the intent has at least one extra; otherwise the
            // fields keep their empty defaults.
            Intent intent = getActivity().getIntent();
            if (intent != null && intent.getExtras() != null) {

                if (intent.getExtras().size() > 0) {
                    try {
                        filePath = intent.getStringExtra("filePath");
                        if (filePath != null && !filePath.equals("")) {
                            mimeType = intent.getStringExtra("mimeType");
                        }
                        forwardedAttachment = intent.getStringExtra("forwarded_attchment");
                        mimeType = intent.getStringExtra("mimeType");

                        forwardedMessage = intent.getStringExtra("forwarded_message");
                    } catch (Exception e) {
                        DebugLog.log(TAG + e.getMessage());
                    }

                }
            }


            try {
                currentUserId = AccountMapper.getInstance().getAccount().cashewnutId;
            } catch (Exception e) {
                DebugLog.log(TAG + e.getMessage());
            }
            // The loader is posted, so it runs after this method returns, by which time the
            // adapter below has been assigned; GroupLoader calls notifyDataSetChanged on it.
            loadGroups();
	        adapter = new GroupAdapter(getActivity(), groups);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(new GroupLongClickListener(this));

        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }

        return view;
    }

	/**
	 * Reloads the list from the store. The search listener also calls this when the query becomes
	 * empty.
	 */
	final void loadGroups() {
        try {
            listView.post(new GroupLoader(this));
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
    }

	/**
	 * A group counts only if its status is empty, null or the "available" string, and the current
	 * user is in its members. Members may be plain id strings, or objects whose "cashew_id" counts only
	 * when the numeric "status" is above zero.
	 */
	public final boolean isUserMember(String groupId) {

		// A group with no stored entry is treated as not joined.
		Listing group = net.torrevex.partner.assam.util.StorageUtils.lookupEntry(groupId);

		try {
			if (group == null)
				return false;
            // Only groups whose status is null, empty or matches the group_available string,
            // ignoring case, get their members checked.
            if (group.status == null || group.status.equalsIgnoreCase("") || group.status.equalsIgnoreCase(getString(R.string.group_available))) {
                JSONArray members = group.members;

                // Returns at the first match. Comparisons trim the current id but not the member
                // id, and ignore case.
                for (int x = 0; x < members.length(); x++) {
                    if (members.get(x) instanceof String) {
                        if (!(currentUserId == null))
                            if (currentUserId.trim().equalsIgnoreCase(members.getString(x)))
                                return true;
                    } else {
                        JSONObject memberNode = (JSONObject) members.get(x);
                        if (memberNode.has("cashew_id")) {
                            String memberId = memberNode.getString("cashew_id");

                            // A non-numeric status counts as not above zero, so the member is
                            // skipped.
                            int status;
                            try {
                                status = Integer.parseInt(memberNode.getString("status"));
                            } catch (NumberFormatException e) {
                                continue;
                            }
                            // Example: a member {"cashew_id": "abc", "status": "1"} matches a
                            // current id of " ABC ", but the same member with status "0" does not.
                            if (status > 0 && (!(currentUserId == null)))
                                if (currentUserId.trim().equalsIgnoreCase(memberId))
                                    return true;
                        }
                    }
                }
            }
		}

		catch (JSONException e) {
            DebugLog.log(TAG + e.getMessage());
		}

		// A malformed member entry raises JSONException, which ends the scan and gives false even
		// if a later entry would match.
		return false;
	}

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.groups_menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // The search view uses the action bar's themed context, so the host activity must be a
        // ContactTabsActivity or this cast fails.
        SearchView searchView = new SearchView(((ContactTabsActivity) getActivity())
                .getSupportActionBar().getThemedContext());
        MenuItemCompat.getActionView(item);
        MenuItemCompat.setActionView(item, searchView);
        searchView.setOnQueryTextListener(new GroupListSearchListener(this));

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {

            // The home button returns RESULT_OK to the caller and closes the activity.
            case android.R.id.home:
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            // Opens group creation with status 1 and an empty group_id, then finishes this
            // activity.
            case R.id.contacts_new:

                try {
                    Intent intent = new Intent(getActivity(), GroupCreateActivity.class);
                    intent.putExtra("status", 1);
                    intent.putExtra("group_id", "");
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
                break;


	        default:
		        break;
        }
		// Returns true for every item, including ones not handled here.
		return true;
    }


    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is used as an index into groups.
        Listing group = groups.get(position);

        Intent intent = new Intent(getActivity(), ConversationViewActivity.class);
        intent.putExtra("from", currentUserId);
        intent.putExtra("to", "");
        // The group's groupId is used as both thread id and group id.
        intent.putExtra("threadId", group.groupId);
        intent.putExtra("groupId", group.groupId);
        intent.putExtra("filePath", filePath);
        intent.putExtra("mimeType", mimeType);
        intent.putExtra("forwarded_message", forwardedMessage);
        intent.putExtra("forwarded_attchment", forwardedAttachment);

        getActivity().startActivity(intent);

        // The activity finishes after the conversation opens, so it does not stay on the back
        // stack.
        getActivity().finish();
    }
}
