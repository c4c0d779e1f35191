/*
 * Starts a LoadGroupsTask when the user pulls the list down, and the task's onPostExecute clears
 * the spinner. On HONEYCOMB and later the task runs on the thread pool so it does not wait behind
 * other AsyncTasks in the serial queue. Both catches only log.
 */
package net.torrevex.partner.assam.account;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;

import net.torrevex.partner.assam.util.DebugLog;

final class GroupRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
    final GroupFragment fragment;

    GroupRefreshListener( GroupFragment groupFragment )
    {
        fragment = groupFragment;
    }

    @Override
    public final void onRefresh()
    {
        try
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    fragment.new LoadGroupsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
                }
                else
                {
                    fragment.new LoadGroupsTask().execute("-1", true);
                }
            }
            catch (Exception e2)
            {
                DebugLog.log(GroupFragment.TAG+""+e2.getMessage());
            }
        }
        catch (Exception e2)
        {
            DebugLog.log(GroupFragment.TAG+""+e2.getMessage());
        }
    }
}
