/*
 * Drives a USB card reader with two card slots, 6 and 7, by wrapping hex commands in framed
 * packets and exchanging them over bulk endpoints. InitReader looks for the device with the
 * matching vendor and product IDs and registers a receiver for permission and attach/detach
 * broadcasts. It then opens the connection, or first asks for permission and completes the
 * connection when the permission broadcast arrives. ResetCard, TransApduCommand, CardInsert and
 * CardRemove each choose a slot-specific command and pass it to transceiveHex, which frames it
 * with buildFrame, sends and receives with exchangeBulk, and unframes the reply with extractFrame.
 * They then map the reply's two leading status bytes to 0 or a negative code. The connection,
 * manager, endpoints, interface and context are static and shared by every instance, and
 * ReleaseReader tears them down.
 */
package cn.vellafen.CardReaders;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import cn.vellafen.Utils.DataUtils;
import cn.vellafen.Utils.Logs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * getInstance returns one cached instance, but the constructor is public; any extra instances
 * still share the static USB fields and context.
 */
public class IC100UReader {
    protected String TAG = "IC100Reader";

    protected byte[] byLicData = null;
    /**
     * Receives one whole reply frame for extractFrame to read after exchangeBulk fills it. Its
     * 2320-byte size caps the payload extractFrame accepts at 2316 bytes.
     */
    private byte[] recvBuffer = new byte[2320];

    private static Context appContext = null;
    private Common mCommon;
    private static UsbDeviceConnection mConnection = null;
    private static UsbManager mUsbManager = null;
    private static UsbEndpoint mOutEndpoint = null;
    private static UsbEndpoint mInEndpoint = null;
    private static UsbEndpoint mOutEndpoint1 = null;
    private static UsbEndpoint mInEndpoint1 = null;
    private static UsbInterface mInterface = null;
    private RandomAccessFile logRaf;
    private File logFile;
    /**
     * Set when a permission request is started, so connectDevice asks only once. It is cleared
     * when the permission broadcast for the reader arrives, whether permission was granted or not.
     */
    private boolean permissionRequested = false;
    /**
     * Lets release unregister the receiver only if initUsb registered it, because Android throws
     * when unregistering a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    PendingIntent permissionIntent;
    private IUsbReaderCallback _callback = null;
    /**
     * Gate for every card operation and for transceiveHex: while it is false they return -12 or
     * false without touching USB.
     */
    private boolean initialized = false;
    private static IC100UReader instance;

    /**
     * The last byte of each command selects the slot: 01 for slot 6 and 10 for slot 7.
     * TransApduCommand appends the same slot byte to the APDU prefix.
     */
    private final String cmdRemove6 = "322301";
    private final String cmdRemove7 = "322310";
    private final String cmdInsert6 = "322101";
    private final String cmdInsert7 = "322110";
    private final String cmdReset6 = "3224000001";
    private final String cmdReset7 = "3224000010";
    private final String cmdApduPrefix = "3226";

    private static String version = "1.0.0";
    public static String getVersion() {
        return  version;
    }

    /**
     * Handles the three broadcasts registered in initUsb. Attach and detach events for the reader
     * go to the callback, and the permission result either connects the reader or reports
     * ReaderInitError.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String device_name =  device.getDeviceName();
                if ((device != null) && device.equals(device_name) && isTargetDevice(device)) {
                    debugLog("usb broadcast plugin");
                    if (_callback != null) {
                        _callback.UsbAttach();
                    }
                }

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // 校验设备
                String device_name =  device.getDeviceName();

                if ((device != null) && device.equals(device_name) && isTargetDevice(device)) {
                    // 正确的设备
                    debugLog("usb broadcast plugout");
                    // Clearing the flag lets a later connectDevice ask for permission again once
                    // the reader is plugged back in.
                    permissionRequested = false;
                    if (_callback != null) {
                        _callback.UsbDeAttach();
                    }
                }
            }  else if ("com.android.USB_PERMISSION".equals(action)) {

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Permission results for other devices are ignored, so only a result for the
                // reader leads to connectDevice.
                if(!isTargetDevice(device)) {
                    return;

                } else {
                    // Cleared before connecting, so that a new request can be made if
                    // connectDevice still finds no permission.
                    permissionRequested = false;
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        debugLog("usb broadcast allow");
                        // Finishes the connection that initUsb deferred: with permission now held,
                        // connectDevice opens the device, claims the interface, picks the
                        // endpoints and calls ReaderInitSucc.
                        int ret = connectDevice(mUsbManager, device);

                        debugLog("usb broadcast allow ret = " + ret);
                    } else {
                        debugLog("usb broadcast Deny");
                        if (_callback != null) {
                            _callback.ReaderInitError();
                        }
                    }
                }
            }
        }
    };

    private boolean isTargetDevice(UsbDevice device) {
        if((11147 == device.getVendorId()) && (10033 == device.getProductId())){
            return true;
        }
        return false;
    }

    /**
     * Creates the shared instance on the first call. Later calls return it and ignore the Context
     * passed in.
     */
    public static IC100UReader getInstance(Context mContext) {
        if (instance == null) {
            instance = new IC100UReader(mContext);
        }
        return instance;
    }

