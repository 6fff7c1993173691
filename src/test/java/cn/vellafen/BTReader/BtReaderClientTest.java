package cn.vellafen.BTReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.vellafen.CardReaders.Cards;
import cn.vellafen.CardReaders.IDCardInfo;
import cn.vellafen.stubs.CardReaderStandIn;
import cn.vellafen.stubs.StandInBluetoothReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtReaderClientTest {
    private static final String MAC = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The SAM id and IC card come from Cards.standIn; identity cards are laid on per test with
     * putCard.
     */
    private final CardReaderStandIn standIn = Cards.standIn();
    /**
     * Single-slot out-parameter handed to each read call.
     */
    private final String[] status = new String[1];
    private final List<Boolean> states = new ArrayList<>();
    private final BtReaderClient client = new BtReaderClient(app);
    private StandInBluetoothReader device;

    @Before
    public void setUp() throws IOException {
        device = new StandInBluetoothReader(standIn, MAC);
        // Every link-state change the client reports is appended to states.
        client.setCallBack(states::add);
    }

    @After
    public void tearDown() throws IOException {
        device.close();
    }

    @Test
    public void connectsAndReadsSamId() {
        // 0 means connected; failedConnectionGivesOne expects 1 when the socket cannot open.
        assertEquals(0, client.connectBt(MAC, "reader", new byte[] {1}));
        assertEquals(Cards.SAM_ID, client.ReadSAMID(status));
    }

    @Test
    public void residentCardBaseInfo() {
        client.connectBt(MAC, "reader", new byte[] {1});
        // putCard takes text, photo, fingerprint and newest address; null leaves that part out.
        standIn.putCard(Cards.resident(), Cards.block(3), null, null);
        IDCardInfo card = client.ReadBaseCardInfo(status);
        // The card's name field carries two Latin letters after these characters, yet only the
        // Chinese name is expected back.
        assertEquals("古丽·买买提", card.getName());
        assertEquals("维吾尔", card.getNation());
        assertEquals("65010219851225002X", card.getCardNum());
        assertNull("the licence stays refused", card.getPhoto());
    }

    @Test
    public void allInfoWithFingerprintAndNewAddress() {
        client.connectBt(MAC, "reader", new byte[] {1});
        standIn.putCard(Cards.foreigner("USA"), Cards.block(3), Cards.block(5),
                Cards.newAddress("北京市朝阳区"));
        IDCardInfo card = client.ReadAllCardInfo(status);
        assertEquals("SMITH, JOHN", card.getName());
        assertEquals("北京市朝阳区", card.getNewAddress());
        assertArrayEquals(Cards.block(5), card.getFingerInfo());
    }

    @Test
    public void lostLinkReleasesTheReader() {
        client.connectBt(MAC, "reader", new byte[] {1});
        // Simulates the link dropping from the remote side instead of through disconnectBt.
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        // Runs the queued broadcast so the client's receiver has seen it before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event, false, for the lost link.
        assertEquals(Arrays.asList(false), states);
        standIn.putCard(Cards.resident(), Cards.block(3), null, null);
        // After the loss, reads give null even with a card present.
        assertNull(client.ReadBaseCardInfo(status));
    }

    @Test
    public void disconnectClosesTheLink() {
        client.connectBt(MAC, "reader", new byte[] {1});
        assertTrue(client.disconnectBt());
        assertEquals(Arrays.asList(false), states);
        assertFalse(device.socket().isConnected());
        // The client must leave no broadcast receiver registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void failedConnectionGivesOne() throws IOException {
        device.socket().close();
        assertEquals(1, client.connectBt(MAC, "reader", new byte[] {1}));
        assertNull(client.ReadBaseCardInfo(status));
    }

    @Test
    public void noCardGivesNull() {
        client.connectBt(MAC, "reader", new byte[] {1});
        assertNull(client.ReadBaseCardInfo(status));
        assertNull(client.ReadAllCardInfo(status));
    }
}
