/*
 * Renames a group. onCreate reads the CashewID, GroupID and GroupName extras, fills the field with
 * the current name and registers for GROUP_UPDATED events. Tapping OK checks the network and the
 * input and looks up the stored group. If there is a real change, it shows a loading indicator and
 * starts AddGroupRunnable on a new thread with a Listing holding the new title. The screen closes
 * only when a GROUP_UPDATED event carrying a Listing arrives in onEvent. The listener is
 * unregistered in onDestroy.
 */
package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.LoadingIndicator;

/**
 * UI to Activity Class for saving the groupName
 * ------>EditText is used to get the GroupName
 */

public class EditGroupNameActivity extends CashewnutActivity implements View.OnClickListener, EventBus.EventListener
{

    static String TAG = "EditGroupNameActivity";
    String cashewId = "", groupId = "", groupName = "";
    private EditText groupNameField;
    private Button okButton;

    @Override
    public final void onEvent(int type, Object... parentType)
    {
        // Only a Listing payload closes the screen; any other first argument leaves it open with
        // the indicator still showing.
        if(parentType[0] instanceof Listing)
        {
            LoadingIndicator.hide();
            // Result code 12 tells the caller the group was updated, as opposed to RESULT_OK from
            // the Home button.
            setResult(12);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btn_ok:
            {
                try
                {
                    // This local shadows the groupName field, which still holds the name passed in
                    // the intent.
                    String groupName = groupNameField.getText().toString().trim();

                    // The network check comes before the empty check, so an offline tap shows the
                    // toast even when the field is empty.
                    if(!CashewnutApplication.isNetworkConnected())
                    {
                        CashewnutApplication.showShortToast(getApplicationContext(),
                                getString(R.string.sender_network_unavailable));
                        break;
                    }
                    // An empty name does nothing; no error is shown on the field.
                    if(groupName == null || groupName.trim().equals(""))
                        break;

                    /**
                     * Look up the stored group by its id
                     */
                    Listing group = GroupStore.getInstance().getGroup(groupId, true);
                    // The comparison ignores case, so changing "Team" to "team" counts as
                    // unchanged and nothing is sent; a negative localId also stops here.
                    if (group.localId < 0 || groupName.equalsIgnoreCase(group.title))
                        break;

                    LoadingIndicator.show(this);
                    // The request carries only the local id, the editor's id, the group id, the
                    // new title and action 5.
                    Listing editGroup = new Listing();
                    editGroup.localId = group.localId;
                    editGroup.changedBy = cashewId;
                    editGroup.groupId = groupId;
                    editGroup.title = groupName;
                    editGroup.action = 5;
                    // The result does not come back from this thread; the indicator is hidden only
                    // in onEvent.
                    new Thread(new AddGroupRunnable(this, editGroup)).start();
                }
                catch(Exception e)
                {
                    DebugLog.log(TAG + e.getMessage());
                }
            break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_groupname);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        cashewId = getIntent().getStringExtra("CashewID");
        groupId = getIntent().getStringExtra("GroupID");
        groupName = getIntent().getStringExtra("GroupName");
        groupNameField = (EditText)findViewById(R.id.groupname);
        okButton = (Button)findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        /**
         * findViewById()method which is used to find the view object in a layout id.
         */
        findViewById(R.id.RootView);
        groupNameField.setText(groupName);
        // Registration must be paired with the unregister in onDestroy, or the bus keeps
        // delivering to a finished activity.
        EventBus.getInstance().register(this, EventBus.GROUP_UPDATED);

    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this, EventBus.GROUP_UPDATED);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
        return true;
    }
}
