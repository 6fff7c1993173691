/*
 * Records each USB reader callback as a short string, in call order, so a test can compare the
 * whole sequence against one list.
 */
package cn.vellafen.CardReaders;

import java.util.ArrayList;
import java.util.List;

/** What a USB reader tells its caller. */
class UsbEvents implements IUsbReaderCallback {
    final List<String> events = new ArrayList<>();

    @Override
    public void UsbAttach() {
        events.add("attach");
    }

    @Override
    public void UsbDeAttach() {
        events.add("detach");
    }

    @Override
    public void ReaderInitSucc() {
        events.add("ready");
    }

    @Override
    public void ReaderInitError() {
        events.add("error");
    }
}
