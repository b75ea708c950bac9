/*
 * Feeds a ListView with one row per stored test report, showing download and upload bandwidth,
 * latency, jitter, packet loss and the start date. For each row, getView takes the report's
 * android_tcpbw and android_twamp step results, parses their tables with Tcpbw and Twamp, and
 * formats the aggregates. A missing step shows "--" in its fields. Rows are recycled, and their
 * TextView lookups are cached in a holder kept as a view tag.
 */
package br.ralvaro.simet.androidma.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.extensions.dateString
import br.ralvaro.simet.androidma.extensions.toHumanRedableBitsString
import br.ralvaro.simet.androidma.extensions.toHumanRedableMicrossecondsString
import br.ralvaro.simet.androidma.model.lmapReport.TestReportWithStepResults
import br.ralvaro.simet.androidma.model.lmapReport.TestStepResult
import br.ralvaro.simet.networkutils.Tcpbw
import br.ralvaro.simet.networkutils.Twamp
import java.util.ArrayList

class LMAPReportAdapter(private val context: Context, private val reports: ArrayList<TestReportWithStepResults>) :
    BaseAdapter() {

    /**
     * Resolved once from the context and reused for every row.
     */
    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return reports.size
    }


    override fun getItem(position: Int): Any {
        return reports[position]
    }


    /**
     * Ids are list positions, not report ids; the report id travels as a view tag instead.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View?
        val viewHolder: ResultViewHolder
        // The cast is needed because getItem returns Any.
        val report = this.getItem(position) as TestReportWithStepResults

        // getRowBy selects a step result by test name; null means the report has no such step, and
        // its fields get placeholders below.
        var twamp: TestStepResult? = report.getRowBy("android_twamp")
        var tcpbw: TestStepResult? = report.getRowBy("android_tcpbw")

        val testReport = report.report



        // A fresh row resolves its six TextViews once, while a recycled row takes the cached
        // holder from its tag, so findViewById is not repeated while scrolling.
        if (convertView == null) {


            view = inflater.inflate(R.layout.list_test_item, parent, false)


            viewHolder = ResultViewHolder()
            viewHolder.downloadSpeed = view!!.findViewById<TextView>(R.id.listTestDownloadTextView)
            viewHolder.uploadSpeed = view.findViewById<TextView>(R.id.listTestUploadTextView)
            viewHolder.date = view.findViewById<TextView>(R.id.listTestDateTextView)
            viewHolder.latency = view.findViewById<TextView>(R.id.listTestLatencyTextView)
            viewHolder.jitter = view.findViewById<TextView>(R.id.listTestJitterTextView)
            viewHolder.packetLoss = view.findViewById<TextView>(R.id.listTestPacketLossTextView)


        } else {


            view = convertView

            viewHolder = view.getTag(R.integer.viewHolder) as ResultViewHolder
        }

        view.setTag(R.integer.viewHolder, viewHolder)
        // Overwritten on every call so that a recycled row carries the current report's id and not
        // the id of the row it last showed.
        view?.setTag(R.integer.reportId, testReport.reportId)

        if(tcpbw != null) {
            var tcpbwList = Tcpbw.parseTcpbwOutput(tcpbw.table)
            // The mean bandwidth per direction, computed over the parsed tcpbw rows and formatted
            // as a bit rate.
            viewHolder.downloadSpeed?.text =  Tcpbw.getMeanBandwidthFor("download", tcpbwList).toHumanRedableBitsString().toString()
            viewHolder.uploadSpeed?.text = Tcpbw.getMeanBandwidthFor("upload", tcpbwList).toHumanRedableBitsString().toString()
        } else {
            viewHolder.downloadSpeed?.text =  "--"
            viewHolder.uploadSpeed?.text = "--"
        }

        if(twamp != null) {
            var twampList = Twamp.parseTwampOutput(twamp.table)

            viewHolder.latency?.text = Twamp.getMeanLatency(twampList).toHumanRedableMicrossecondsString()
            viewHolder.jitter?.text = Twamp.getJitter(twampList).toHumanRedableMicrossecondsString()
            // The packet-loss value is shown with a percent sign appended.
            viewHolder.packetLoss?.text = "${Twamp.getPacketLoss(twampList)}%"
        } else {
            viewHolder.latency?.text = "--"
            viewHolder.jitter?.text = "--"
            viewHolder.packetLoss?.text = "--"
        }

        viewHolder.date?.text = testReport.startDate.dateString

        return view
    }

    /**
     * Holds the row's TextViews; the fields are nullable because findViewById returns null for an
     * id absent from the layout.
     */
    private class ResultViewHolder() {

        var downloadSpeed: TextView? = null
        var uploadSpeed: TextView? = null
        var date: TextView? = null
        var latency:TextView? = null
        var jitter:TextView? = null
        var packetLoss:TextView? = null
    }

    private class ViewHolder() {

        lateinit var downloadSpeed: String
        lateinit var uploadSpeed: String
        lateinit var date: String
        lateinit var latency:String
        lateinit var jitter:String
        lateinit var packetLoss:String
    }
}
