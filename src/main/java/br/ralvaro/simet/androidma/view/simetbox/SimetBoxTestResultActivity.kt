/*
 * Shows two groups of network test results, each with latency, jitter and packet loss, reading
 * them from six LiveData values in the view model. Each value is observed and written into its own
 * TextView under a Portuguese label. The observers are tied to this activity's lifecycle, so a
 * value reaches the screen only while the activity is active.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.extensions.toHumanRedableMicrossecondsString
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxTestResultViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SimetBoxTestResultActivity : AppCompatActivity(){

    /**
     * Provided lazily by Koin and scoped to this activity, so it outlives configuration changes.
     */
    val viewModel: SimetBoxTestResultViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simetbox_test_result)

        // Each emission replaces the whole label text, and the view is looked up again every time.
        viewModel.latencyMetricData.observe(this, Observer { average ->
            findViewById<TextView>(
                R.id.testRunnerLatencyTextViewAndroid
            ).text = "LATÊNCIA\n${average.toHumanRedableMicrossecondsString()}"
        })

        viewModel.jitterMetricData.observe(this, Observer { jitterDeviation ->
            findViewById<TextView>(
                R.id.testRunnerJitterTextViewAndroid
            ).text = "JITTER\n${jitterDeviation.toHumanRedableMicrossecondsString()}"
        })

        // Packet loss is printed as received, with no formatting, so 2.5 shows as "PERDA\n2.5%".
        viewModel.packetLossMetricData.observe(this, Observer { packetLossPercentage ->
            findViewById<TextView>(
                R.id.testRunnerPacketLossTextViewAndroid
            ).text = "PERDA\n$packetLossPercentage%"
        })

        // Same three metrics as above, but read from the simetbox data into the Simetbox views.
        viewModel.simetboxLatencyMetricData.observe(this, Observer { average ->
            findViewById<TextView>(
                R.id.testRunnerLatencyTextViewSimetbox
            ).text = "LATÊNCIA\n${average.toHumanRedableMicrossecondsString()}"
        })

        viewModel.simetboxJitterMetricData.observe(this, Observer { jitterDeviation ->
            findViewById<TextView>(
                R.id.testRunnerJitterTextViewSimetbox
            ).text = "JITTER\n${jitterDeviation.toHumanRedableMicrossecondsString()}"
        })

        viewModel.simetboxPacketLossMetricData.observe(this, Observer { packetLossPercentage ->
            findViewById<TextView>(
                R.id.testRunnerPacketLossTextViewSimetbox
            ).text = "PERDA\n$packetLossPercentage%"
        })
    }
}
