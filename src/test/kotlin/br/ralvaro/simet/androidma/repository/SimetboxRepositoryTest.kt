/*
 * Checks SimetboxRepository's JSON-RPC session handling against BoxStandIn: login, logout, wrong
 * passwords, expired sessions, calls the box refuses, and the TWAMP status sequence. Each test
 * gets a new box and a box object logged in as root with the password the box accepts.
 */
package br.ralvaro.simet.androidma.repository

import br.ralvaro.simet.androidma.exceptions.JsonRpcException
import br.ralvaro.simet.androidma.exceptions.WrongCredentialsException
import br.ralvaro.simet.androidma.model.simetbox.SimetBox
import com.google.gson.JsonParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubs.BoxStandIn

@RunWith(RobolectricTestRunner::class)
class SimetboxRepositoryTest {
    private val box = BoxStandIn()
    private val repository = SimetboxRepository()
    /**
     * admin is the password this box accepts; the tests change it to see a login refused.
     */
    private val simetbox = SimetBox(box.address).apply { rootUser = "root"; rootPassword = "admin" }

    @After fun down() { box.close(); stopKoin() }

    /**
     * A second login stores a different session, and the box ends up holding only that newer one.
     */
    @Test fun loginReplacesTheSessionAndLogoutDropsIt() = runBlocking<Unit> {
        repository.login(simetbox)
        val first = repository.sessions[simetbox]
        repository.login(simetbox)
        assertNotEquals(first, repository.sessions[simetbox])
        assertEquals(setOf(repository.sessions[simetbox]), box.sessions)
        // Logout removes the session both from the repository's map and from the box.
        repository.logout(simetbox)
        assertTrue(repository.sessions.isEmpty())
        assertTrue(box.sessions.isEmpty())
    }

    @Test fun wrongPasswordAndRefusedSessionThrow() = runBlocking<Unit> {
        simetbox.rootPassword = "errada"
        // A failed login must not leave an entry in sessions.
        assertThrows(WrongCredentialsException::class.java) { runBlocking { repository.login(simetbox) } }
        assertFalse(repository.sessions.containsKey(simetbox))

        simetbox.rootPassword = "admin"
        repository.login(simetbox)
        // With its session gone from the box, a call gets a JsonRpcException carrying the box's
        // message instead of logging in again.
        box.sessions.clear() // the session expired on the box
        val error = assertThrows(JsonRpcException::class.java) { runBlocking { repository.getSimetEngineStatus(simetbox) } }
        assertEquals("Access denied", error.message)
    }

    @Test fun callsTheBoxRefusesAreNotTakenAsDone() = runBlocking<Unit> {
        repository.login(simetbox)
        // While refusing, uciSet and uciCommit must throw rather than pass as done, and
        // getTwampResult must give an empty string; the 10-second timeout stops a poll that never
        // ends from hanging the test.
        box.refusing = true
        val wan = JsonParser.parseString("""{"proto":"dhcp"}""").asJsonObject
        assertThrows(JsonRpcException::class.java) { runBlocking { repository.uciSet(simetbox, "network", "wan", wan) } }
        assertThrows(JsonRpcException::class.java) { runBlocking { repository.uciCommit(simetbox, "network") } }
        assertEquals("", withTimeout(10_000) { repository.getTwampResult(simetbox) })
    }

    @Test fun twampResultFollowsTheBoxStatus() = runBlocking<Unit> {
        repository.login(simetbox)
        // nothing measured: status 4 gives an empty result
        assertEquals("", repository.getTwampResult(simetbox))

        // Port 0 lets the system choose a free loopback port; the thread sends each datagram back
        // to its sender.
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { echo ->
            thread(isDaemon = true) {
                val packet = DatagramPacket(ByteArray(64), 64)
                // Closing the socket at the end of use makes receive throw, which ends the loop;
                // as a daemon thread it cannot keep the JVM alive.
                try { while (true) { echo.receive(packet); echo.send(packet) } } catch (e: Exception) {}
            }
            box.reflectorPort = echo.localPort
            // The box is set to send five packets, so the result table must hold five rows.
            box.twampPackets = 5
            repository.startTwamp(simetbox, "127.0.0.1")
            // status 6: a measurement is already running
            assertThrows(Exception::class.java) { runBlocking { repository.startTwamp(simetbox, "127.0.0.1") } }
            // status 5 is waited out until status 0 brings the rows
            val table = JsonParser.parseString(repository.getTwampResult(simetbox)).asJsonArray
            // The second entry of the result array holds the measured rows.
            assertEquals(5, table[1].asJsonObject["row"].asJsonArray.size())
        }
    }
}
