/*
 * Runs a network measurement screen: on first creation it asks the view model to start the test
 * and fetches the device's last known location into the view model, then reacts to LiveData
 * updates. The status observer drives a rotating spinner whose tint changes per phase. On the
 * finished status it stops the spinner and, two seconds later, opens the result screen and closes
 * itself. The other observers format latency, jitter, packet loss and both bandwidth values into
 * text views. The pending result timer is shared between the status observer and onDestroy, which
 * cancels it.
 */
package br.ralvaro.simet.androidma.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.extensions.toHumanRedableBitsString
import br.ralvaro.simet.androidma.extensions.toHumanRedableMicrossecondsString
import br.ralvaro.simet.androidma.viewmodel.TestRunnerViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import org.koin.androidx.viewmodel.ext.android.viewModel

class TestRunnerActivity : AppCompatActivity() {

    val viewModel by viewModel<TestRunnerViewModel>()

    /**
     * Two full turns (720 degrees) around the view's own centre (0.5 of its width and height).
     * Duration, easing and infinite repetition are set in onCreate, before any status observer can
     * start it.
     */
    val spinnerAnimator = RotateAnimation(
        0f,
        720f,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
    )

    /**
     * Assigned in onCreate before getLatestPosition can run, as lateinit requires.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Holds the delayed navigation started on the finished status so onDestroy can cancel it; it
     * stays null until that status arrives.
     */
    private var resultTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_runner)

        fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(this)

        // Applies smooth circular border to the button
        findViewById<CardView>(R.id.testRunnerInnerButtonCardView).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener is removed first so this runs on the first layout pass only;
                    // the radius needs to be set once, when the heights are known.
                    findViewById<CardView>(R.id.testRunnerInnerButtonCardView).viewTreeObserver.removeOnGlobalLayoutListener(
                        this
                    )
                    // A radius of half the height turns each card into a pill or circle; for
                    // example, a 200 px tall card gets a radius of 100. The outer card is made
                    // visible only after this, so it never shows square corners.
                    findViewById<CardView>(R.id.testRunnerOuterButtonCardView).radius = findViewById<CardView>(R.id.testRunnerOuterButtonCardView).height / 2f
                    findViewById<CardView>(R.id.testRunnerInnerButtonCardView).radius = findViewById<CardView>(R.id.testRunnerInnerButtonCardView).height / 2f
                    findViewById<CardView>(R.id.testRunnerOuterButtonCardView).visibility = View.VISIBLE
                }
            })

        // Configure rotating loading spinner
        spinnerAnimator.apply {
            duration = 2000
            interpolator = AccelerateDecelerateInterpolator()
            fillAfter = true
            repeatCount = Animation.INFINITE
        }

        // Observers

        viewModel.statusLiveData.observe(this, Observer {
            findViewById<TextView>(R.id.testRunnerStatusTextView).text = getString(it)
            when (it) {
                R.string.testRunner_runningTwamp -> {
                    findViewById<ImageView>(R.id.testRunnerSpinnerImageView).imageTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.uploadOrange))
                    findViewById<ImageView>(R.id.testRunnerSpinnerImageView).startAnimation(
                        spinnerAnimator
                    )
                }
                R.string.testRunner_runningTcpbw -> findViewById<ImageView>(R.id.testRunnerSpinnerImageView).imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.latencyGreen)
                    )
                R.string.testRunner_runningGatewayPing -> findViewById<ImageView>(R.id.testRunnerSpinnerImageView).imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.jitterPurple))
                R.string.testRunner_finishingTest -> findViewById<ImageView>(R.id.testRunnerSpinnerImageView).imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.unfocusedGrey))
                R.string.testRunner_testFinished -> {
                    findViewById<ImageView>(R.id.testRunnerSpinnerImageView).clearAnimation()
                    // Both the total time and the tick interval are 2000 ms, so onTick has nothing
                    // to do and onFinish fires once after two seconds.
                    resultTimer = object: CountDownTimer(2000, 2000) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            startActivity(
                                Intent(
                                    this@TestRunnerActivity,
                                    TestResultActivity::class.java
                                )
                            )
                            // Finishing removes this screen, so going back from the result screen
                            // does not return to a completed test.
                            finish()
                        }
                    }.start()
                }
            }
        })

        viewModel.latencyLiveData.observe(this, Observer {
            findViewById<TextView>(R.id.testRunnerLatencyTextView).text =
                "LATÊNCIA" + "\n${it.toHumanRedableMicrossecondsString()}"
        })

        viewModel.jitterLiveData.observe(this, Observer {
            findViewById<TextView>(R.id.testRunnerJitterTextView).text =
                "JITTER" + "\n${it.toHumanRedableMicrossecondsString()}"
        })

        viewModel.packetLossLiveData.observe(this, Observer {
            findViewById<TextView>(R.id.testRunnerPacketLossTextView).text =
                "PERDA" + "\n$it%"
        })

        // The tx value fills the download views and the rx value below fills the upload views.
        // Each is split into a number and a unit shown in separate text views.
        viewModel.txBandwidthLiveData.observe(this, Observer {
            val bandwidthData = it.toHumanRedableBitsString()
            findViewById<TextView>(R.id.testRunnerDownloadMetricTextView).text = bandwidthData.value
            findViewById<TextView>(R.id.testRunnerDownloadUnitTextView).text = bandwidthData.unit
        })

        viewModel.rxBandwidthLiveData.observe(this, Observer {
            val bandwidthData = it.toHumanRedableBitsString()
            findViewById<TextView>(R.id.testRunnerUploadMetricTextView).text = bandwidthData.value
            findViewById<TextView>(R.id.testRunnerUploadUnitTextView).text = bandwidthData.unit
        })

        // This runs only on first creation. After a configuration change the view model is kept
        // and LiveData replays its latest values to the new observers, so the test is not started
        // twice.
        if (savedInstanceState == null) {
            viewModel.startTest()
            getLatestPosition()
        }

    }

    override fun onDestroy() {
        // A re-created screen gets the finished status again and starts its own timer.
        resultTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Checks location availability first, then permissions. If neither fine nor coarse location is
     * granted, it returns without doing anything. Otherwise it stores the last known location,
     * which can be null, in the view model for the test to use.
     */
    private fun getLatestPosition()
    {
        fusedLocationClient.locationAvailability.addOnSuccessListener {
            if (it.isLocationAvailable) {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // TODO: Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    return@addOnSuccessListener
                }
                fusedLocationClient.lastLocation.addOnSuccessListener {
                    viewModel.lastLocation = it
                }
            }
        }
    }
}
