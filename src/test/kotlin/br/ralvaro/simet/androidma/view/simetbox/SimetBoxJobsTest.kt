/*
 * Drives the SIMET box screens against a BoxStandIn that registers itself as the device's gateway
 * and keeps its configuration. That configuration is read back through box.option(config, section,
 * option). Before each test, a SimetBox for the box's address is put in SimetboxSelector with its
 * root login, so the detail and configuration screens can be started directly. Only the list test
 * clears it and goes through login. Each test starts a screen and waits with waitUntil for values
 * loaded in the background. It then edits fields and applies them, and checks both what the box
 * stored and what the screen shows when opened again.
 */
package br.ralvaro.simet.androidma.view.simetbox

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.model.simetbox.SimetBox
import br.ralvaro.simet.androidma.repository.SimetboxRepository
import br.ralvaro.simet.androidma.repository.selector.SimetboxSelector
import br.ralvaro.simet.androidma.view.MainNavigationActivity
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.BoxStandIn

/**
 * This class does not extend MeasuringTest; it brings up its own box in boxUp and closes it in
 * boxDown.
 */
@RunWith(RobolectricTestRunner::class)
class SimetBoxJobsTest {
    /**
     * A new box is made for each test, so changes applied in one test do not show in another.
     */
    private lateinit var box: BoxStandIn

    @Before fun boxUp() {
        box = BoxStandIn()
        box.becomeGateway(RuntimeEnvironment.getApplication())
        // root/admin matches the box's starting password, which job22 checks before changing it.
        SimetboxSelector.selectedSimetBox = SimetBox(box.address).apply {
            rootUser = "root"; rootPassword = "admin"; description = box.description()
        }
    }

    /**
     * Closes the box and stops Koin after each test.
     */
    @After fun boxDown() { box.close(); stopKoin() }

