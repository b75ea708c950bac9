/*
 * Acts as a launch screen with no layout of its own. It asks the view model which activity to
 * open, starts the Intent it delivers and then finishes, so the splash is not left on the back
 * stack.
 */
package br.ralvaro.simet.androidma.view

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import br.ralvaro.simet.androidma.viewmodel.SplashViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity : AppCompatActivity() {

    // =========================================================================
    // Injected Properties
    // =========================================================================
    private val viewModel: SplashViewModel by viewModel()


    // =========================================================================
    // Lifecycle Methods
    // =========================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Start the activity chosen by the ViewModel and close this one
        viewModel.determineStartActivity(this).observe(this, Observer {
            startActivity(it)
            finish()
        })

    }

}
