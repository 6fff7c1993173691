package cn.vellafen.CardReaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.Arrays;

import cn.vellafen.stubs.CardReaderStandIn;
import cn.vellafen.stubs.StandInUsbConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IC100UReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CardReaderStandIn standIn = Cards.standIn();
    private final UsbEvents callback = new UsbEvents();
    private final IC100UReader reader = new IC100UReader(app);
    private final byte[] answer = new byte[300];
    private final int[] answerLength = new int[1];

    private UsbDevice attach(boolean permitted) {
        // permitted decides whether the device starts with USB permission; InitReader must return
        // true either way.
        UsbDevice device = StandInUsbConnection.plugIn(standIn, 11147, 10033, UsbConstants.USB_CLASS_VENDOR_SPEC, permitted);
        assertTrue(reader.InitReader(new byte[] {1}, callback));
        return device;
    }

    private void broadcast(String action, UsbDevice device, boolean granted) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Runs the queued broadcast on the main looper so the reader's receiver has handled it
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        reader.ReleaseReader();
    }

    @Test
    public void slotsSixAndSeven() {
        attach(true);
        assertEquals(Arrays.asList("ready"), callback.events);
        for (int slot : new int[] {6, 7}) {
            // Each slot goes through insert, reset, APDUs and remove in that order.
            assertEquals(0, reader.CardInsert(slot));
            assertEquals(0, reader.ResetCard(slot, answer, answerLength));
            assertArrayEquals(Cards.ATR, Arrays.copyOf(answer, answerLength[0]));
            byte[] getChallenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
            assertEquals(0, reader.TransApduCommand(slot, getChallenge, getChallenge.length, answer, answerLength));
            // 8 challenge bytes plus the two status bytes 90 00.
            assertEquals(10, answerLength[0]);
            assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(answer, 8, 10));
            // The command sits in a 16-byte array but only its first 5 bytes count.
            assertEquals(0, reader.TransApduCommand(slot, Arrays.copyOf(getChallenge, 16), 5, answer, answerLength));
            assertEquals("only the given length is sent", 10, answerLength[0]);
            byte[] longChallenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x40};
            assertEquals(0, reader.TransApduCommand(slot, longChallenge, 5, answer, answerLength));
            // 0x40 challenge bytes plus 90 00 make 0x42 = 66 bytes, more than one 64-byte USB
            // packet, so the reader must gather several packets.
            assertEquals("an answer longer than one USB packet", 0x42, answerLength[0]);
            assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(answer, 0x40, 0x42));
            assertEquals(0, reader.CardRemove(slot));
        }
    }

    @Test
    public void slotErrorsMapToCodes() {
        // Before any device is attached every call gives -12.
        assertEquals(-12, reader.ResetCard(6, answer, answerLength));
        attach(true);
        // Slots other than 6 and 7 give -27.
        assertEquals(-27, reader.CardInsert(5));
        assertEquals(-27, reader.TransApduCommand(8, new byte[4], 4, answer, answerLength));
        assertEquals("no card in slot 6", -8, reader.ResetCard(6, answer, answerLength));
        assertEquals("no card in slot 7", -45, reader.TransApduCommand(7, new byte[4], 4, answer, answerLength));
        assertEquals(-46, reader.CardRemove(7));
        assertEquals(0, reader.CardInsert(6));
        assertEquals("already in", -8, reader.CardInsert(6));
        // -2 counts from the end of the next answer: in an IC frame that is the check byte before
        // the closing 03.
        standIn.corruptNextAnswer(-2);
        assertEquals("a broken frame", -27, reader.ResetCard(6, answer, answerLength));
        standIn.receive(new byte[] {0x02, 0x00}, 0, 2);   // stray bytes on the line garble the next request
        assertEquals("the reader's bad-frame status", -5, reader.TransApduCommand(6, new byte[4], 4, answer, answerLength));
    }

    @Test
    public void permissionAnswers() {
        UsbDevice device = attach(false);
        // A refused permission gives one error event; the later grant gives ready, and the reader
        // then works without another InitReader.
        broadcast("com.android.USB_PERMISSION", device, false);
        assertEquals(Arrays.asList("error"), callback.events);
        // Grants permission in the USB manager before the granted broadcast arrives.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        broadcast("com.android.USB_PERMISSION", device, true);
        assertEquals(Arrays.asList("error", "ready"), callback.events);
        assertEquals(0, reader.CardInsert(6));
    }

    @Test
    public void attachAndDetach() {
        UsbDevice device = attach(true);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
        // Plug events are passed on in the order they arrive, after the initial ready.
        assertEquals(Arrays.asList("ready", "detach", "attach"), callback.events);
    }

    @Test
    public void releaseUnregistersAndCloses() {
        attach(true);
        reader.ReleaseReader();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // After release the reader answers as if never initialised, with -12.
        assertEquals(-12, reader.CardInsert(6));
    }
}