    /**
     * The context goes into a static field, so it replaces the context any other instance uses for
     * registering receivers and reaching the USB service.
     */
    public IC100UReader(Context mContext) {
        initialized = false;
        appContext = mContext;
        TAG = "IC100UReader";
        mCommon = new Common();

    }

    /**
     * Returns true at once if already initialized, without storing the new lic or callback. A true
     * result does not mean the connection is open. When permission is not yet granted, initUsb
     * still returns SUCCESS after requesting it, and transfers fail with -2 in exchangeBulk until
     * the permission broadcast leads to connectDevice.
     */
    public boolean InitReader(byte[] lic, IUsbReaderCallback callback) {
        if (initialized) {
            return true;
        }
        Logs.d(TAG, "InitReader begin.");

        int ret;
        try {
            // Clearing the static connection and endpoints keeps stale handles from an earlier run
            // from being used.
            mInEndpoint = null;
            mOutEndpoint = null;
            mInEndpoint1 = null;
            mOutEndpoint1 = null;
            mConnection = null;

            // The callback must be stored before initUsb, because connectDevice may call
            // ReaderInitSucc during it.
            _callback = callback;

            ret = initUsb(appContext);
            debugLog("inintUSB ret=" + ret);

            // Any result other than SUCCESS releases what initUsb set up and ends in the catch
            // block, so the caller only sees false. The ENOUSBRIGHT branch changes only the
            // exception's cause, not the result.
            if (ret != mCommon.SUCCESS) {
                Exception eInitUsb = new Exception();
                if (ret == mCommon.ENOUSBRIGHT) {
                    eInitUsb.initCause(new Exception());
                    debugLog("error mCommon.ENOUSBRIGHT");
                } else {
                    eInitUsb.initCause(null);
                    debugLog("error null");
                }
                release();
                throw eInitUsb;
            }

        } catch (Exception e) {
            return false;
        }

        Logs.d(TAG, "InitReader end.");
        byLicData = lic;
        initialized = true;

        return true;
    }

    /**
     * initialized is cleared first, so card calls are refused while release tears down the
     * connection and receiver, and afterwards.
     */
    public void ReleaseReader() {
        initialized = false;
        release();
    }

