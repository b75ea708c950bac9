// Stands in for the TWAMP reflector of a measurement locality: UDP port 862 of localhost, each datagram echoed back unchanged.
package stubs

import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class TwampReflector : AutoCloseable {
    private val socket = bind { DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 862)) }

    init {
        thread(isDaemon = true, name = "twamp-reflector") {
            val packet = DatagramPacket(ByteArray(65535), 65535)
            while (!socket.isClosed) {
                try {
                    packet.length = 65535
                    socket.receive(packet)
                    socket.send(packet)
                } catch (e: java.io.IOException) {
                }
            }
        }
    }

    override fun close() = socket.close()
}

/** Binds a stand-in's fixed port, waiting (up to a minute) while another build on this machine holds it. */
fun <T> bind(open: () -> T): T {
    repeat(600) {
        try {
            return open()
        } catch (e: BindException) {
            Thread.sleep(100)
        }
    }
    return open()
}
