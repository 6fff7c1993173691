/*
 * Talks to a USB identity-card reader with the same framed commands a serial reader uses. The
 * constructor finds the reader by vendor and product id, registers a receiver for plug, unplug and
 * permission broadcasts, then claims interface 0 and its bulk endpoints. Each SDT_ call builds a
 * frame in command, sends it and gathers the reply in exchange, then returns the reply's third
 * status byte (0x90 on success) or -1. destroy releases the interface and the receiver.
 */
package cn.vellafen.CardReaders;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.vellafen.Utils.DataUtils;

import java.util.Arrays;

/**
 * USB身份证阅读器接口: 与串口阅读器相同的读卡帧经USB批量端点收发
 */
public class Sdtapi {
    // 阅读器的USB厂商号与产品号
    public static final int VENDOR_ID = 0x0400;
    public static final int PRODUCT_ID = 0xC35A;

    private static final String ACTION_USB_PERMISSION = "com.android.USB_PERMISSION";
    private static final byte[] FRAME_HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final int TIMEOUT = 3000;
    // 无有效应答
    private static final int ERR_NO_ANSWER = -1;

    public final UsbApi usbapi = new UsbApi();

    private final Context context;
    private final IUsbReaderCallback callback;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private boolean receiverRegistered = false;

    public class UsbApi {
        public boolean isHidReader() {
            return usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID;
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about any other USB device are ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !isReader(device))
                return;
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (callback != null)
                    callback.UsbAttach();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (callback != null)
                    callback.UsbDeAttach();
            } else {
                // 未能打开阅读器的实例只等这一个权限应答
                if (connection == null)
                    destroy();
                if (callback == null)
                    return;
                // A missing extra counts as refused.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    callback.ReaderInitSucc();
                else
                    callback.ReaderInitError();
            }
        }
    };

    public Sdtapi(Context context, IUsbReaderCallback callback) throws Exception {
        this.context = context;
        this.callback = callback;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        // With several readers plugged in, the last one listed is used.
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (isReader(d))
                device = d;
        }
        if (device == null || device.getInterfaceCount() == 0)
            throw new Exception("no reader found");
        usbInterface = device.getInterface(0);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered before the permission request so the permission answer reaches usbReceiver.
        context.registerReceiver(usbReceiver, filter);
        receiverRegistered = true;

        if (!manager.hasPermission(device)) {
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
            // The receiver stays registered after this throw; when the answer comes it unregisters
            // itself and passes the answer to the callback, while this instance stays unopened.
            // Unlike the other failures this exception carries a cause.
            throw new Exception("no permission", new Exception());
        }
        connection = manager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            // Closes the connection, if one was opened, and unregisters the receiver before
            // throwing.
            destroy();
            throw new Exception("can not open reader");
        }
        // Each IN endpoint becomes inEndpoint and every other one outEndpoint; with several per
        // direction the last one wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                inEndpoint = endpoint;
            else
                outEndpoint = endpoint;
        }
        if (callback != null)
            callback.ReaderInitSucc();
    }

    private static boolean isReader(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID;
    }

    /**
     * A second call does nothing, since each step checks and clears its own field or flag.
     */
    public void destroy() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * After three status bytes, bytes 3 and 5 become two hex pairs and the little-endian words at
     * 7, 11 and 15 follow, the last two zero-padded to ten digits, e.g. 05, 01, 12345678, 1234567,
     * 4000000000 give 05.01-12345678-0001234567-4000000000. The text is cut to samId's length; on
     * any other status samId is left as it was.
     */
    public int SDT_GetSAMIDToStr(char[] samId) {
        byte[] data = command(0x12, 0xFF);
        if (status(data) == 0x90 && data.length >= 19) {
            String id = DataUtils.toHexString1(data[3]) + "." + DataUtils.toHexString1(data[5]) + "-" + uint32(data, 7)
                    + String.format("-%010d-%010d", uint32(data, 11), uint32(data, 15));
            id.getChars(0, Math.min(id.length(), samId.length), samId, 0);
        }
        return status(data);
    }

    /**
     * Returns the status byte as is; Common names 0x9F FINDCARD and 0x90 SELECTCARD.
     */
    public int SDT_StartFindIDCard() {
        return status(command(0x20, 0x01));
    }

    public int SDT_SelectIDCard() {
        return status(command(0x20, 0x02));
    }

    /**
     * The reply gives text and photo lengths, two bytes each, then both parts; when they do not
     * fit the reply or the caller's buffers the result is -1 even though the reader said 0x90.
     */
    public int SDT_ReadBaseMsg(byte[] text, int[] textLen, byte[] photo, int[] photoLen) {
        byte[] data = command(0x30, 0x01);
        if (status(data) == 0x90 && !copyParts(data, new byte[][]{text, photo}, new int[][]{textLen, photoLen}))
            return ERR_NO_ANSWER;
        return status(data);
    }

    /**
     * Same as SDT_ReadBaseMsg, with the fingerprint data as a third part after the photo.
     */
    public int SDT_ReadBaseFPMsg(byte[] text, int[] textLen, byte[] photo, int[] photoLen, byte[] finger, int[] fingerLen) {
        byte[] data = command(0x30, 0x10);
        if (status(data) == 0x90
                && !copyParts(data, new byte[][]{text, photo, finger}, new int[][]{textLen, photoLen, fingerLen}))
            return ERR_NO_ANSWER;
        return status(data);
    }

    public int SDT_GetNewAddress(byte[] newAddress) {
        byte[] data = command(0x30, 0x03);
        if (status(data) == 0x90) {
            // The newest address is a fixed 70 bytes after the status; newAddress must hold at
            // least 70 bytes.
            if (data.length < 3 + 70)
                return ERR_NO_ANSWER;
            System.arraycopy(data, 3, newAddress, 0, 70);
        }
        return status(data);
    }

    /**
     * 发送一帧IC卡命令(02, 长度, 数据, 校验, 03)并接收其应答帧
     *
     * @return 0 成功; 负数 错误代码
     */
    public int SendReceiveBytes(byte[] cmd, int len, byte[] recv, int[] recvLen) {
        // The answer's length sits at bytes 1 and 2 and two bytes, check and 03, follow the data,
        // so total = 3 + length + 2; e.g. length 0x000A gives a 15-byte answer.
        byte[] answer = exchange(Arrays.copyOf(cmd, len), 1, 2);
        // Missing, too short or larger than recv gives -1, a wrong start byte gives -3; only the
        // first byte is checked here.
        if (answer == null || answer.length < 5 || answer.length > recv.length)
            return -1;
        if (answer[0] != 0x02)
            return -3;
        System.arraycopy(answer, 0, recv, 0, answer.length);
        recvLen[0] = answer.length;
        return 0;
    }

    // 应答的第三个状态字节
    private static int status(byte[] data) {
        // Data from command is at least three bytes long, so index 2 exists whenever data is not
        // null.
        return data == null ? ERR_NO_ANSWER : data[2] & 0xFF;
    }

    // 小端序4字节无符号数
    private static long uint32(byte[] data, int offset) {
        // Masking with 0xFFL keeps each byte unsigned and the sum in a long, so 4000000000 stays
        // positive where an int would turn negative.
        return (data[offset] & 0xFFL) | (data[offset + 1] & 0xFFL) << 8
                | (data[offset + 2] & 0xFFL) << 16 | (data[offset + 3] & 0xFFL) << 24;
    }

    // 按状态字节后的各段长度(每段2字节)把各段数据依次复制到调用者的缓冲区
    private static boolean copyParts(byte[] data, byte[][] buffers, int[][] lengths) {
        // Parts start after the status bytes and one two-byte length per part: for text and photo
        // that is offset 7, and lengths 256 and 1024 put the text at 7..262 and the photo at
        // 263..1286. When a later part fails, earlier buffers are already filled.
        int offset = 3 + 2 * buffers.length;
        if (data.length < offset)
            return false;
        for (int i = 0; i < buffers.length; i++) {
            // Lengths are big-endian and masked to 0..65535.
            int len = DataUtils.getShort(data[3 + 2 * i], data[4 + 2 * i]) & 0xFFFF;
            if (data.length < offset + len || len > buffers[i].length)
                return false;
            System.arraycopy(data, offset, buffers[i], 0, len);
            lengths[i][0] = len;
            offset += len;
        }
        return true;
    }

    /**
     * 发送读卡命令帧: AA AA AA 96 69, 长度, 命令, 参数, 校验
     *
     * @return 校验通过的应答数据(自三个状态字节起, 不含校验), 否则null
     */
    private byte[] command(int cmd, int para) {
        // Byte 5 stays 0 as the length's high byte, so the length is 3 and the check is the XOR of
        // bytes 5 to 8; e.g. command 0x20, 0x02 gives check 0x21.
        byte[] frame = Arrays.copyOf(FRAME_HEAD, 10);
        frame[6] = 0x03;
        frame[7] = (byte) cmd;
        frame[8] = (byte) para;
        frame[9] = (byte) (0x03 ^ cmd ^ para);
        byte[] answer = exchange(frame, 5, 0);
        // 11 bytes is the shortest reply that passes: 5 header, 2 length, 3 status and 1 check.
        if (answer == null || answer.length < 11 || !Arrays.equals(Arrays.copyOf(answer, 5), FRAME_HEAD))
            return null;
        byte sum = 0;
        // The check covers everything after the header except the check byte itself.
        for (int i = 5; i < answer.length - 1; i++)
            sum ^= answer[i];
        if (sum != answer[answer.length - 1])
            return null;
        return Arrays.copyOfRange(answer, 7, answer.length - 1);
    }

    /**
     * 发送一帧, 再经一次或多次IN传输收齐应答帧
     *
     * @param lenPos 应答中2字节长度的位置
     * @param extra  长度之外帧尾的字节数
     */
    private byte[] exchange(byte[] frame, int lenPos, int extra) {
        // Null when the reader never opened or was destroyed.
        if (connection == null)
            return null;
        if (connection.bulkTransfer(outEndpoint, frame, frame.length, TIMEOUT) != frame.length)
            return null;
        // The first IN transfer takes up to 64 bytes and must at least reach the length field.
        byte[] answer = new byte[64];
        int got = connection.bulkTransfer(inEndpoint, answer, answer.length, TIMEOUT);
        if (got < lenPos + 2)
            return null;
        // E.g. lenPos 5, extra 0 and length 0x0104 give total 7 + 260 = 267: after a 64-byte first
        // packet the loop reads the other 203 bytes at offset got.
        int total = lenPos + 2 + (DataUtils.getShort(answer[lenPos], answer[lenPos + 1]) & 0xFFFF) + extra;
        // Growing to max(got, total) keeps the whole first packet even if it held more than total;
        // the surplus is cut off on return.
        answer = Arrays.copyOf(answer, Math.max(got, total));
        while (got < total) {
            int n = connection.bulkTransfer(inEndpoint, answer, got, total - got, TIMEOUT);
            // A timeout or error before the frame is complete drops the whole answer.
            if (n <= 0)
                return null;
            got += n;
        }
        return Arrays.copyOf(answer, total);
    }
}