    /**
     * Resets the card in slot 6 or 7 and copies its ATR into atr. transceiveHex sets atrLen to the
     * payload length, and then the two status bytes are subtracted. Example: a payload of 00 00
     * followed by 10 ATR bytes sets atrLen[0] to 12, then to 10, and those 10 bytes are copied to
     * atr[0..9]. atr must be large enough to hold them.
     */
    public int ResetCard(int slot, byte[] atr, int[] atrLen) {
        if (initialized == false){
            return (-12);
        }

        String[] resp = new String[1];

        if (slot == 6) {
            //call usb transfer func
            if (transceiveHex(cmdReset6, resp, atrLen, 300)) {
                byte[] respBytes = DataUtils.hexStringToBytes(resp[0]);
                // For slot 6, status 00 00 counts as success only when more than 4 bytes came
                // back, which means at least 3 ATR bytes. A shorter 00 00 reply falls through to
                // -27.
                if (respBytes[0] == 0 && respBytes[1] == 0 &&
                        respBytes.length > 4) {
                    atrLen[0] -= 2;
                    System.arraycopy(respBytes, 2, atr, 0, atrLen[0]);
                }
                else if (respBytes[0] == 0x10 && respBytes[1] == 0x02) {
                    return (-8);
                }
                else if (respBytes[0] == 0x10 && respBytes[1] == 0x05) {
                    return (-45);
                }
                else {
                    return (-27);
                }
            }
            else {
                return (-27);
            }
        }
        else if (slot == 7) {
            //call usb transfer func
            if (transceiveHex(cmdReset7, resp, atrLen, 300)) {
                byte[] respBytes = DataUtils.hexStringToBytes(resp[0]);
                if (respBytes[0] == 0 && respBytes[1] == 0) {
                    // Slot 7 needs more than 5 bytes, so at least 4 ATR bytes, and returns -27 for
                    // a shorter 00 00 reply.
                    if (respBytes.length > 5) {
                        atrLen[0] -= 2;
                        System.arraycopy(respBytes, 2, atr, 0, atrLen[0]);
                    } else {
                        return (-27);
                    }
                }
                else if (respBytes[0] == 0x20 && respBytes[1] == 0x05) {
                    return (-45);
                }
                else {
                    return (-27);
                }
            }
            else {
                return (-27);
            }
        } else {
            return (-27);
        }

        return (0);
    }

    /**
     * Sends apduLen bytes of apdu to the card in slot 6 or 7 and copies the reply, minus its two
     * status bytes, into respApdu. Example: apdu 00 A4 04 00 with apduLen 4 on slot 6 becomes the
     * command 32260100A40400. A payload of 00 00 90 00 gives respLen[0] = 4, then 2, and respApdu
     * receives 90 00.
     */
    public int TransApduCommand(int slot, byte[] apdu, int apduLen, byte[] respApdu, int[] respLen) {
        if (initialized == false)
            return (-12);

        String[] resp = new String[1];

        String str_apdu;
        if(slot == 6) {
            // Only the first apduLen bytes are sent, so apdu may be a larger buffer.
            str_apdu = cmdApduPrefix + "01" + DataUtils.bytesToHexString(Arrays.copyOf(apdu, apduLen));
        }
        else if(slot == 7) {
            str_apdu = cmdApduPrefix + "10" + DataUtils.bytesToHexString(Arrays.copyOf(apdu, apduLen));
        }
        else {
            return (-27);
        }

        if (transceiveHex(str_apdu, resp, respLen, 300)) {
            byte[] respBytes = DataUtils.hexStringToBytes(resp[0]);
            // Status 10 04 gives -8, 20 04 gives -45, and 10 07 or 20 07 gives -50. Any other
            // status, or a failed exchange, gives -5.
            if(respBytes[0] == 0 && respBytes[1] == 0) {
                respLen[0] -= 2;
                System.arraycopy(respBytes, 2, respApdu, 0, respLen[0]);
            }
            else if(respBytes[0] == 0x10 && respBytes[1] == 0x04)
                return(-8);
            else if(respBytes[0] == 0x20 && respBytes[1] == 0x04)
                return(-45);
            else if(respBytes[0] == 0x10 && respBytes[1] == 0x07)
                return(-50);
            else if(respBytes[0] == 0x20 && respBytes[1] == 0x07)
                return(-50);
            else
                return(-5);
        }
        else {
            return (-5);
        }

        return(0);

    }

    /**
     * Sends the remove command for the slot. Returns 0 for status 00 00, -46 for any other status,
     * -5 when the exchange fails, and -27 for a slot other than 6 or 7.
     */
    public int CardRemove(int slot) {
        if (initialized == false) {
            return (-12);
        }

        String[] resp = new String[1];
        String cmd = "";
        int[] respLen = new int[1];
        if (slot == 6) {
            cmd = cmdRemove6;
        }
        else if (slot == 7) {
            cmd = cmdRemove7;
        } else {
            return (-27);
        }
        if (transceiveHex(cmd, resp, respLen, 300)) {

            byte[] respBytes = DataUtils.hexStringToBytes(resp[0]);
            if (respBytes[0] == 0x00 && respBytes[1] == 0x00) {

                return (0);
            } else {
                return (-46);
            }
        } else {
            return (-5);
        }
    }

