package ch.jallevik.alpinepro.ui.adapters

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.fragments.TasksListFragment
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.viewmodels.TasksManagerViewModel

/**
 * Adapter for the tasklist tabs.
 * @param fm FragmentManager fragment manager (to display the fragments)
 * @param context Context context
 * @constructor
 */
class TaskTabAdapter(
    fm: FragmentManager,
    val context: Context
) :
    FragmentStatePagerAdapter(fm) {

    /**
     * Get an item
     * @param position Int:Positionin the Viewholder
     * @return Fragment
     */
    override fun getItem(position: Int): Fragment {
        // A fresh fragment is built on each call. The list type goes into arguments so the
        // fragment keeps it when it is recreated.
        val bundle = Bundle()
        return TasksListFragment().apply {
            // Tab positions 0 to 2 map to list types 1 to 3. Any other position throws.
            when (position) {
                // 1: requests
                0 -> bundle.putInt(
                    TasksListFragment.extraTasksListType,
                    TasksManagerViewModel.TaskListTypeRequests
                )

                // 2: assigned to me
                1 -> bundle.putInt(
                    TasksListFragment.extraTasksListType,
                    TasksManagerViewModel.TaskListTypeAssignedToMe
                )

                // 3: all tasks
                2 -> bundle.putInt(TasksListFragment.extraTasksListType, TasksManagerViewModel.TaskListTypeAll)

                else -> throw NotImplementedError("TaskTabAdapter: Trying to get an item that does not exist")
            }
            arguments = bundle
        }
    }

    /**
     * Get the number of elements
     * @return Int: Number of elements
     */
    override fun getCount(): Int {
        HelperLogin.getDetails(context)
        // Must stay in step with the positions handled by getItem and getPageTitle, because a
        // larger count makes them throw.
        return 3
    }

    /**
     * Get separate page(tab) titles
     * @param position Int:Position
     */
    override fun getPageTitle(position: Int): CharSequence {
        // Title order must match the list types in getItem: requests, assigned to me, all.
        return when (position) {
            0 -> context.resources.getString(R.string.tasks_requests)
            1 -> context.resources.getString(R.string.tasks_assigned_to_me)
            2 -> context.resources.getString(R.string.tasks_all)
            else -> throw NotImplementedError("TaskTabAdapter: Trying to get an item title that does not exist")
        }
    }
}
