/*
 * Shows explanations of the measured metrics as collapsible sections. Each title TextView is
 * paired with its content TextView in a map, and tapping a title flips its content between GONE
 * and VISIBLE. Which sections start open comes from the layout. A close button finishes the
 * activity.
 */
package br.ralvaro.simet.androidma.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import br.ralvaro.simet.androidma.R

class MetricsExplanationActivity : AppCompatActivity() {

    // =========================================================================
    // Overridden Methods
    // =========================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metrics_explanation)

        // ======
        // = Configure TextView's visibilities
        // ======
        mapOf(
                findViewById<TextView>(R.id.metricsExplanationDownloadTitle) to
                        findViewById<TextView>(R.id.metricsExplanationDownloadContent),

                findViewById<TextView>(R.id.metricsExplanationUploadTitle) to
                        findViewById<TextView>(R.id.metricsExplanationUploadContent),

                findViewById<TextView>(R.id.metricsExplanationAboutSimetTitle) to
                        findViewById<TextView>(R.id.metricsExplanationAboutSimetContent),

                findViewById<TextView>(R.id.metricsExplanationLocalConectivityTitle) to
                        findViewById<TextView>(R.id.metricsExplanationLocalConectivityContent),

                findViewById<TextView>(R.id.metricsExplanationPacketLossTitle) to
                        findViewById<TextView>(R.id.metricsExplanationPacketLossContent),

                findViewById<TextView>(R.id.metricsExplanationLatencyTitle) to
                        findViewById<TextView>(R.id.metricsExplanationLatencyContent),

                findViewById<TextView>(R.id.metricsExplanationJitterTitle) to
                        findViewById<TextView>(R.id.metricsExplanationJitterContent)

        ).apply {
            // Destructuring takes only the key of each entry, so only titles get listeners; the
            // click handler finds the content by looking up the clicked view, which is the title,
            // in the same map.
            for ((title) in this) {
                title.setOnClickListener {
                    val visibility = this[it]?.visibility

                    // Only GONE and VISIBLE are switched, so a content view that is INVISIBLE, or
                    // a lookup that gives null, is left unchanged.
                    when (visibility) {
                        View.GONE -> this[it]?.visibility = View.VISIBLE
                        View.VISIBLE -> this[it]?.visibility = View.GONE
                    }
                }
            }
        }

        // ======
        // = Configure dismiss button
        // ======
        findViewById<Button>(R.id.metricsExplanationCloseButton).setOnClickListener {
            finish()
        }

    }

}