    /*
     * 功能:插卡指定的卡位
     * 返回值:0 成功; 负数 错误代码
     */
    public int CardInsert(int slot) {
        if (initialized == false) {
            return (-12);
        }

        String[] resp = new String[1];
        String cmd = "";
        int[] respLen = new int[1];

        if (slot == 6) {
            cmd = cmdInsert6;
        }
        else if (slot == 7) {
            cmd = cmdInsert7;
        } else {
            return (-27);
        }
        // Any status other than 00 00 is reported as -8, and a failed exchange as -5.
        if (transceiveHex(cmd, resp, respLen, 300)) {
            byte[] respBytes = DataUtils.hexStringToBytes(resp[0]);
            if (respBytes[0] == 0x00 && respBytes[1] == 0x00) {
                return (0);
            } else {
                return (-8);
            }

        }
        else {
            return (-5);
        }
    }

    //封包处理辅助函数
    private byte[] buildFrame(byte[] data) {
        // Frame layout: 0x02, a two-byte big-endian payload length, the payload, the XOR of all
        // payload bytes, then 0x03, so the frame is 5 bytes longer than the data. Example: payload
        // 32 21 01 gives 02 00 03 32 21 01 12 03, since 32 XOR 21 XOR 01 is 12.
        int p = 0;
        int i;
        byte s = 0;
        int sz = data.length;
        byte[] bytes = new byte[sz+5];
        bytes[p++] = 0x02;//STX
        // The length field counts only the payload, not the header, BCC or ETX.
        bytes[p++] = (byte) (sz >> 8 & 0xff);//LENGTH
        bytes[p++] = (byte) (sz & 0xff);

        for(i = 0;i < sz;i++)
        {
            bytes[p++] = data[i];
            s ^= data[i];
        }

        bytes[p++] = s;//D+BCC
        bytes[p] = 0x03;//ETX
        return bytes;
    }

    //解包处理辅助函数
    private byte[] extractFrame() {
        // Reads the frame that exchangeBulk left in recvBuffer. It needs 0x02 as the first byte,
        // takes the big-endian length from bytes 1 and 2, and returns the payload only if its XOR
        // matches the byte that follows. The trailing 0x03 is not checked. Any mismatch returns
        // null, which transceiveHex reports as a failed exchange.
        int i;
        if (recvBuffer[0] != 2)
            return null;
        byte s = 0;
        int sz = (recvBuffer[1] & 0xff) << 8;
        sz |= (recvBuffer[2] & 0xff);

        // Rejects any length whose BCC byte would fall past the end of the buffer.
        if (3 + sz >= recvBuffer.length)
            return null;

        byte[] data = new byte[sz];
        for(i=0;i<sz;i++) {
            data[i] = recvBuffer[3 + i];
            s ^= data[i];
        }

        if (s != recvBuffer[3+sz])
            return null;

        return data;
    }

    /**
     * Turns a hex command into bytes, frames and exchanges it, and puts the reply payload as hex
     * in strResp[0] and its byte count in respLen[0]. On false, strResp[0] holds an error text or
     * exception message instead and respLen is left unchanged. Callers must check the result
     * before decoding strResp[0].
     */
    private boolean transceiveHex(String strCmd, String[] strResp, int[] respLen, int timeout) {
        if (initialized == false)
            return false;

        strResp[0] = "";
        Arrays.fill(recvBuffer, (byte)0);

        try {
            //进行封包处理
            byte[] wData = buildFrame(DataUtils.hexStringToBytes(strCmd));
            int[] recvLen = new int[1];

            int ret = exchangeBulk(wData, wData.length, recvBuffer, recvLen);

            if (ret != 0) {
                strResp[0] = "read err1:" + String.valueOf(ret);
                Logs.d(strResp[0]);
                return false;
            }

            wData = extractFrame();
            if (wData == null) {
                strResp[0] = "data crc err:" + String.valueOf(ret);
                Logs.d(strResp[0]);
                return false;
            }

            strResp[0] = DataUtils.bytesToHexString(wData);
            respLen[0] = wData.length;
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            strResp[0] = ex.getMessage();
            Logs.d(strResp[0]);
            return false;
        }
    }

