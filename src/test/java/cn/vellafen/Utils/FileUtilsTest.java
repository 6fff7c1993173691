/*
 * Exercises FileUtils: whole-file writes and reads by path, hex conversion, files under external
 * storage addressed by directory and name, and running a shell command with its output captured.
 */
package cn.vellafen.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Test
    public void wholeFileWrittenAndReadBack() throws Exception {
        String name = File.createTempFile("card", ".bin").getPath();
        FileUtils.writeFileSdcardFile(name, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtils.readFileSdcardFile(name));
        // A file that does not exist reads as null rather than throwing.
        assertNull("a missing file", FileUtils.readFileSdcardFile(name + ".missing"));
    }

    @Test
    public void hexRoundTrip() {
        // Encoding gives two lowercase digits per byte, so 0x00 becomes 00; decoding accepts
        // either case, and an odd-length string such as A gives null.
        assertEquals("00aaff10", FileUtils.bytesToHex(new byte[] {0, (byte) 0xAA, (byte) 0xFF, 0x10}));
        assertArrayEquals(new byte[] {0, (byte) 0xAA, (byte) 0xFF, 0x10}, FileUtils.hexToBytes("00AAff10"));
        assertNull(FileUtils.hexToBytes("A"));
    }

    @Test
    public void externalStorageFiles() {
        FileUtils files = new FileUtils();
        assertFalse(files.isFileExist("photos/a.bin"));
        byte[] data = new byte[3000];
        // 3000 bytes with a nonzero last byte, so a copy that lost or zeroed its tail would fail
        // the comparison.
        data[2999] = 7;
        File file = files.writeToSDfromInput("photos", "a.bin", new ByteArrayInputStream(data));
        assertTrue(file.exists());
        assertTrue(files.isFileExist("photos/a.bin"));
        assertArrayEquals(data, files.readSDFile("photos", "a.bin"));
        assertNull(files.readSDFile("photos", "missing.bin"));
    }

    @Test
    public void rootCommandGivesTheCommandsOutput() {
        String[] results = new String[1];
        assertTrue(FileUtils.RootCommand(RuntimeEnvironment.getApplication(), "sleep 0.2 && echo done", results, false));
        // The output is captured only after the command finishes its sleep, and the trailing
        // newline from echo is kept.
        assertEquals("done\n", results[0]);
    }
}
