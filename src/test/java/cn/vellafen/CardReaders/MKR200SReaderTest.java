package cn.vellafen.CardReaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import cn.vellafen.stubs.CardReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MKR200SReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CardReaderStandIn standIn = Cards.standIn();
    private final String[] status = new String[1];
    private final byte[] answer = new byte[300];
    private final int[] answerLength = new int[1];
    private MKR200SReader reader;

    @Before
    public void setUp() throws Exception {
        File port = new File(folder.getRoot(), "ttyMKR");
        standIn.serveSerial(port);
        reader = new MKR200SReader(RuntimeEnvironment.getApplication(), port.getPath(), 115200);
    }

    @After
    public void tearDown() throws Exception {
        reader.ReleaseReader();
        standIn.close();
    }

    @Test
    public void readsSamIdAndCards() {
        // The SAM id is read before InitReader is called.
        assertEquals(Cards.SAM_ID, reader.ReadSAMID(status));
        reader.InitReader(new byte[0]);
        standIn.putCard(Cards.resident(), Cards.block(3), null, null);
        assertEquals("古丽·买买提", reader.ReadBaseCardInfo(status).getName());
        // A second card replaces the first; fingerprint block 7 differs from photo block 3, so the
        // fingerprint check cannot pass on the photo's bytes.
        standIn.putCard(Cards.hongKongResident(), Cards.block(3), Cards.block(7), Cards.newAddress("深圳市南山区"));
        IDCardInfo card = reader.ReadAllCardInfo(status);
        assertEquals("陈大文", card.getName());
        assertEquals("深圳市南山区", card.getNewAddress());
        assertArrayEquals(Cards.block(7), card.getFingerInfo());
    }

    @Test
    public void resetGivesTheAtrForEachSeat() {
        reader.InitReader(new byte[0]);
        for (int seat : new int[] {1, 3, 4, 5}) {
            Arrays.fill(answer, (byte) 0);
            assertEquals("seat " + seat, 0, reader.ResetCard(seat, answer, answerLength));
            assertEquals(Cards.ATR.length, answerLength[0]);
            assertArrayEquals(Cards.ATR, Arrays.copyOf(answer, answerLength[0]));
        }
    }

    @Test
    public void resetRefusesAnotherCardType() {
        reader.InitReader(new byte[0]);
        assertEquals("a type A card on seat 2", -3, reader.ResetCard(2, answer, answerLength));
        // An out-of-range seat, 9, gives -2.
        assertEquals(-2, reader.ResetCard(9, answer, answerLength));
    }

    @Test
    public void apduGetsTheCardsAnswer() {
        reader.InitReader(new byte[0]);
        byte[] getChallenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        assertEquals(0, reader.TransApduCommand(1, getChallenge, getChallenge.length, answer, answerLength));
        // 8 challenge bytes plus 90 00.
        assertEquals(10, answerLength[0]);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(answer, 8, 10));
        byte[] inALargerBuffer = Arrays.copyOf(getChallenge, 16);
        assertEquals(0, reader.TransApduCommand(1, inALargerBuffer, getChallenge.length, answer, answerLength));
        assertEquals("only the given length is sent", 10, answerLength[0]);
        byte[] unknown = {0x00, 0x10, 0x00, 0x00};
        assertEquals(0, reader.TransApduCommand(3, unknown, unknown.length, answer, answerLength));
        // 6D 00 is the ISO 7816 status for an instruction the card does not support.
        assertArrayEquals(new byte[] {0x6D, 0x00}, Arrays.copyOf(answer, answerLength[0]));
    }

    @Test
    public void beepReachesTheReader() {
        reader.Beep(100);
        assertEquals("not before InitReader", 0, standIn.beeps());
        reader.InitReader(new byte[0]);
        reader.Beep(100);
        assertEquals(1, standIn.beeps());
    }

    @Test
    public void callsBeforeInitGiveMinusOne() {
        // Without InitReader both calls give -1.
        assertEquals(-1, reader.ResetCard(1, answer, answerLength));
        assertEquals(-1, reader.TransApduCommand(1, new byte[4], 4, answer, answerLength));
    }

    @Test
    public void brokenIcFrameIsRefused() {
        reader.InitReader(new byte[0]);
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00};
        standIn.corruptNextAnswer(-2);   // the answer's XOR
        // The corrupted check makes the reader refuse with -2; the next, untouched answer goes
        // through, so the corruption hits one answer only.
        assertEquals(-2, reader.TransApduCommand(3, select, select.length, answer, answerLength));
        assertEquals(0, reader.TransApduCommand(3, select, select.length, answer, answerLength));
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOf(answer, answerLength[0]));
    }
}