    /**
     * Writes input to the OUT endpoint in 64-byte packets, waits 100 ms, then reads the reply from
     * the IN endpoint into output and sets outputLen[0]. Returns 0 on success and -2 when a buffer
     * or the connection is missing. Returns -1 when the first read is under 5 bytes or a follow-up
     * read gets nothing, and -3 when the first byte is neither 0x02 nor 0x05.
     */
    private int exchangeBulk(byte[] input, int dataLen, byte[] output, int[] outputLen) {
        byte[] tmpData = new byte[64];
        byte[] tmpResp = new byte[64];
        int i, len;
        int wLen = 64;

        Arrays.fill(tmpData, (byte) 0);
        Arrays.fill(tmpResp, (byte) 0);
        i = 0;
        len = 0;

        if ((input == null) || (output == null))
            return (-2);

        // mConnection stays null until connectDevice has claimed the interface, for example while
        // a permission request is pending.
        if (mConnection == null)
            return (-2);

        // send the frame in 64-byte chunks
        do {
            Arrays.fill(tmpData, (byte) 0);
            // Example: a 70-byte frame goes out as 64 bytes from offset 0. dataLen then drops to
            // 6, and the next pass sends 6 bytes from offset 64. A frame of exactly 64 bytes takes
            // one pass, since dataLen becomes 0.
            if (dataLen < wLen) {
                System.arraycopy(input, i * wLen, tmpData, 0, dataLen);
                len = dataLen;
            } else {
                System.arraycopy(input, i * wLen, tmpData, 0, tmpData.length);
                len = wLen;
            }
            mConnection.bulkTransfer(mOutEndpoint, tmpData, len, 100);
            i++;
            dataLen = dataLen - wLen;
        } while (dataLen > 0);

        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        i = mConnection.bulkTransfer(mInEndpoint, tmpResp, tmpResp.length, 5000);
        if (i < 5 || i >= 256) {
            return (-1);
        } else if ((tmpResp[0] != 2) && (tmpResp[0] != 5)) {
            return (-3);
        } else {
            System.arraycopy(tmpResp, 0, output, 0, i);
            // a frame longer than one packet comes in the packets that follow
            int frameLen = (DataUtils.getShort(output[1], output[2]) & 0xFFFF) + 5;
            // A reply starting with 0x05 skips this loop and is returned as the single packet
            // read. extractFrame then rejects it because it does not start with 0x02.
            while (output[0] == 2 && i < frameLen) {
                len = mConnection.bulkTransfer(mInEndpoint, tmpResp, tmpResp.length, 5000);
                if (len <= 0)
                    return (-1);
                System.arraycopy(tmpResp, 0, output, i, len);
                i += len;
            }
            outputLen[0] = i;
            return (0);
        }
    }


    /**
     * Gets the USB manager, creates the permission PendingIntent and registers the receiver before
     * looking for the reader. That way, the reply to any permission request connectDevice sends
     * has a receiver waiting. If several matching devices are attached, the last one in the device
     * list is used. If none is found, connectDevice returns EUSBDEVICENOFOUND.
     */
    private int initUsb(Context appContext) {
        // optional file log in external storage
        openLogFile();

        mUsbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        if (mUsbManager == null) {
            debugLog("manager == null");
            return (mCommon.EUSBMANAGER);
        }
        debugLog("usb dev" + mUsbManager.toString());
        // The PendingIntent carries the same action the filter listens for, so permission results
        // come back to usbReceiver.
        permissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent("com.android.USB_PERMISSION"), 0);

        // receive permission results and attach/detach events
        IntentFilter filter = new IntentFilter("com.android.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        appContext.registerReceiver(usbReceiver, filter);
        receiverRegistered = true;

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        debugLog("usb dev" + String.valueOf(deviceList.size()));
        UsbDevice savedDevice = null;
        for (UsbDevice device : deviceList.values()) {
            debugLog("USBhid---hidDECEVCE CREAT");
            if (isTargetDevice(device)) {
                    savedDevice = device;
                    debugLog("USBhid---hidDECEVCE CREAT");
            }
        }

        return connectDevice(mUsbManager, savedDevice);
    }

