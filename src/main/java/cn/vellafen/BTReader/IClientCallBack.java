/*
 * Listener told whether the Bluetooth link to the reader is up.
 */
package cn.vellafen.BTReader;

public interface IClientCallBack {
	public void onBtState(boolean isConnected);
}
