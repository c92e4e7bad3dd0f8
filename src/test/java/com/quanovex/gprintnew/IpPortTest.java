/*
 * Tests IpPort against loopback TCP under Robolectric. One test opens the port to a local
 * ServerSocket, writes a Vector of three bytes, reads them back on the accepted socket, and checks
 * that the write emptied the Vector. The other test aims the port at a port number just freed.
 * There, both writes return false, readData throws IOException, and openPort fails.
 */
package com.quanovex.gprintnew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** IpPort against a real loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class IpPortTest {

    @Test
    public void vectorWriteSendsAndEmptiesTheVector() throws Exception {
        // Port 0 takes any free port; the server is bound to loopback with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IpPort port = new IpPort(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getLocalPort());
            assertTrue(port.openPort());
            try (Socket peer = server.accept()) {
                // A 5 s read timeout makes a lost write fail the test instead of hanging it.
                peer.setSoTimeout(5000);
                Vector<Byte> data = new Vector<>(Arrays.asList((byte) 1, (byte) 2, (byte) 3));
                assertTrue(port.writeDataImmediately(data));
                assertTrue(data.isEmpty());
                byte[] got = new byte[3];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertArrayEquals(new byte[]{1, 2, 3}, got);
            } finally {
                port.closePort();
            }
        }
    }

    @Test
    public void aPortThatIsNotOpenRefusesWritesAndReads() throws Exception {
        // Binding and closing at once leaves a port number with no listener.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        IpPort port = new IpPort(RuntimeEnvironment.getApplication(), "127.0.0.1", closed.getLocalPort());
        Vector<Byte> data = new Vector<>(Arrays.asList((byte) 1));
        assertFalse(port.writeDataImmediately(data));
        // The Vector is emptied even when the write is refused.
        assertTrue(data.isEmpty());
        assertFalse(port.writeDataImmediately(new byte[]{1}));
        assertThrows(IOException.class, () -> port.readData(new byte[8]));
        assertFalse(port.openPort());
    }
}