    /**
     * Undoes initUsb and connectDevice. It unregisters the receiver, drops the callback, releases
     * the claimed interface and closes the connection. It also clears the static handles so the
     * next InitReader starts from nothing.
     */
    private void release() {
        closeLogFile();

        if (appContext != null && receiverRegistered) {
            appContext.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }

        _callback = null;

        mInEndpoint = null;
        mOutEndpoint = null;
        mInEndpoint1 = null;
        mOutEndpoint1 = null;

        if (mConnection != null) {
            // The interface is released before the connection closes, while mInterface still holds
            // the one claimed in connectDevice.
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        mInterface = null;
        mUsbManager = null;
    }

    /**
     * When permission is held, opens the reader, claims its interface, selects the endpoints and
     * calls ReaderInitSucc. Without permission it requests it once, on a separate thread, and
     * still returns SUCCESS; the permission broadcast later calls this method again to finish.
     * Returns EUSBDEVICENOFOUND for a null device, ENOUSBINTERFACE when there is no interface, and
     * EUSBCONNECTION when opening or claiming fails.
     */
    private int connectDevice(final UsbManager manager, UsbDevice device) {
        int ret;

        mInterface = null;

        if (device == null) {
            debugLog("no device found");
            return (mCommon.EUSBDEVICENOFOUND);
        }


        // only the first interface is used
        for (int j = 0; j < device.getInterfaceCount(); j++) {
            // The loop breaks on its first pass, so interface 0 is always used, and mInterface
            // stays null only for a device with no interfaces.
            mInterface = device.getInterface(j);
            break;
        }

        if (mInterface == null) {
            debugLog("no interface");
            return (mCommon.ENOUSBINTERFACE);
        }

        if (manager.hasPermission(device)) {

            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) {

                return (mCommon.EUSBCONNECTION);
            }

            // Passing true asks Android to detach any kernel driver holding the interface. If
            // claiming still fails, the opened connection is closed before returning.
            if (connection.claimInterface(mInterface, true)) {
                mConnection = connection;
                selectEndpoints(mConnection, mInterface);
                ret = mCommon.SUCCESS;
                if (_callback != null)
                    _callback.ReaderInitSucc();
            } else {
                ret = mCommon.EUSBCONNECTION;
                connection.close();
            }
        } else {

            debugLog("no rights");
            if(permissionRequested == false) {

                // The request runs on a new thread. permissionRequested is set right after the
                // thread starts, so further calls before the reply do not ask again.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        manager.requestPermission(device, permissionIntent);
                    }
                };
                thread.start();
                permissionRequested = true;
            }

            ret = mCommon.SUCCESS;
        }

        return ret;
    }

    /**
     * Uses endpoint 1 as OUT and endpoint 0 as IN, but only when the interface has exactly two
     * endpoints. Otherwise both stay as InitReader left them.
     */
    private void selectEndpoints(UsbDeviceConnection connection, UsbInterface usbInterface) {
        UsbEndpoint ep = null;

        if (usbInterface.getEndpointCount() == 2) {
            ep = usbInterface.getEndpoint(1);
            if (ep != null)
                mOutEndpoint = usbInterface.getEndpoint(1);
            ep = usbInterface.getEndpoint(0);
            if (ep != null)
                mInEndpoint = usbInterface.getEndpoint(0);
        }
    }

    private void setLogRaf(RandomAccessFile raf) {
        logRaf = raf;
    }

    private void setLogFile(File file)
    {
        logFile = file;
    }

    // file logging is switched off
    private void openLogFile() {
        if(0 == 1)
        {
            File sdCardDir = Environment.getExternalStorageDirectory();

            try {
                setLogFile(new File(sdCardDir.getCanonicalPath() + "/log.txt"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                setLogRaf(new RandomAccessFile(logFile, "rw"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            debugLog("in open file()");
        }
    }

    /**
     * Appends a timestamped line by seeking to the current file length first.
     * RandomAccessFile.writeChars writes each character as two bytes.
     */
    private void writeLog(String data) {
        if (0 == 1 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

            try {
                logRaf.seek(logFile.length());
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                logRaf.writeChars("\n" + sDateFormat.format(new Date()) + " " + data);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
    }

    private void closeLogFile() {
        if(0 == 1) {
            if (logRaf != null) {
                try {
                    logRaf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Every debugLog call in this class passes through this guard and the one in writeLog, so both
     * conditions decide whether anything reaches the file.
     */
    private void debugLog(String str) {
        if(0 == 1) {
            writeLog(str);
        }
    }
}
