/*
 * Hosts the main screen, where a bottom navigation bar swaps one of three fragments into a single
 * container. The options menu opens outside pages, the box list screen and, when the view model
 * reports debug mode, an extra debug item. onCreate first asks for fine location permission,
 * showing a rationale dialog when Android says one is due. It then wires the bottom bar listener
 * before selecting the start item, so that the listener loads the dashboard. The view model is
 * asked to load all tests on every resume, and the debug item copies two files from the app's
 * files directory to the clipboard.
 */
package br.ralvaro.simet.androidma.view

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.SimetApplication
import br.ralvaro.simet.androidma.view.simetbox.SimetBoxListActivity
import br.ralvaro.simet.androidma.viewmodel.MainNavigationViewModel

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.File
import java.io.FileNotFoundException

import org.koin.androidx.viewmodel.ext.android.viewModel

class MainNavigationActivity : AppCompatActivity() {

    // =========================================================================
    // Injected Properties
    // =========================================================================
    val viewModel: MainNavigationViewModel by viewModel()


    // =========================================================================
    // Properties
    // =========================================================================
    private var fusedLocationClient: FusedLocationProviderClient? = null


    // =========================================================================
    // Lifecycle Methods
    // =========================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_navigation)

        val context = this

        // Check if location permission has been granted, and request it otherwise.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This is true after the user has refused once; the request then goes out only when Ok
            // is tapped in the dialog, otherwise it is made at once. Both paths use request code
            // 20.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(getString(R.string.locationRequestDialog_title))
                        .setMessage(R.string.locationRequestDialog_rationale)
                        .setPositiveButton("Ok") { _, _ ->
                            ActivityCompat.requestPermissions(this,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                    20)
                        }
                        .show()
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        20)
            }
        }

        // Configure listener for BottomNavigationView
        findViewById<BottomNavigationView>(R.id.mainNavigationBottomNavigationView).setOnNavigationItemSelectedListener({
            // Any item id other than the three known ones gets a plain empty Fragment, so the
            // container is still replaced.
            val fragment = when (it.itemId) {
                R.id.mainBottomNavigationStart -> DashboardFragment()
                R.id.mainBottomNavigationTests -> TestsListFragment()
                R.id.mainBottomNavigationOthers -> TestSetupFragment()
                else -> Fragment()
            }
            // Each selection builds a new fragment and replace drops whatever the container held,
            // so no fragment state carries over between tabs.
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.mainNavigationView, fragment)
            fragmentTransaction.commit()
            // Returning true tells the bar to show the tapped item as selected.
            true
        })

        // Remove elevation from ActionBar
        supportActionBar?.elevation = 0f

        // Select the start item as default
        findViewById<BottomNavigationView>(R.id.mainNavigationBottomNavigationView).selectedItemId = R.id.mainBottomNavigationStart

        // Start a test right away if the launching intent asks for it, once: a re-created screen
        // keeps the same intent
        if (savedInstanceState == null && intent.getBooleanExtra("shouldStartTest", false)) {
            startActivity(Intent(context, TestQuickSetupActivity::class.java))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main_activity, menu)

        // The debug item is added after the XML menu is inflated; its id Menu.FIRST + 8000 must
        // match the branch in onOptionsItemSelected or the tap is ignored.
        if (viewModel.isDebugEnabled()) {
            menu?.add(0, Menu.FIRST + 8000, Menu.NONE, R.string.menu_debug_mode)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuMainActivityAbout -> {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://measure-portal.example/about/")))
            }

            R.id.menuMainActivityFAQ -> {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://measure-portal.example/faq/")))
            }

            R.id.menuMainActivityPrivacy -> {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://project-site.example/projetos/privacidade-android.html")))
            }

            R.id.menuMainActivitySimetbox -> {
                startActivity(Intent(this, SimetBoxListActivity::class.java))
            }

            Menu.FIRST + 8000 -> { copyDebugInfoToClipboard() }
        }

        // True is returned for every id, including ones no branch handles, so the event is always
        // reported as consumed.
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return to this screen, so the test list is reloaded
        // each time.
        viewModel.getAllTests()
    }


    // =========================================================================
    // Other Methods
    // =========================================================================
    fun copyDebugInfoToClipboard() {

        // Both texts start empty so that a missing file still gives a clipboard text with both
        // headers.
        var tcpbwOut = ""
        var tcpbwErr = ""
        val tcpbwOutFilename = SimetApplication.instance.filesDir.toString() + "/tcpbw.out"
        val tcpbwErrFilename = SimetApplication.instance.filesDir.toString() + "/tcpbw.err"
        // The error file is read first; if it is missing, the exception jumps past the second
        // read, so the output section stays empty even when tcpbw.out exists. Only
        // FileNotFoundException is caught, and any other read error propagates.
        try {
            tcpbwErr = File(tcpbwErrFilename).readText()
            tcpbwOut = File(tcpbwOutFilename).readText()
        } catch (e: FileNotFoundException) { }

        val finalText = "========== TWAMP.OUT ==========\n" +
                tcpbwOut + "\n" +
                "========== TCPBW.ERR ==========\n" +
                tcpbwErr + "\n"

        // Get android clipboard handler
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Setting primaryClip replaces what the clipboard held with a plain-text clip labelled
        // DebugInfo.
        clipboard.primaryClip = ClipData.newPlainText("DebugInfo", finalText)

        Toast.makeText(this, "Informações de debug copiadas para a clipboard!", Toast.LENGTH_LONG).show()
    }

}
