/*
 * Renders the dashboard's circular test button and an about link, and decides how a quick test
 * starts. onCreateView inflates the layout, stores the host activity in fragmentActivity and wires
 * every listener; the handlers use that field later. A one-shot layout listener rounds both button
 * cards once their heights are known and then shows the outer one. On a tap, the connection type
 * and metered flag go to the shared view model; when it asks for a warning, a dialog lets the user
 * pick a full or simplified test. Otherwise a full test starts in TestQuickSetupActivity.
 */
package br.ralvaro.simet.androidma.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.utils.NetworkUtils
import br.ralvaro.simet.androidma.viewmodel.MainNavigationViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class DashboardFragment : Fragment() {

    /**
     * Koin's sharedViewModel scopes this instance to the host activity, so other fragments of that
     * activity get the same object.
     */
    private val viewModel: MainNavigationViewModel by sharedViewModel()

    /**
     * Set in onCreateView and read by the click handlers and isBandwidthWarningNeeded; reading it
     * before onCreateView runs throws UninitializedPropertyAccessException.
     */
    lateinit var fragmentActivity: AppCompatActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast throws ClassCastException if the fragment is hosted by an activity that is not
        // an AppCompatActivity.
        fragmentActivity = this.activity as AppCompatActivity
        fragmentActivity.supportActionBar

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val fragmentView = inflater.inflate(R.layout.fragment_main_dashboard, container, false)


        val outerButtonCard = fragmentView.findViewById<CardView>(R.id.testRunnerOuterButtonCardView)

        // Heights are zero until the first layout pass, so the radius is set from this callback
        // and not directly in onCreateView.
        outerButtonCard.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Once the real heights are known, both cards get a radius of half their height,
                // which turns them into circles.
                val innerButtonCard = view!!.findViewById<CardView>(R.id.testRunnerInnerButtonCardView)
                // Unregistering on the first call means the radii are set once, not on every later
                // layout pass.
                innerButtonCard.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Half the height as the radius turns the card into a circle, so a card 200 px
                // tall gets a radius of 100f.
                fragmentView.findViewById<CardView>(R.id.testRunnerOuterButtonCardView).radius =
                        (view!!.findViewById<CardView>(R.id.testRunnerOuterButtonCardView).height / 2f)
                fragmentView.findViewById<CardView>(R.id.testRunnerInnerButtonCardView).radius =
                        (view!!.findViewById<CardView>(R.id.testRunnerInnerButtonCardView).height / 2f)

                // After calculating the view layout, the outer circle is shown
                fragmentView.findViewById<CardView>(R.id.testRunnerOuterButtonCardView).visibility = View.VISIBLE
            }
        })

        outerButtonCard.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The dialog's positive button runs the test with bandwidth and the negative
                // button runs it without.
                if (isBandwidthWarningNeeded()) {
                    AlertDialog.Builder(fragmentActivity)
                            .setTitle(getString(R.string.dashboardFragment_bandwidthDialogTitle))
                            .setMessage("Detectamos que o seu dispositivo possivelmente está conectado em uma rede com franquia de dados móveis, como uma rede de dados móveis.\n" +
                                    "\n" +
                                    "Algumas de nossas medições podem vir a consumir um pouco dessa sua banda, como as medições de velocidade de download e upload.\n" +
                                    "\n" +
                                    "Você pode desligar essas medições, porém o teste lhe fornecerá menos informações sobre sua conexão (apenas latência, jitter e perda de pacotes).")
                            .setPositiveButton(getString(R.string.dashboardFragment_bandwidthDialogFullTestButton),
                                    { _, _ -> runQuickTest(shouldTestBandwidth = true) })
                            .setNegativeButton(getString(R.string.dashboardFragment_bandwidthSimplifiedTestButton),
                                    { _, _ -> runQuickTest(shouldTestBandwidth = false) })
                            .show()
                } else {
                    // When no warning is needed, the bandwidth test runs without asking.
                    runQuickTest(shouldTestBandwidth = true)
                }

            }
        })

        // Short description on what is measured
        fragmentView.findViewById<TextView>(R.id.fragmentDashboardAboutTest).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(fragmentActivity, MetricsExplanationActivity::class.java))
            }
        })

        return fragmentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * The action bar is shown again when this view goes away, so the next screen does not inherit
     * a hidden bar.
     */
    override fun onDestroyView() {
        val parentActivity = this.activity as AppCompatActivity
        parentActivity.supportActionBar?.show()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Intentionally empty: this fragment adds no options menu.
    }

    /**
     * The network facts come from NetworkUtils, but the view model makes the decision from the
     * connection type and the metered flag.
     */
    fun isBandwidthWarningNeeded(): Boolean {
        var connectionType = NetworkUtils.getConnectionType(fragmentActivity)
        var connectionMetered = NetworkUtils.isConnectionMetered(fragmentActivity)

        return viewModel.isBandwidthWarningNeeded(connectionType, connectionMetered)
    }

    /**
     * The choice reaches the setup activity as a boolean extra under the key
     * "shouldTestBandwidth".
     */
    fun runQuickTest(shouldTestBandwidth: Boolean) {
        val intent = Intent(fragmentActivity, TestQuickSetupActivity::class.java)
        intent.putExtra("shouldTestBandwidth", shouldTestBandwidth);
        startActivity(intent);
    }
}
