/*
 * Debug screen that drives a ConnectivityQualityWidget from three buttons. Two buttons flip a
 * local flag and push it into the widget's gateway or internet warning, and the third asks the
 * widget to toggle its gateway.
 */
package br.ralvaro.simet.androidma.view

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.component.ConnectivityQualityWidget

class WidgetDebugActivity : AppCompatActivity() {
    /**
     * Records the warning state last sent to the widget; both flags start false, so the first tap
     * on each button turns its warning on.
     */
    var gatewayEnabled: Boolean = false
    var internetEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teste_widget)

        findViewById<Button>(R.id.widgetGatewayErrorButton).setOnClickListener {
            gatewayEnabled = !gatewayEnabled
            findViewById<ConnectivityQualityWidget>(R.id.widgetConectividade).setGatewayWarningEnabled(
                gatewayEnabled)
        }

        findViewById<Button>(R.id.widgetInternetErrorButton).setOnClickListener {
            internetEnabled = !internetEnabled
            findViewById<ConnectivityQualityWidget>(R.id.widgetConectividade).setInternetWarningEnabled(internetEnabled)
        }

        findViewById<Button>(R.id.widgetToggleRouter).setOnClickListener {
            findViewById<ConnectivityQualityWidget>(R.id.widgetConectividade).toggleGateway()
        }
    }
}
