/*
 * Keeps one Bluetooth serial link to a reader: connect1 opens an RFCOMM socket and keeps its two
 * streams, write sends a frame, read polls for the answer, and stop closes it all. Reads and
 * writes only work between a successful connect1 and the next stop.
 */
package cn.vellafen.BTReader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import cn.vellafen.Utils.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙串口链路(SPP)
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	// 串口服务(SPP)的UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static int mw = 0;

	private BluetoothSocket mSocket;
	private InputStream mInStream;
	private OutputStream mOutStream;

	// 链路状态不经Handler通知
	public BluetoothChatService(Handler handler) {
	}

	/**
	 * Closes any earlier link first; on failure stop() also clears the half-opened socket, so
	 * every field is null again before false is returned.
	 */
	public synchronized boolean connect1(BluetoothDevice device) {
		stop();
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
			return true;
		} catch (IOException e) {
			Logs.e(TAG, e);
			stop();
			return false;
		}
	}

	/**
	 * Without a link the stream is null and the throw is only logged, like any other I/O error.
	 */
	public void write(byte[] buffer) {
		try {
			mOutStream.write(buffer);
			mOutStream.flush();
		} catch (Exception e) {
			Logs.e(TAG, e);
		}
	}

	/**
	 * 等待首字节最多timeout毫秒, 之后读到间隔gap毫秒无数据或缓冲区满为止
	 *
	 * @return 读到的字节数, 无数据为0
	 */
	public int read(byte[] buffer, int timeout, int gap) {
		int count = 0;
		// The deadline starts as the wait for the first byte and is reset to now + gap after each
		// chunk, e.g. timeout 3000 and gap 50 wait up to 3 s for data, then stop about 50 ms after
		// the last bytes; each read takes no more than is available or fits in the space left.
		long deadline = System.currentTimeMillis() + timeout;
		try {
			while (count < buffer.length) {
				int available = mInStream.available();
				if (available > 0) {
					count += mInStream.read(buffer, count, Math.min(available, buffer.length - count));
					deadline = System.currentTimeMillis() + gap;
				} else if (System.currentTimeMillis() > deadline) {
					break;
				} else {
					Thread.sleep(5);
				}
			}
		} catch (Exception e) {
			Logs.e(TAG, e);
		}
		return count;
	}

	public synchronized void stop() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Logs.e(TAG, e);
			}
		}
		mSocket = null;
		mInStream = null;
		mOutStream = null;
	}
}
