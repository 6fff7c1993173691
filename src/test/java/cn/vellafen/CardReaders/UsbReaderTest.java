/*
 * Tests UsbReader against CardReaderStandIn plugged in as a vendor-specific USB device. The tests
 * check init callbacks, card and SAM ID reads, release, the case of no device and corrupted
 * answers. attach() plugs the device in and requires InitReader to succeed before a test goes on.
 * UsbEvents collects what the reader reports through its callback.
 */
package cn.vellafen.CardReaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbConstants;

import java.util.Arrays;

import cn.vellafen.stubs.CardReaderStandIn;
import cn.vellafen.stubs.StandInUsbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CardReaderStandIn standIn = Cards.standIn();
    private final UsbEvents callback = new UsbEvents();
    private final String[] status = new String[1];
    private final UsbReader reader = new UsbReader(app);

    private void attach() {
        StandInUsbConnection.plugIn(standIn, Sdtapi.VENDOR_ID, Sdtapi.PRODUCT_ID, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        assertTrue(reader.InitReader(new byte[] {1}, callback));
    }

    @Test
    public void initReadsTheCardWithoutLicence() {
        attach();
        // A successful init reports only ready, with no attach event, even though the device was
        // plugged in beforehand.
        assertEquals(Arrays.asList("ready"), callback.events);
        assertFalse("the licence stays refused", reader.GetAct());
        standIn.putCard(Cards.resident(), Cards.block(3), null, null);
        IDCardInfo card = reader.ReadBaseCardInfo(status);
        assertEquals("古丽·买买提", card.getName());
        assertEquals("65010219851225002X", card.getCardNum());
        assertNull(card.getPhoto());
    }

    @Test
    public void samId() {
        attach();
        assertEquals(Cards.SAM_ID, reader.ReadSAMID(status));
    }

    @Test
    public void allInfoWithNewAddressAndFingerprint() {
        attach();
        standIn.putCard(Cards.foreigner("USA"), Cards.block(3), Cards.block(5), Cards.newAddress("北京市朝阳区"));
        IDCardInfo card = reader.ReadAllCardInfo(status);
        assertEquals("美国", card.getNation());
        assertEquals("北京市朝阳区", card.getNewAddress());
        assertArrayEquals(Cards.block(5), card.getFingerInfo());
    }

    @Test
    public void noCardGivesNull() {
        attach();
        assertNull(reader.ReadBaseCardInfo(status));
        assertNull(reader.ReadAllCardInfo(status));
    }

    @Test
    public void releaseLetsTheDeviceGo() {
        attach();
        reader.ReleaseReader();
        // After release no broadcast receiver is left registered on the application, and a read
        // gives null even with a card on the reader.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        standIn.putCard(Cards.resident(), Cards.block(3), null, null);
        assertNull(reader.ReadBaseCardInfo(status));
    }

    @Test
    public void noReaderAttached() {
        // With nothing plugged in InitReader fails without calling any callback, not even
        // ReaderInitError.
        assertFalse(reader.InitReader(new byte[] {1}, callback));
        assertTrue(callback.events.isEmpty());
    }

    @Test
    public void brokenAnswerIsRefused() {
        attach();
        // -1 flips the checksum, the last byte of an ID frame; 6 flips the low byte of its length
        // field, which follows the five-byte head. Both make ReadSAMID return an empty string, and
        // the third call, with nothing corrupted, gets the SAM ID again.
        standIn.corruptNextAnswer(-1);
        assertEquals("", reader.ReadSAMID(status));
        standIn.corruptNextAnswer(6);
        assertEquals("", reader.ReadSAMID(status));
        assertEquals(Cards.SAM_ID, reader.ReadSAMID(status));
    }
}
