/*
 * Stand-in for a USB card reader on Robolectric's USB host (not the maker's code, and not a defect).
 * plugIn() builds the reader as a UsbDevice and attaches it to the host's UsbManager; this shadow of
 * UsbDeviceConnection (registered for every test in robolectric.properties) hands each bulk OUT transfer
 * to the card-reader stand-in and returns its answer on the IN transfers that follow.
 */
package cn.vellafen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection extends ShadowUsbDeviceConnection {
    private static CardReaderStandIn reader;
    private byte[] pending = new byte[0];

    /** Attaches a reader with these ids and interface class, with or without permission, played by standIn. */
    public static UsbDevice plugIn(CardReaderStandIn standIn, int vendorId, int productId, int interfaceClass,
            boolean permitted) {
        reader = standIn;
        UsbInterface usbInterface = new UsbInterface(0, 0, "card reader", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "card reader", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "stand-in", "card reader", "1.0", new UsbConfiguration[] {configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // Offset and length are not checked against the buffer here, unlike Android, which throws
        // IllegalArgumentException when they overrun it.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] answer = reader.receive(buffer, offset, length);
            byte[] all = Arrays.copyOf(pending, pending.length + answer.length);
            System.arraycopy(answer, 0, all, pending.length, answer.length);
            pending = all;
            return length;
        }
        // With nothing pending, a timeout of 0 returns -1 at once here, unlike Android, where 0
        // waits without limit.
        if (pending.length == 0) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return n;
    }
}
