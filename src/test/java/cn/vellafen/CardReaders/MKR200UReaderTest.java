/*
 * Runs MKR200UReader under Robolectric against a CardReaderStandIn plugged in through
 * StandInUsbConnection. Each test first attaches the device with a chosen USB interface class and
 * initialises the reader. With the HID class the reader serves both ID-card reads and IC-card
 * calls (reset, APDU, beep). With the vendor-specific class the IC calls answer -4 and no beep
 * reaches the device.
 */
package cn.vellafen.CardReaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;

import java.util.Arrays;

import cn.vellafen.stubs.CardReaderStandIn;
import cn.vellafen.stubs.StandInUsbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MKR200UReaderTest {
    private final CardReaderStandIn standIn = Cards.standIn();
    private final MKR200UReader reader = new MKR200UReader(RuntimeEnvironment.getApplication());
    /**
     * Out-buffer for IC answers, sized well above the answers used here; the reader writes the
     * byte count into answerLength[0], and the tests compare only that many bytes.
     */
    private final byte[] answer = new byte[300];
    private final int[] answerLength = new int[1];

    /**
     * Vendor and product IDs always come from Sdtapi; only the interface class changes between
     * tests, and InitReader must succeed before any test goes on.
     */
    private void attach(int interfaceClass) {
        StandInUsbConnection.plugIn(standIn, Sdtapi.VENDOR_ID, Sdtapi.PRODUCT_ID, interfaceClass, true);
        assertTrue(reader.InitReader(new byte[] {1}, new UsbEvents()));
    }

    @Test
    public void readsSamIdAndCards() {
        attach(UsbConstants.USB_CLASS_HID);
        assertEquals(Cards.SAM_ID, reader.ReadSAMID(new String[1]));
        standIn.putCard(Cards.hongKongResident(), Cards.block(3), Cards.block(7), Cards.newAddress("深圳市南山区"));
        IDCardInfo card = reader.ReadAllCardInfo(new String[1]);
        assertEquals("陈大文", card.getName());
        assertEquals("深圳市南山区", card.getNewAddress());
        assertArrayEquals(Cards.block(7), card.getFingerInfo());
        assertEquals("陈大文", reader.ReadBaseCardInfo(new String[1]).getName());
    }

    @Test
    public void icCardOnAHidReader() {
        attach(UsbConstants.USB_CLASS_HID);
        assertEquals(0, reader.ResetCard(1, answer, answerLength));
        assertArrayEquals(Cards.ATR, Arrays.copyOf(answer, answerLength[0]));
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00};
        // The SELECT instruction 0xA4 makes the card answer status 90 00, and answerLength[0]
        // shows that only those two bytes come back.
        assertEquals(0, reader.TransApduCommand(1, select, select.length, answer, answerLength));
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOf(answer, answerLength[0]));
        reader.Beep(100);
        assertEquals(1, standIn.beeps());
    }

    @Test
    public void icCallsRules() {
        attach(UsbConstants.USB_CLASS_HID);
        // Slot 6 is refused here with -2, before any corruption is set.
        assertEquals(-2, reader.ResetCard(6, answer, answerLength));
        // -2 flips the second-last byte of the next answer, which in an IC frame (02, length,
        // data, XOR, 03) is the XOR checksum.
        standIn.corruptNextAnswer(-2);
        assertEquals("a broken frame", -2, reader.TransApduCommand(3, new byte[4], 4, answer, answerLength));
    }

    @Test
    public void nonHidReaderDrivesNoIcCard() {
        attach(UsbConstants.USB_CLASS_VENDOR_SPEC);
        assertEquals(-4, reader.ResetCard(1, answer, answerLength));
        assertEquals(-4, reader.TransApduCommand(1, new byte[4], 4, answer, answerLength));
        reader.Beep(100);
        assertEquals(0, standIn.beeps());
    }
}
