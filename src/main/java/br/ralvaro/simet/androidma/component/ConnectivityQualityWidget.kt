/*
 * Compound view that inflates a connectivity-quality layout into itself and lets callers show or
 * hide its parts by view id. The warning setters switch icons between VISIBLE and INVISIBLE, so
 * their space stays reserved. toggleGateway uses GONE, which removes the gateway icon and its
 * separator from the layout.
 */
package br.ralvaro.simet.androidma.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import br.ralvaro.simet.androidma.R

class ConnectivityQualityWidget @JvmOverloads constructor(
    private val ctx: Context,
    private val attributeSet: AttributeSet? = null,
    private val defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attributeSet, defStyleAttr) {

    /**
     * Read and flipped only by toggleGateway; assigning it directly changes no view.
     */
    var isGatewayEnabled = true

    init {
        (ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.compound_connectivity_quality_widget, this)
    }

    fun setGatewayWarningEnabled(enabled: Boolean) {
        findViewById<ImageView>(R.id.compConnectivityWarningGatewayImageView).visibility =
            if (enabled)
                View.VISIBLE
            else
                View.INVISIBLE
    }

    fun setInternetWarningEnabled(enabled: Boolean) {
        findViewById<ImageView>(R.id.compConnectivityWarningInternetImageView).visibility =
            if (enabled)
                View.VISIBLE
            else
                View.INVISIBLE
    }

    fun toggleGateway() {
        isGatewayEnabled = !isGatewayEnabled

        val separator = findViewById<View>(R.id.compConnectivitySeparatorOne)
        val imageView = findViewById<ImageView>(R.id.compConnectivityWidgetGatewayImageView)

        imageView.visibility = if (isGatewayEnabled)
            View.VISIBLE
        else
            View.GONE

        // Copying the icon's visibility keeps the separator in step, e.g. the first toggle from
        // true makes both GONE.
        separator.visibility = imageView.visibility
    }


}
