/*
 * Swipe-to-refresh handler for the contacts list. When online, it reads all stored cashewnut ids
 * through ContactMapper and hands them to the fragment's ContactsUpdateTask. When offline, it
 * stops the spinner at once. Exceptions are logged and the spinner is left as it is.
 */
package net.torrevex.partner.assam.account;

import android.support.v4.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.util.DebugLog;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final ContactsFragment fragment;

    RefreshListener(ContactsFragment fragment)
    {
        this.fragment =  fragment;
    }

    @Override
    public final void onRefresh()
    {
        try
        {
            if (CashewnutApplication.isNetworkConnected())
            {
                new ArrayList();
                ArrayList cashewnutIds = (ArrayList)ContactMapper.getInstance().getCashewnutIds();
                // The spinner is expected to be stopped by ContactsUpdateTask, since only the
                // offline path stops it here.
                fragment.new ContactsUpdateTask().execute(new ArrayList[] { cashewnutIds });
            }
            else
            {
                // Without a network nothing is fetched, so the spinner has to be stopped here or
                // it would keep turning.
                this.fragment.swipeRefresh.setRefreshing(false);
            }
        }
        catch (Exception e)
        {
            DebugLog.log(ContactsFragment.TAG + e.getMessage());
        }
    }
}
