/*
 * Runs one measurement screen. On first creation it asks the view model to start the test and
 * looks up the device's last known location. After that it copies each LiveData stream from the
 * view model into its text views. The status stream also drives the round spinner: the TWAMP stage
 * starts the rotation, and later stages only change its tint. The finished status stops the
 * rotation and arms a two-second timer that opens the result screen and closes this one. The timer
 * is kept in a field so that onDestroy can cancel it.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.content.res.ColorStateList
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
import br.ralvaro.simet.androidma.viewmodel.simetbox.SimetBoxTestRunnerViewModel

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import org.koin.androidx.viewmodel.ext.android.viewModel

class SimetBoxTestRunnerActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before getLatestPosition can read it, so a call to getLatestPosition
     * before onCreate would throw.
     */
    private lateinit var fusedLocationClient : FusedLocationProviderClient
    private val viewModel by viewModel<SimetBoxTestRunnerViewModel>()
    /**
     * Null until the finished status arrives; holds the pending delay before the result screen
     * opens.
     */
    private var resultTimer: CountDownTimer? = null

    /**
     * Two full turns (0 to 720 degrees) pivoting on the view's centre, which is half of its own
     * width and height; duration, easing and repeat are set in onCreate.
     */
    val spinnerAnimator : RotateAnimation = RotateAnimation(
        0F,
        720F,
        Animation.RELATIVE_TO_SELF,
        0.5F,
        Animation.RELATIVE_TO_SELF,
        0.5F
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_runner)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // draw loading button backgrounds
        findViewById<CardView>(R.id.testRunnerInnerButtonCardView)
            .viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            // Card heights are only known after layout, so the radius is set here. The listener
            // removes itself first so later layouts do not run this again. A radius of half the
            // height gives round ends; for example, a 120 px tall card gets a radius of 60f.
            override fun onGlobalLayout() {
                // remove observer
                findViewById<CardView>(R.id.testRunnerInnerButtonCardView)
                    .viewTreeObserver
                    .removeOnGlobalLayoutListener(this)
                // apply radius
                findViewById<CardView>(R.id.testRunnerOuterButtonCardView).radius =
                    findViewById<CardView>(R.id.testRunnerOuterButtonCardView).height / 2f
                // Only the outer card is made visible here, so the pill shape is never shown
                // before its radius is set.
                findViewById<CardView>(R.id.testRunnerInnerButtonCardView).radius =
                    findViewById<CardView>(R.id.testRunnerInnerButtonCardView).height / 2f
                // reveal views
                findViewById<CardView>(R.id.testRunnerOuterButtonCardView).visibility =
                    View.VISIBLE
            }

        })
        // configure spinner animations
        spinnerAnimator.duration = 2000L
        // Each 2000 ms cycle covers both turns, easing in and out, so the spinner visibly slows at
        // the end of every cycle.
        spinnerAnimator.interpolator = AccelerateDecelerateInterpolator()
        // With infinite repeat the view keeps rotating until clearAnimation runs on the finished
        // status; fillAfter keeps the last angle instead of snapping back.
        spinnerAnimator.fillAfter = true
        spinnerAnimator.repeatCount = Animation.INFINITE

        // track test progress
        viewModel.statusLiveData.observe(this, Observer {
            // show text
            findViewById<TextView>(R.id.testRunnerStatusTextView).text = getString(it)
            // tint/rotate progress indicators
            if (it == R.string.testRunner_runningTwamp) {
                // colour the spinner
                findViewById<ImageView>(R.id.testRunnerSpinnerImageView).imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.uploadOrange))
                // spin!
                findViewById<ImageView>(R.id.testRunnerSpinnerImageView)
                    .startAnimation(spinnerAnimator)
            } else if (it == R.string.testRunner_runningTcpbw) {
                // Only the tint changes, so the rotation started in the TWAMP stage keeps running
                // through the bandwidth and finishing stages.
                findViewById<ImageView>(R.id.testRunnerSpinnerImageView).imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.latencyGreen))
            } else if (it == R.string.testRunner_finishingTest) {
                findViewById<ImageView>(R.id.testRunnerSpinnerImageView).imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.unfocusedGrey))
            } else if (it == R.string.testRunner_testFinished){
                // Clear animation
                findViewById<ImageView>(R.id.testRunnerSpinnerImageView)
                    .clearAnimation()
                // The interval equals the total time, so onTick adds nothing and this acts as a
                // single 2-second delay before navigation.
                resultTimer = object: CountDownTimer(2000L, 2000L){
                    override fun onFinish() {
                        // start results activity
                        startActivity(Intent(this@SimetBoxTestRunnerActivity,
                            SimetBoxTestResultActivity::class.java))
                        // Finishing removes the runner from the back stack, so Back on the result
                        // screen does not return to a completed run.
                        finish()
                    }
                    override fun onTick(millisUntilFinished: Long) {
                        // noop
                    }
                }.start()
            }
        })

        // track twamp metrics and show in result view
        viewModel.latencyLiveData.observe(this, Observer {
            // The microsecond value is formatted by the extension; the label is fixed text above
            // it.
            findViewById<TextView>(R.id.testRunnerLatencyTextView).text =
                 "LATÊNCIA\n${it.toHumanRedableMicrossecondsString()}"
        })
        viewModel.jitterLiveData.observe(this, Observer {
            findViewById<TextView>(R.id.testRunnerJitterTextView).text =
                "JITTER\n${it.toHumanRedableMicrossecondsString()}"
        })
        // Packet loss is printed as given, with a percent sign appended and no rounding.
        viewModel.packetLossLiveData.observe(this, Observer {
            findViewById<TextView>(R.id.testRunnerPacketLossTextView).text =
                "PERDA\n$it%"
        })

        // Observe bandwidth metrics and show in ui
        viewModel.txBandwidthLiveData.observe(this, Observer {
            // The transmit figure fills the download views, with the number and its unit split
            // across two text views.
            val humanRedableString = it.toHumanRedableBitsString()
            findViewById<TextView>(R.id.testRunnerDownloadMetricTextView).text =
                humanRedableString.value
            findViewById<TextView>(R.id.testRunnerDownloadUnitTextView).text =
                humanRedableString.unit
        })

        // The receive figure fills the upload views in the same value/unit split.
        viewModel.rxBandwidthLiveData.observe(this, Observer {
            val humanRedableString = it.toHumanRedableBitsString()
            findViewById<TextView>(R.id.testRunnerUploadMetricTextView).text =
                humanRedableString.value
            findViewById<TextView>(R.id.testRunnerUploadUnitTextView).text =
                humanRedableString.unit
        })

        // start test
        if (savedInstanceState == null) {
            // Guarded by a null saved state, so recreation after a rotation neither restarts the
            // test nor repeats the location lookup.
            viewModel.startTest()
            // Update location
            getLatestPosition()
        }
    }

    override fun onDestroy() {
        // A re-created screen gets the finished status again and starts its own timer.
        resultTimer?.cancel()
        // Cancelling before super stops a timer left by this instance from opening the result
        // screen a second time.
        super.onDestroy()
    }

    /**
     * Lint is silenced here because the permission check happens inside the availability callback.
     */
    @SuppressLint("MissingPermission")
    private fun getLatestPosition(){
        // The lookup is asynchronous. If location is unavailable, or neither location permission
        // is granted, viewModel.lastLocation is left unchanged.
        fusedLocationClient.locationAvailability.addOnSuccessListener { locationAvailability ->
            if (locationAvailability.isLocationAvailable) {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return@addOnSuccessListener
                }
                // The stored value can be null when the provider has no cached fix.
                fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                    viewModel.lastLocation = location
                }
            }
        }
    }
}
