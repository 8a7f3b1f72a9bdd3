/*
 * Sets up the task manager screen with the shared drawer menu, a tab bar bound to a pager of task
 * lists, and a button that opens the details screen for a new task. onCreate fixes the order: the
 * content view first, then the drawer, then the pager adapter, then the start page and tabs. The
 * button's click builds a blank Task with an open state and passes it to TaskDetailsActivity,
 * along with a flag marking it as newly created.
 */
package ch.jallevik.alpinepro.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.Task
import ch.jallevik.alpinepro.ui.activities.base.BaseTabActivity
import ch.jallevik.alpinepro.ui.adapters.TaskTabAdapter
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.TaskViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

class TaskManagerActivity : BaseTabActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_manager)
        val tasksTitle: String = getString(R.string.bottom_bar_item_text_tasks)

        // This must come after setContentView, because initializeDrawerMenu looks up the toolbar
        // and drawer views in the layout that has just been set.
        initializeDrawerMenu(tasksTitle)

        val sectionsPagerAdapter = TaskTabAdapter(supportFragmentManager, this)
        val viewPager: ViewPager = findViewById(R.id.tasks_tabs_view_pager)
        viewPager.adapter = sectionsPagerAdapter

        // The pager opens on its second page (index 1) rather than the first. The adapter is set
        // just above, so the page exists when it is selected.
        findViewById<ViewPager>(R.id.tasks_tabs_view_pager).currentItem = 1

        val tabs: TabLayout = findViewById(R.id.tasks_tabs)
        // setupWithViewPager builds the tabs from the adapter's pages, so it has to run after the
        // adapter is attached.
        tabs.setupWithViewPager(findViewById(R.id.tasks_tabs_view_pager))

        setListeners()
    }

    private fun setListeners() {
        findViewById<FloatingActionButton>(R.id.tasks_create).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent: Intent =
                    Intent(this@TaskManagerActivity, TaskDetailsActivity::class.java).apply {
                        putExtra("ExtraIsNewlyCreatedKey", true)

                        // The new task starts with empty text fields and null optional fields. Its
                        // due date comes from the helper called with no date or time parts, and
                        // its state is TaskViewModel's open state.
                        val newTask = Task(
                            "",
                            "",
                            null,
                            Helpers.getDateTimeAsServerDate(null,null,null,null,null,null),
                            "",
                            "",
                            null,
                            "",
                            "",
                            "",
                            null,
                            null,
                            1,
                            TaskViewModel.taskTaskStateOpen,
                            null
                        )
                        putExtra("ExtraTaskKey", newTask)
                    }

                this@TaskManagerActivity.startActivity(intent)
            }
        })
    }
}
