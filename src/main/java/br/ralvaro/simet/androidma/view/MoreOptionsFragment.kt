/*
 * Inflates a list of further options and opens a web page in the browser for the rows whose
 * adapter ids are 0, 1 and 2. The listener is set in onCreateView, so it is attached again each
 * time the view is re-created.
 */
package br.ralvaro.simet.androidma.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment

import br.ralvaro.simet.androidma.R

class MoreOptionsFragment : Fragment() {

    // =========================================================================
    // Overridden Methods
    // =========================================================================
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        val view = inflater.inflate(R.layout.fragment_more_options, container, false)

        // ======
        // = Configure ListView
        // ======
        val listView = view.findViewById<ListView>(R.id.moreOptionsListView)

        // Matching uses the adapter's item id, not the position; for an adapter whose ids equal
        // positions, the first three rows open the three pages.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, id ->
            when {
                id == 0L -> {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://project-site.example/projetos/")))
                }
                id == 1L -> {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://project-site.example/projetos/faq.html")))
                }
                id == 2L -> {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://project-site.example/projetos/privacidade.html")))
                }
                id == 3L -> {

                }
                id >= 3L -> {

                }
            }

        }

        return view
    }

}
