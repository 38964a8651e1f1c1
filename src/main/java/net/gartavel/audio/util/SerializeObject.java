/*
 * Reads and writes whole text files by name inside a given directory, and turns Serializable
 * objects into Base64 text and back so an object can be kept as a string. The file pair and the
 * object pair work independently of each other. Failures are logged or printed and never thrown:
 * reads return what was gathered so far, writes are silently dropped, and the object conversions
 * return null.
 */
package net.gartavel.audio.util;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

public class SerializeObject {
	private static final String TAG = "SerializeObject";

	/**
	 * Joins the file's lines with their line breaks removed, so a file holding "a", a newline and
	 * "b" comes back as "ab". A missing file gives an empty string, and a read error gives
	 * whatever lines were appended before the error.
	 */
	public static String ReadSettings(Context context, String fileDir,
			String filename) {

		FileInputStream fis;
		StringBuffer fileContent = new StringBuffer();

		try {
			File f = new File(fileDir, filename);
			fis = new FileInputStream(f);

			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader buffreader = new BufferedReader(isr);

			String readString = buffreader.readLine();

			while (readString != null) {
				fileContent.append(readString);
				readString = buffreader.readLine();
			}

			fis.close();
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "FileNot Found in ReadSettings filename = " + filename);

			// creates the missing file in the app's private storage
			try {
				context.openFileOutput(filename, Context.MODE_PRIVATE).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (java.io.IOException e) {
			Log.e(TAG, "IO Error in ReadSettings filename = " + filename);
		}

		return fileContent.toString();
	}

	/**
	 * Replaces the file's contents with data, encoded in the platform default charset. A failure,
	 * including a missing directory, is only printed, so the caller gets no signal.
	 */
	public static void WriteSettings(Context context, String data,
			String fileDir, String filename) {

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		try {
			File f = new File(fileDir, filename);
			fos = new FileOutputStream(f);
			osw = new OutputStreamWriter(fos);

			osw.write(data);
			osw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The writer is closed before the underlying stream so that its buffered
				// characters reach the file first.
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Java-serializes the object, then Base64-encodes the bytes. Base64.DEFAULT breaks lines
	 * every 76 characters. Returns null if writing fails.
	 */
	public static String objectToString(Serializable object) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			new ObjectOutputStream(out).writeObject(object);
			byte[] data = out.toByteArray();
			out.close();

			// A fresh buffer receives the Base64 text. b64 must be closed before the buffer is
			// read, because closing writes the final padded group.
			out = new ByteArrayOutputStream();
			Base64OutputStream b64 = new Base64OutputStream(out, Base64.DEFAULT);
			b64.write(data);
			b64.close();
			out.close();

			// Base64 output is pure ASCII, so the default charset turns these bytes into the same
			// characters.
			return new String(out.toByteArray());

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reverses objectToString, so both must use Base64.DEFAULT. Returns null on any
	 * failure, such as null input, bad Base64 or a class mismatch. The caller must cast the
	 * result.
	 */
	public static Object stringToObject(String encodedObject) {
		try {
			// Bytes flow from the string through Base64 decoding straight into deserialization,
			// with no intermediate array.
			return new ObjectInputStream(new Base64InputStream(
					new ByteArrayInputStream(encodedObject.getBytes()), Base64.DEFAULT))
					.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
