/*
 * Events a USB reader reports: device plugged in or out, and whether initialisation succeeded.
 */
package cn.vellafen.CardReaders;

public interface IUsbReaderCallback {
    void UsbAttach();

    void UsbDeAttach();

    void ReaderInitSucc();

    void ReaderInitError();
}
