package cn.vellafen.CardReaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
public class SerialReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CardReaderStandIn standIn = Cards.standIn();
    /**
     * Each call writes its status text into status[0], which the no-card and broken-answer tests
     * inspect.
     */
    private final String[] status = new String[1];
    private SerialReader reader;

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder gives each test a new directory, so the link path differs per test and
        // setComPort must be called anew in every setUp.
        File port = new File(folder.getRoot(), "ttyCard");
        standIn.serveSerial(port);
        reader = SerialReader.getInstance(RuntimeEnvironment.getApplication());
        reader.setComPort(port.getPath());
        reader.setBaudrate(115200);
    }

    @After
    public void tearDown() throws Exception {
        // Releasing first closes the port while socat still holds the other end; close() then
        // destroys socat and waits for it to exit.
        reader.ReleaseReader();
        standIn.close();
    }

    @Test
    public void samIdIsReadBeforeInit() {
        assertEquals(Cards.SAM_ID, reader.ReadSAMID(status));
        // ReadSAMID works with no InitReader call and leaves the port closed afterwards.
        assertFalse(reader.isOpened());
    }

    @Test
    public void residentCardBaseInfo() {
        standIn.putCard(Cards.resident(), Cards.block(3), null, null);
        // InitReader accepts this three-byte array as well as the empty one the other tests pass.
        assertTrue(reader.InitReader(new byte[] {1, 2, 3}));
        IDCardInfo card = reader.ReadBaseCardInfo(status);
        assertEquals(CardType.IDCard, card.getCardType());
        assertEquals("古丽·买买提", card.getName());
        assertEquals("女", card.getSex());
        assertEquals("维吾尔", card.getNation());
        assertEquals("19851225", card.getBirthday());
        assertEquals("新疆乌鲁木齐市天山区解放南路1号", card.getAddress());
        assertEquals("65010219851225002X", card.getCardNum());
        assertEquals("乌鲁木齐市公安局天山分局", card.getRegistInstitution());
        assertEquals("20200101", card.getValidStartDate());
        assertEquals("20400101", card.getValidEndDate());
        assertNull("the licence stays refused", card.getPhoto());
    }

    @Test
    public void foreignerAllInfo() {
        standIn.putCard(Cards.foreigner("USA"), Cards.block(3), Cards.block(5), Cards.newAddress("北京市朝阳区"));
        reader.InitReader(new byte[0]);
        // For a foreigner card ReadAllCardInfo returns an FPRCardInfo: getName gives the English
        // name, and the nation code USA comes back as 美国.
        FPRCardInfo card = (FPRCardInfo) reader.ReadAllCardInfo(status);
        assertEquals("SMITH, JOHN", card.getName());
        assertEquals("约翰史密斯", card.getFPR_CHNName());
        assertEquals("美国", card.getNation());
        assertEquals("男", card.getSex());
        assertEquals("USA110085122501", card.getCardNum());
        assertEquals("北京市朝阳区", card.getNewAddress());
        assertArrayEquals(Cards.block(5), card.getFingerInfo());
    }

    @Test
    public void hongKongResidentAllInfo() {
        standIn.putCard(Cards.hongKongResident(), Cards.block(3), Cards.block(7), Cards.newAddress("深圳市南山区"));
        reader.InitReader(new byte[0]);
        GATCardInfo card = (GATCardInfo) reader.ReadAllCardInfo(status);
        assertEquals("陈大文", card.getName());
        assertEquals("810000198512250011", card.getCardNum());
        assertEquals("H12345678", card.getGAT_PassportNo());
        // This card kind carries no nation, so getNation gives an empty string rather than null.
        assertEquals("", card.getNation());
        assertEquals("深圳市南山区", card.getNewAddress());
        assertArrayEquals(Cards.block(7), card.getFingerInfo());
    }

    @Test
    public void noCardGivesNullAndTheStatus() {
        reader.InitReader(new byte[0]);
        assertNull(reader.ReadAllCardInfo(status));
        // The status holds the hex of the no-card answer: head aaaaaa9669, length 0004 (three
        // header bytes plus the status byte), 0000, then status 80; the first 20 characters stop
        // just before the checksum byte.
        assertEquals("aaaaaa96690004000080", status[0].substring(0, 20));
    }

    @Test
    public void releaseClosesThePort() {
        reader.InitReader(new byte[0]);
        reader.ReleaseReader();
        assertFalse(reader.isOpened());
        standIn.putCard(Cards.resident(), Cards.block(3), null, null);
        // With the port closed the read gives null even though a card lies on the reader.
        assertNull(reader.ReadBaseCardInfo(status));
        assertTrue("the port opens again", reader.InitReader(new byte[0]));
        assertEquals("古丽·买买提", reader.ReadBaseCardInfo(status).getName());
    }

    @Test
    public void missingNewAddressLeavesItEmpty() {
        standIn.putCard(Cards.resident(), Cards.block(3), null, null);
        reader.InitReader(new byte[0]);
        IDCardInfo card = reader.ReadAllCardInfo(status);
        // With no new-address block the 0x3003 read is refused, yet the card is still returned
        // with an empty new address; the fingerprint block goes out with length zero, which comes
        // back as null.
        assertEquals("", card.getNewAddress());
        assertNull(card.getFingerInfo());
    }

    @Test
    public void unknownCountryCodeIsKept() {
        standIn.putCard(Cards.foreigner("XYZ"), Cards.block(3), null, null);
        reader.InitReader(new byte[0]);
        // An unknown code is not mapped to a name but passed through unchanged by getNation.
        assertEquals("XYZ", reader.ReadBaseCardInfo(status).getNation());
    }

    @Test
    public void brokenAnswersAreRefused() {
        standIn.putCard(Cards.resident(), Cards.block(3), null, null);
        reader.InitReader(new byte[0]);
        standIn.corruptNextAnswer(-1);   // the find answer's checksum
        assertNull(reader.ReadBaseCardInfo(status));
        standIn.corruptNextAnswer(6);    // the select answer's length
        assertNull(reader.ReadBaseCardInfo(status));
        // The status message names the failing step, and a corrupted select answer yields this
        // prefix.
        assertTrue(status[0], status[0].startsWith("read err2"));
        // With no corruption pending the third read succeeds, so the reader recovers from both
        // broken answers for the next call.
        assertEquals("古丽·买买提", reader.ReadBaseCardInfo(status).getName());
    }
}