    /**
     * Works like waitFor but with a 20 s limit and fails as an assertion. Each pass idles the main
     * looper and sleeps 20 ms so background replies can post back.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Waits for a dialog newer than [before]; returns it and the view it was given. */
    private fun newDialog(before: android.app.Dialog?): Pair<AlertDialog, android.view.View> {
        // Dialogs are compared by identity: the previous dialog stays the latest until a new one
        // is shown. before may be null if no dialog was shown yet.
        waitUntil { ShadowDialog.getLatestDialog() !== before }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The custom view is the first child of appcompat's custom frame. The !! fails the test if
        // the dialog has no such frame.
        return dialog to dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0)
    }

    /**
     * Uses an empty Intent by default, for screens that need no extras.
     */
    private inline fun <reified T : Activity> start(intent: Intent = Intent()) =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    @Test fun job17_gatewayBoxListedAndOpenedOnlyWithItsPassword() {
        // Cleared so that the selection can only come from a successful login in the list.
        SimetboxSelector.selectedSimetBox = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = start<MainNavigationActivity>()
        shadowOf(main).clickMenuItem(R.id.menuMainActivitySimetbox)
        val list = start<SimetBoxListActivity>(shadowOf(main).nextStartedActivity)
        val listView = list.findViewById<ListView>(R.id.simetboxListListView)
        // Exactly one box, the gateway, is expected in the list.
        waitUntil { listView.adapter?.count == 1 }
        // The row is built straight from the adapter, so its texts can be checked and the same
        // view passed to the click.
        val row = listView.adapter.getView(0, null, listView)
        assertEquals("Roteador da sala", row.findViewById<TextView>(R.id.listSimetboxItemDescription).text.toString())
        assertEquals(box.address, row.findViewById<TextView>(R.id.listSimetboxItemMacAddress).text.toString())

        for (password in listOf("errada", "admin")) {
            // Recorded before each click, so newDialog waits for the dialog that this click opens.
            val before = ShadowDialog.getLatestDialog()
            listView.performItemClick(row, 0, 0)
            val (dialog, field) = newDialog(before)
            (field as EditText).setText(password)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            if (password == "errada") {
                // A wrong password toasts, starts nothing and leaves the selection empty.
                waitUntil { ShadowToast.getTextOfLatestToast() == "Senha incorreta" }
                assertNull(shadowOf(list).nextStartedActivity)
                assertNull(SimetboxSelector.selectedSimetBox)
            }
        }
        // peek waits without taking the intent; the next line takes it.
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals(SimetBoxDetailActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        // Logging in with the right password selected the box at its address.
        assertEquals(box.address, SimetboxSelector.selectedSimetBox!!.ipAddress)
    }

    @Test fun job18_detailShowsAndChangesDescriptionAndOpensEachOption() {
        val detail = start<SimetBoxDetailActivity>()
        val agentId = detail.findViewById<TextView>(R.id.simetboxDetailsAgentId)
        // The agent id is loaded in the background, while the description comes from the preset
        // selection.
        waitUntil { agentId.text.isNotEmpty() }
        assertEquals("A4:B1:C2:D3:E4:F5", agentId.text.toString())

        val description = detail.findViewById<TextView>(R.id.simetboxDetailsDescription)
        assertEquals("Roteador da sala", description.text.toString())
        var before = ShadowDialog.getLatestDialog()
        description.performClick()
        val (descriptionDialog, descriptionField) = newDialog(before)
        (descriptionField as EditText).setText("Roteador do escritório")
        descriptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { description.text.toString() == "Roteador do escritório" }
        // The new description is written to the box under the system config.
        assertEquals("Roteador do escritório", box.option("system", "cfg01e48a", "description"))

        val options = detail.findViewById<ListView>(R.id.simetboxDetailsListView)
        // Items are clicked by their position in listViewOptions, looked up by label.
        fun choose(label: String) = options.performItemClick(null, detail.listViewOptions.indexOf(label), 0)
        // These four options open their screens directly.
        mapOf("Configurar LAN" to SimetBoxLanConfigActivity::class.java,
            "Realizar teste conjunto (TWAMP)" to SimetBoxTestSetupActivity::class.java,
            "Alterar a senha do usuário root" to SimetBoxPasswordChangeActivity::class.java,
            "Status do motor SIMET-MA" to SimetBoxEngineStatusActivity::class.java).forEach { (label, screen) ->
            choose(label)
            assertEquals(screen.name, shadowOf(detail).nextStartedActivity.component!!.className)
        }
        // WLAN and WAN first ask for the interface, labelled by radio band / WAN kind
        mapOf("Configurar WLAN" to listOf("[2.4GHz] Casa", "[5GHz] Casa-5G", "default_radio1"),
            "Configurar WAN" to listOf("WAN - IPv4", "WAN - IPv6", "wan6")).forEach { (label, expected) ->
            before = ShadowDialog.getLatestDialog()
            choose(label)
            val (dialog, spinner) = newDialog(before)
            spinner as Spinner
            // Only the first two labels are shown. The third entry is the iface the second label
            // maps to: [5GHz] Casa-5G maps to default_radio1, and WAN - IPv6 to wan6.
            assertEquals(expected.take(2), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
            spinner.setSelection(1)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling lets the OK handler start the configuration screen.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(expected[2], shadowOf(detail).nextStartedActivity.getStringExtra("iface"))
        }
        choose("Fechar")
        // Choosing Fechar finishes the detail screen.
        assertTrue(detail.isFinishing)

        box.simetboxId = null // an engine that does not give the box's id
        val other = start<SimetBoxDetailActivity>().findViewById<TextView>(R.id.simetboxDetailsAgentId)
        // When the engine gives no id, the agent id shows --.
        waitUntil { other.text.toString() == "--" }
    }

    @Test fun job19_wlanReadAndApplied() {
        // default_radio0 is read as SSID Casa, with WPA2-PSK, its key, and the interface enabled.
        val wlan = start<SimetBoxWlanConfigActivity>(Intent().putExtra("iface", "default_radio0"))
        val ssid = wlan.findViewById<EditText>(R.id.simetboxWlanConfigSSIDEditText)
        waitUntil { ssid.text.toString() == "Casa" }
        assertEquals("segredo123", wlan.findViewById<EditText>(R.id.simetboxWlanConfigPskEditText).text.toString())
        val security = wlan.findViewById<RadioGroup>(R.id.simetboxWlanConfigSecurityRadioGroup)
        assertEquals(R.id.simetboxWlanConfigWPA2PSK, security.checkedRadioButtonId)
        val disabled = wlan.findViewById<CheckBox>(R.id.simetboxWlanConfigDisabledCheckbox)
        assertFalse(disabled.isChecked)

        ssid.setText("Casa Nova")
        security.check(R.id.simetboxWlanConfigOpenSecurity)
        disabled.isChecked = true
        wlan.findViewById<Button>(R.id.simetboxWlanConfigApplyButton).performClick()
        waitUntil { wlan.isFinishing }
        // Open security is written as encryption none, and the checked disabled box as 1.
        assertEquals(listOf("Casa Nova", "none", "1"),
            listOf("ssid", "encryption", "disabled").map { box.option("wireless", "default_radio0", it) })

        // an open network has no key option
        val open = start<SimetBoxWlanConfigActivity>(Intent().putExtra("iface", "default_radio1"))
        waitUntil { open.findViewById<EditText>(R.id.simetboxWlanConfigSSIDEditText).text.toString() == "Casa-5G" }
        // With no key option stored, the key field stays empty and open security is selected.
        assertEquals("", open.findViewById<EditText>(R.id.simetboxWlanConfigPskEditText).text.toString())
        assertEquals(R.id.simetboxWlanConfigOpenSecurity, open.findViewById<RadioGroup>(R.id.simetboxWlanConfigSecurityRadioGroup).checkedRadioButtonId)
    }

    @Test fun job20_wanReadAndApplied() {
        val wan = start<SimetBoxWanConfigActivity>(Intent().putExtra("iface", "wan"))
        val user = wan.findViewById<EditText>(R.id.simetboxWanConfigPppoeUserEditText)
        waitUntil { user.text.toString() == "cliente" }
        val protocol = wan.findViewById<RadioGroup>(R.id.simetboxWanConfigProtocolV4RadioGroup)
        // The wan section is read as PPPoE, with its user and password.
        assertEquals(R.id.simetboxWanConfigPppoe, protocol.checkedRadioButtonId)
        assertEquals("provedor", wan.findViewById<EditText>(R.id.simetboxWanConfigPppoePasswordEditText).text.toString())

        protocol.check(R.id.simetboxWanConfigStaticAddress)
        wan.findViewById<EditText>(R.id.simetboxWanConfigStaticAddressIPEditText).setText("192.0.2.10")
        wan.findViewById<EditText>(R.id.simetboxWanConfigStaticAddressNetmaskEditText).setText("255.255.255.0")
        wan.findViewById<EditText>(R.id.simetboxWanConfigStaticAddressGatewayEditText).setText("192.0.2.1")
        wan.findViewById<Button>(R.id.simetboxWanConfigApplyButton).performClick()
        waitUntil { wan.isFinishing }
        // Applying static addressing writes proto static, with address, netmask and gateway, to
        // the wan section.
        assertEquals(listOf("static", "192.0.2.10", "255.255.255.0", "192.0.2.1"),
            listOf("proto", "ipaddr", "netmask", "gateway").map { box.option("network", "wan", it) })

        // the gateway is optional in a static configuration
        box.committed["network"]!!["wan"].asJsonObject.remove("gateway")
        // The gateway was first removed from the committed wan section, so the reopened screen
        // must show an empty gateway field.
        val again = start<SimetBoxWanConfigActivity>(Intent().putExtra("iface", "wan"))
        fun text(id: Int) = again.findViewById<EditText>(id).text.toString()
        waitUntil { text(R.id.simetboxWanConfigStaticAddressIPEditText) == "192.0.2.10" }
        assertEquals("", text(R.id.simetboxWanConfigStaticAddressGatewayEditText))
    }

    @Test fun job21_lanAndDhcpReadAndApplied() {
        // lan is a var that field() reads at call time, so after the screen is reopened below the
        // same helper reads the new one.
        var lan = start<SimetBoxLanConfigActivity>()
        fun field(id: Int) = lan.findViewById<TextInputLayout>(id).editText!!
        waitUntil { field(R.id.simetboxLanConfigRouterAddress).text.toString() == box.address }
        assertEquals("255.0.0.0", field(R.id.simetboxLanConfigRouterNetmask).text.toString())
        assertTrue(lan.findViewById<CheckBox>(R.id.simetboxLanConfigDHCPEnabled).isChecked)
        // The starting field holds the dhcp start option and the ending field holds the limit
        // option, 100 and 150 here.
        assertEquals("100", field(R.id.simetboxLanConfigStartingIPEditText).text.toString())
        assertEquals("150", field(R.id.simetboxLanConfigEndingIPEditText).text.toString())

        field(R.id.simetboxLanConfigRouterNetmask).setText("255.255.255.0")
        lan.findViewById<CheckBox>(R.id.simetboxLanConfigDHCPEnabled).isChecked = false
        field(R.id.simetboxLanConfigStartingIPEditText).setText("50")
        lan.findViewById<Button>(R.id.simetboxLanConfigApplyButton).performClick()
        waitUntil { lan.isFinishing }
        // In the lan section only the netmask changes.
        assertEquals("255.255.255.0", box.option("network", "lan", "netmask"))
        // DHCP off is written as ignore=1, and ignore=1 is read back as DHCP off
        assertEquals(listOf("1", "50", "150"), listOf("ignore", "start", "limit").map { box.option("dhcp", "lan", it) })
        lan = start<SimetBoxLanConfigActivity>()
        waitUntil { field(R.id.simetboxLanConfigStartingIPEditText).text.toString() == "50" }
        // The reopened screen reads ignore=1 back as DHCP off.
        assertFalse(lan.findViewById<CheckBox>(R.id.simetboxLanConfigDHCPEnabled).isChecked)
    }

    @Test fun job22_passwordMismatchToastsAndMatchChangesIt() {
        val screen = start<SimetBoxPasswordChangeActivity>()
        val password = screen.findViewById<EditText>(R.id.simetboxChangePasswordPasswordEditText)
        val confirm = screen.findViewById<EditText>(R.id.simetboxChangePasswordConfirmPasswordEditText)
        val apply = screen.findViewById<Button>(R.id.simetboxChangePasswordApplyButton)
        password.setText("nova-senha")
        confirm.setText("outra")
        apply.performClick()
        // The toast is checked right after the click, with no wait, and the box still holds admin.
        assertEquals("A senha e a confirmação de senha são diferentes", ShadowToast.getTextOfLatestToast())
        assertEquals("admin", box.rootPassword)

        confirm.setText("nova-senha")
        apply.performClick()
        waitUntil { screen.isFinishing }
        // The box now holds the new root password.
        assertEquals("nova-senha", box.rootPassword)
        val again = SimetBox(box.address).apply { rootUser = "root"; rootPassword = "nova-senha" }
        // Logging in through SimetboxRepository with the new password succeeds.
        assertTrue(runBlocking { GlobalContext.get().get<SimetboxRepository>().login(again) })
    }

    @Test fun job23_engineStatusShown() {
        var status = start<SimetBoxEngineStatusActivity>()
        // text() reads through the var status, so it follows the screen reopened below.
        fun text(id: Int) = status.findViewById<TextView>(id).text.toString()
        waitUntil { text(R.id.simetboxEngineStatusVersionTextView) == "0.9.4" }
        assertEquals("4f3c2a10-8e7d-4b6a-9c51-0d2e3f4a5b6c", text(R.id.simetboxEngineStatusAgentIdTextView))
        // The box's starting period is shown in hours.
        assertEquals("4 horas", text(R.id.simetboxEngineStatusIntervalTextView))
        assertEquals("Idle", text(R.id.simetboxEngineStatusRunningTextView))
        assertEquals("Habilitado", text(R.id.simetboxEngineStatusStatusTextView))
        // under an hour the interval is given in minutes
        box.periodMinutes = "45"
        // Reopening with a 45-minute period shows the interval in minutes.
        status = start<SimetBoxEngineStatusActivity>()
        waitUntil { text(R.id.simetboxEngineStatusIntervalTextView) == "45 minutos" }
    }
}
