/*
 * Tests how IDCardReader writes and reads its power switch file and how it stores the licence.
 */
package cn.vellafen.CardReaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    @Test
    public void powerSwitchWritesTheValueAndStatusReadsItBack() throws Exception {
        IDCardReader reader = new IDCardReader(RuntimeEnvironment.getApplication());
        String power = File.createTempFile("power", null).getPath();
        reader.PowerOnReader(power, "1");
        // The status comes back as the character's code, so writing "1" reads back "49".
        assertEquals(String.valueOf((int) '1'), reader.getReaderPowerStatus(power));
        reader.PowerOffReader(power, "0");
        assertEquals(String.valueOf((int) '0'), reader.getReaderPowerStatus(power));
        // A missing file gives an empty string, not an exception.
        assertEquals("", reader.getReaderPowerStatus(power + ".missing"));
    }

    @Test
    public void licenseIsKeptAsACopy() {
        IDCardReader reader = new IDCardReader(RuntimeEnvironment.getApplication());
        byte[] license = {1, 2, 3};
        reader.setLicense(license);
        // Changing the caller's array afterwards must not change the stored licence.
        license[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, reader.getLicense());
    }
}
