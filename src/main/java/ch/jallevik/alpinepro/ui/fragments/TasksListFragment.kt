/*
 * Shows one tab of the task manager's list, and its argument picks whether it lists requests,
 * tasks assigned to the user or all tasks. All tabs share one TasksManagerViewModel scoped to the
 * activity, so a load started by any tab updates every tab. Tasks reload on resume and on
 * swipe-to-refresh using the stored login details. The loading flag drives the refresh spinner,
 * and when loading ends the adapter is refilled with this tab's subset. Search-term and sort
 * changes refill the list the same way.
 */
package ch.jallevik.alpinepro.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.TaskManagerActivity
import ch.jallevik.alpinepro.ui.adapters.TaskListAdapter
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.TasksManagerViewModel
import com.google.android.material.snackbar.Snackbar

class TasksListFragment : Fragment() {
    companion object {
        const val extraTasksListType = "extraTasksListType"
    }

    private var type: Int = 0
    private lateinit var viewModel: TasksManagerViewModel

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tasks_manager_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If arguments exist but lack the key, getInt yields 0; the All type is used only when
        // there are no arguments at all.
        type = arguments?.getInt(extraTasksListType)?:TasksManagerViewModel.TaskListTypeAll

        activity?.let {activity ->
            viewModel = ViewModelProviders.of(activity).get(TasksManagerViewModel::class.java)
            // Observers tied to the fragment's lifecycle deliver only once it is started, which
            // comes after the adapter below is attached, so refreshTaskList always finds a
            // TaskListAdapter.
            setObservers()
            setListeners()

            // Setups
            val viewManager = LinearLayoutManager(context)
            // The adapter takes the host as a TaskManagerActivity, so this fragment must be hosted
            // by that activity or the cast fails.
            val viewAdapter = TaskListAdapter(this.activity as TaskManagerActivity, viewModel)
            requireView().findViewById<RecyclerView>(R.id.tasks_list_recycler_view).apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = viewAdapter
            }
        }?:run {
            throw Exception("Invalid Activity")
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        refreshContent()
    }

    private fun refreshContent(){
        val accountDetails = HelperLogin.getDetails(context)
        // An account without accountInfo loads with id 0.
        viewModel.loadTasks(accountDetails.email, accountDetails.password, accountDetails.tenant, accountDetails.accountInfo?.id?: 0)
    }

    private fun setListeners(){
        requireView().findViewById<SwipeRefreshLayout>(R.id.tasks_list_swipe_layout).apply {
            setOnRefreshListener{ refreshContent() }
        }
    }

    private fun setObservers(){
        val loadingLiveData = viewModel.loadingVisibility
        loadingLiveData.observe(this, Observer{ isHidden ->
            if(isHidden == false){
                requireView().findViewById<SwipeRefreshLayout>(R.id.tasks_list_swipe_layout).apply {
                    isRefreshing = false
                }
                refreshTaskList()
            }else{
                requireView().findViewById<SwipeRefreshLayout>(R.id.tasks_list_swipe_layout).apply {
                    isRefreshing = true
                }
            }
        })

        val searchTermChangeLiveData = viewModel.searchTerm
        searchTermChangeLiveData.observe(this, Observer<String>{
            refreshTaskList()
        })
        val sortChangeLiveData = viewModel.sortingType
        sortChangeLiveData.observe(this, Observer<Int>{
            refreshTaskList()
        })

        val errorLiveData = viewModel.shouldDisplayError
        // The tabs share the view model: the first to see the error shows it and resets the flag.
        errorLiveData.observe(this, Observer<Boolean>{
            if(it == true){
                Snackbar.make(requireView(), Helpers.getLocalizedMessageFromErrorCode(requireContext(), viewModel.errorCode, viewModel.errorMessage), Snackbar.LENGTH_LONG).show()
                errorLiveData.value = false
            }
        })
    }

    private fun refreshTaskList(){
        (requireView().findViewById<RecyclerView>(R.id.tasks_list_recycler_view).adapter as TaskListAdapter).tasks = when(type){
            TasksManagerViewModel.TaskListTypeRequests -> {
                viewModel.getRequestTasks()
            }
            TasksManagerViewModel.TaskListTypeAssignedToMe -> {
                viewModel.getOpenTasks()
            }
            else -> {
                viewModel.getAllTasks()
            }
        }
        // The change notification is posted to the view's message queue, so it runs after the
        // current pass and not during it.
        requireView().findViewById<RecyclerView>(R.id.tasks_list_recycler_view).post{requireView().findViewById<RecyclerView>(R.id.tasks_list_recycler_view)?.adapter?.notifyDataSetChanged()}

    }
}
