/*
 * Stand-in for a Bluetooth card reader on Robolectric's Bluetooth host (not the maker's code, and not a
 * defect). Robolectric hands every caller one shared RFCOMM socket per test; this takes the requests that
 * the library writes into it and feeds the card-reader stand-in's answers back, on a thread of its own.
 */
package cn.vellafen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class StandInBluetoothReader {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int PIPE_SIZE = 1024;

    private final BluetoothSocket socket;

    /** Serves the reader at this address, played by standIn. */
    public StandInBluetoothReader(final CardReaderStandIn standIn, String address) throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
        final InputStream requests = shadowOf(socket).getOutputStreamSink();
        final OutputStream answers = shadowOf(socket).getInputStreamFeeder();
        Thread pump = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = requests.read(buffer)) > 0; ) {
                    byte[] answer = standIn.receive(buffer, 0, n);
                    // a pipe holds 1024 bytes and a blocked write waits up to a second: write only what fits
                    for (int sent = 0, space; sent < answer.length; sent += space) {
                        space = Math.min(answer.length - sent, PIPE_SIZE - socket.getInputStream().available());
                        answers.write(answer, sent, space);
                        answers.flush();
                        Thread.sleep(1);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    /** The socket the library connects through. */
    public BluetoothSocket socket() {
        return socket;
    }

    public void close() throws IOException {
        shadowOf(socket).getOutputStreamSink().close();
        shadowOf(socket).getInputStreamFeeder().close();
    }
}
