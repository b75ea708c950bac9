/*
 * Lists SIMETBox devices in a ListView, one row per box showing its IP address and description.
 * getView reuses a recycled row and its tagged holder, copies the current box's values into the
 * holder, and then writes them to the row's two TextViews.
 */
package br.ralvaro.simet.androidma.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.model.simetbox.SimetBox

class SimetboxAdapter(private val context: Context, private val simetboxes: List<SimetBox>) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return simetboxes.size
    }


    override fun getItem(position: Int): Any {
        return simetboxes[position]
    }


    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder


        if (convertView == null) {


            view = inflater.inflate(R.layout.list_simetbox_item, parent, false)


            viewHolder = ViewHolder()
        } else {


            view = convertView
            // A recycled row carries the holder stored under the viewHolder key by an earlier
            // getView.
            viewHolder = view.getTag(R.integer.viewHolder) as ViewHolder
        }

        // Recycled views must show the box at the current position
        viewHolder.description = simetboxes[position].description
        viewHolder.ipAddress = simetboxes[position].ipAddress

        view.setTag(R.integer.viewHolder, viewHolder)

        val macAddressTextView = view.findViewById<TextView>(R.id.listSimetboxItemMacAddress)
        // The listSimetboxItemMacAddress view displays the box's IP address.
        macAddressTextView.text = viewHolder.ipAddress

        val descriptionTextView = view.findViewById<TextView>(R.id.listSimetboxItemDescription)
        // A null description falls back to the label SIMETBox.
        descriptionTextView.text = viewHolder.description?: "SIMETBox"

        return view
    }

    /**
     * Caches strings rather than views, so both TextViews are looked up again on every getView
     * call.
     */
    private class ViewHolder {

        var description: String? = null
        lateinit var ipAddress: String
    }
}
