/*
 * Shows the results of a finished measurement. onCreate observes each view-model LiveData and
 * writes its value into its own text, image or web view, so the screen fills in as values arrive.
 * The locality name from localityData is kept in a field so the "new test" card can pass it to
 * TestQuickSetupActivity as preferredLocality, together with a bandwidth flag derived from whether
 * the connection is metered. The options menu can render a separate report layout onto a single
 * PDF page and hand the file to a share intent.
 */
package br.ralvaro.simet.androidma.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.extensions.BitsData
import br.ralvaro.simet.androidma.extensions.dateString
import br.ralvaro.simet.androidma.extensions.toHumanRedableBitsString
import br.ralvaro.simet.androidma.extensions.toHumanRedableMicrossecondsString
import br.ralvaro.simet.androidma.utils.NetworkUtils
import br.ralvaro.simet.androidma.viewmodel.TestResultViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import org.koin.androidx.viewmodel.ext.android.viewModel

class TestResultActivity : AppCompatActivity() {

    private val viewModel: TestResultViewModel by viewModel()

    /**
     * Set only by the localityData observer; if that has not fired yet, a new test is started with
     * an empty preferredLocality.
     */
    var localityName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_result)

        viewModel.measurementStartDateLiveData.observe(this, Observer {
            findViewById<TextView>(R.id.testResultDateTimeTextView).text =
                    getString(R.string.testRunner_testDate, it.dateString)
        })

        viewModel.latencyMetricData.observe(this, Observer {
            findViewById<TextView>(R.id.testResultLatencyTextView).text = "LATÊNCIA\n" + it.toHumanRedableMicrossecondsString()
        })

        // Values below 1000 show the fixed sub-millisecond text instead of a formatted number;
        // e.g. 850 shows that string while 1500 is passed to the formatter.
        viewModel.jitterMetricData.observe(this, Observer { jitter ->
            if (jitter < 1000) {
                findViewById<TextView>(R.id.testResultJitterTextView).text = "JITTER\n" + getString(R.string.testResult_subMilliJitter)
            } else {
                findViewById<TextView>(R.id.testResultJitterTextView).text = "JITTER\n" + jitter.toHumanRedableMicrossecondsString()
            }
        })

        viewModel.packetLossMetricData.observe(this, Observer {
            findViewById<TextView>(R.id.testResultPacketLossTextView).text = "PERDA\n" + it + "%"
        })

        viewModel.downloadMetricData.observe(this, Observer {
            val bitsData: BitsData = it.toHumanRedableBitsString()
            findViewById<TextView>(R.id.testResultDownloadMetricTextView).text = bitsData.value
            findViewById<TextView>(R.id.testResultDownloadUnitTextView).text = bitsData.unit
        })

        viewModel.uploadMetricData.observe(this, Observer {
            val bitsData: BitsData = it.toHumanRedableBitsString()
            findViewById<TextView>(R.id.testResultUploadMetricTextView).text = bitsData.value
            findViewById<TextView>(R.id.testResultUploadUnitTextView).text = bitsData.unit
        })

        // The bandwidth chart web view is configured and made visible only when hasTcpbwInfo is
        // true; otherwise it keeps the visibility set by the layout.
        viewModel.testDataAvailabilityData.observe(this, Observer { availableDataInfo ->
            if (availableDataInfo.hasTcpbwInfo) {
                val summaryView = findViewById<WebView>(R.id.testResultWebviewBandwidth)
                configureWebview(summaryView, "file:///android_asset/render-result-chart.html")
                findViewById<WebView>(R.id.testResultWebviewBandwidth).visibility = View.VISIBLE
            }

        })

        viewModel.localityData.observe(this, Observer { locality ->
            findViewById<TextView>(R.id.testResultServerTextView).text = getString(R.string.testResult_serverLabel, locality)
            localityName = locality
        })

        // On a stable connection only the text changes, and the image keeps its layout default.
        viewModel.unstableConnectionData.observe(this, Observer { isConnectionUnstable ->
            if (isConnectionUnstable) {
                findViewById<ImageView>(R.id.testResultConnectivityImageView).setImageResource(R.drawable.bad_connectivity)
                findViewById<TextView>(R.id.testResultConnectivityTextView).setText(R.string.testResult_unstableConnection)
            } else {
                findViewById<TextView>(R.id.testResultConnectivityTextView).setText(R.string.testResult_stableConnection)
            }
        })

        // finish() after startActivity removes this result screen, so the new setup flow replaces
        // it instead of stacking on top of it.
        findViewById<CardView>(R.id.testResultNewTestCardView).setOnClickListener {
            val isMeteredConnection = NetworkUtils.isConnectionMetered(this)
            val newMeasureIntent = Intent(this, TestQuickSetupActivity::class.java)
            newMeasureIntent.putExtra("shouldTestBandwidth", !isMeteredConnection) // Don't test bandwidth if connection is metered
            newMeasureIntent.putExtra("preferredLocality", localityName)
            startActivity(newMeasureIntent)
            finish()
        }

        findViewById<ImageView>(R.id.testResultCloseImageView).setOnClickListener {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_test_result, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The home item closes the screen just like the close icon, the PDF item builds and shares the
     * report, and any other item falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menuTestResultGeneratePdf -> {
                generatePdfReport()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun generatePdfReport(){
        // PdfDocument page sizes are in PostScript points (1/72 inch), so 595 by 842 gives an A4
        // page.
        val pageWidth = 595
        val pageHeight = 842

        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
        val pdfDocument = PdfDocument()

        val pdfPage = pdfDocument.startPage(pageInfo)

        val inflaterService = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The report layout is inflated without a parent and is never attached to a window, so it
        // must be measured and laid out by hand to the exact canvas size before draw(); without
        // that step it would have zero size and draw nothing.
        val view = inflaterService.inflate(R.layout.pdf_measurement_report, null)

        view.measure(
                View.MeasureSpec.makeMeasureSpec(pdfPage.canvas.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pdfPage.canvas.height, View.MeasureSpec.EXACTLY))

        view.layout(0, 0, pdfPage.canvas.width, pdfPage.canvas.height)
        view.draw(pdfPage.canvas)

        pdfDocument.finishPage(pdfPage)

        // Every export writes to the same reports/report.pdf under filesDir, so each new report
        // overwrites the previous one; mkdirs and createNewFile just return false when the
        // directory or file already exists.
        val reportPath =  File(application.filesDir, "reports")
        val reportFile = File(reportPath,"report.pdf")

        reportPath.mkdirs()
        reportFile.createNewFile()

        // use closes the stream even if writeTo throws, but the document itself is closed only
        // after a successful write.
        FileOutputStream(reportFile).use { pdfDocument.writeTo(it) }
        pdfDocument.close()

        val shareIntent = Intent(Intent.ACTION_SEND)
        val context = this
        // The file is shared as a FileProvider content URI whose authority is the package name
        // plus ".provider". That authority must match a provider declared for this app, with a
        // path that covers filesDir/reports.
        val fileUri = FileProvider.getUriForFile(context, context.applicationContext.packageName+".provider", reportFile)
        shareIntent.setType("application/pdf")
        shareIntent.putExtra(Intent.EXTRA_STREAM,fileUri)
        startActivity(shareIntent)

    }

    /**
     * JavaScript and file-URL access are enabled so the bundled HTML asset can run its script. The
     * view model is exposed to that script under the name "Simet", so the page reads result data
     * through the view-model methods marked for JavaScript access.
     */
    private fun configureWebview(webview: WebView, url: String) {
        with(webview.settings) {
            javaScriptEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
        }

        webview.addJavascriptInterface(viewModel, "Simet")

        webview.loadUrl(url)
        // A transparent background lets the card behind the chart show through the page.
        webview.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Serves fragments from the given list by position, so the page count always equals the list
     * size.
     */
    private inner class WebviewPagerAdapter(fm: FragmentManager,
                                            val fragments: ArrayList<Fragment>) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getCount(): Int {
            return fragments.size
        }
    }

    /**
     * Public with a single View parameter, the signature that the android:onClick layout attribute
     * requires.
     */
    fun onAboutClick(v: View) {
        startActivity(Intent(this, MetricsExplanationActivity::class.java))
    }
}
