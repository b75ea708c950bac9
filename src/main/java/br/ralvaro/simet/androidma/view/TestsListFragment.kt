/*
 * Lists every stored test report and opens the result screen for the one tapped. Each emission
 * from getAllTests replaces the adapter with a fresh copy of the list and re-attaches the click
 * handler. That handler records the tapped report's id in the activity-shared view model before
 * starting TestResultActivity.
 */
package br.ralvaro.simet.androidma.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.adapters.LMAPReportAdapter
import br.ralvaro.simet.androidma.viewmodel.MainNavigationViewModel
import kotlinx.android.synthetic.main.fragment_tests_list.view.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TestsListFragment : Fragment() {

    val viewModel: MainNavigationViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val parent = activity as AppCompatActivity
        val currentView = inflater.inflate(R.layout.fragment_tests_list, container, false)
        val allTestsLiveData = viewModel.getAllTests()

        allTestsLiveData.observe(viewLifecycleOwner, Observer {
            currentView.testListFragmentListView.adapter = LMAPReportAdapter(parent, ArrayList(it))
            currentView.testListFragmentListView.onItemClickListener =
                object: AdapterView.OnItemClickListener {
                    override fun onItemClick(adapterView: AdapterView<*>?, view: View,
                                             position: Int, id: Long) {
                        // The id comes from the row view's tag under R.integer.reportId, not from
                        // position or id; the cast requires a Long stored there.
                        val testId = view.getTag(R.integer.reportId) as Long
                        // Set before the activity starts, so the selection is already in the
                        // shared view model when the result screen opens.
                        viewModel.setSelectedTestId(testId)
                        startActivity(Intent(parent, TestResultActivity::class.java))
                    }
                }
        })

        return currentView
    }

}
