package cn.vellafen.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	private static String logTag = "FileUtils";
	private String sdcardRootPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ "/";

	public static void writeFileSdcardFile(String fileName, byte[] write_byte) {
		try (FileOutputStream fout = new FileOutputStream(fileName)) {
			fout.write(write_byte);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a whole file into a byte array
	 */
	public static byte[] readFileSdcardFile(String fileName) {
		byte[] buffer = null;
		try (FileInputStream fin = new FileInputStream(fileName)) {
			// An empty file gives a zero-length array; any failure gives null.
			int length = fin.available();
			buffer = new byte[length];
			fin.read(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return buffer;
	}

	/**
	 * Convert bytes to a hex string
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null)
			return null;
		int size = bytes.length;
		String data = "";
		for (int i = 0; i < size; ++i) {
			// Masking with 0xff maps negative bytes to 0..255; small values get a leading zero, so
			// 0x0a becomes "0a".
			if ((bytes[i] & 0xff) < 16)
				data += "0" + Integer.toHexString(bytes[i] & 0xff);
			else
				data += Integer.toHexString(bytes[i] & 0xff);
		}
		return data;
	}

	/**
	 * Convert a hex string to a byte array
	 */
	public static byte[] hexToBytes(String source) {
		if (source == null)
			return null;
		// Shorter input, including the empty string, gives null rather than an empty array.
		if (source.length() < 2)
			return null;
		// An odd-length string drops its last character: "abc" yields one byte, 0xab. Non-hex
		// characters throw NumberFormatException.
		byte[] data = new byte[source.length() / 2];
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) (Integer.parseInt(
					source.substring(2 * i, 2 * i + 2), 16));
		}
		return data;
	}

	/**
	 * Run system commands
	 */
	public static boolean RootCommand(Context context, String cmd,
			String[] results, boolean asRoot) {
		Process process = null;
		DataOutputStream os = null;
		DataInputStream input = null;
		byte[] buffer = null;
		try {
			if (asRoot)
				process = Runtime.getRuntime().exec("su");
			else
				process = Runtime.getRuntime().exec("sh");
			input = new DataInputStream(process.getInputStream());
			os = new DataOutputStream(process.getOutputStream());
			// Commands run from the app's data directory, so relative paths in cmd resolve there.
			os.writeBytes("cd /data/data/" + context.getPackageName() + "\n");
			os.writeBytes(cmd + "\n");
			// Without exit the shell never closes its output, so the read loop below would not
			// end.
			os.writeBytes("exit\n");
			os.flush();
			// all of the output, up to the shell's exit
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			buffer = new byte[1024];
			int temp;
			while ((temp = input.read(buffer)) != -1)
				output.write(buffer, 0, temp);
			process.waitFor();
			// results needs at least one slot; otherwise the exception is caught and false
			// returned.
			results[0] = output.toString();
			Log.d(logTag, "CMD Result:" + results[0]);
		} catch (Exception e) {
			Log.d(logTag, "Exception:" + e.getMessage());
			return false;
		} finally {
			if (process != null)
				process.destroy();
		}
		return true;
	}

	/**
	 * Creates a file under the external storage root
	 */
	public File createSDFile(String fileName) {
		File file = new File(sdcardRootPath + fileName);
		try {
			// An existing file is left as is; a creation failure is only logged and the File is
			// still returned.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Creates a directory under the external storage root
	 */
	public File createSDDir(String dirName) {
		File dir = new File(sdcardRootPath + dirName);
		// This creates only the last level; the result is ignored, so an existing directory is
		// fine.
		dir.mkdir();
		return dir;
	}

	/**
	 * Checks whether a file exists under the external storage root
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(sdcardRootPath + fileName);
		return file.exists();
	}

	/**
	 * Writes the contents of an InputStream to a file under the external
	 * storage root
	 */
	public File writeToSDfromInput(String dirName, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		createSDDir(dirName);
		file = createSDFile(dirName + "/" + fileName);
		try {
			output = new FileOutputStream(file);
			// never an empty buffer, or read() would keep returning 0
			byte buffer[] = new byte[Math.max(input.available(), 1024)];
			int temp;
			while ((temp = input.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Reads a file from a directory under the external storage root
	 */
	public byte[] readSDFile(String dirName, String fileName) {
		File file = new File(sdcardRootPath + dirName + "/" + fileName);
		byte[] buffer = null;
		try (FileInputStream inputStream = new FileInputStream(file)) {
			int length = inputStream.available();
			buffer = new byte[length];
			inputStream.read(buffer);
		} catch (Exception e) {
			return null;
		}
		return buffer;
	}

}
