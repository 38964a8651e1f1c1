/*
 * Small file helpers: one reads a whole text file into a String, the other appends one line to a
 * file, creating its directories and the file if needed. Both log exceptions instead of throwing
 * them.
 */
package net.gartavel.audio.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileHelper {

    /**
     * Returns the file's text with every line ending in the system line separator. Returns null
     * when the file cannot be opened or read.
     */
    public static String ReadFile(Context context, String filePath){
        String aBuffer = null;
        try {
            FileInputStream fIn = new FileInputStream(new File(filePath));
            InputStreamReader isr = new InputStreamReader (fIn);
            BufferedReader buffreader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            // readLine drops each line ending and a separator is added back, so the text always
            // ends with one, even when the file did not.
            while ((aBuffer = buffreader.readLine()) != null) {
                sb.append(aBuffer + System.getProperty("line.separator"));
            }
            fIn.close();
            aBuffer = sb.toString();
            buffreader.close();

        }catch (FileNotFoundException e) {
            Log.d("file=", e.getMessage());
        } catch (IOException e) {
            Log.d("file=", e.getMessage());
            aBuffer = null;
        }
        return aBuffer;
    }

    public static boolean saveToFile(String textLine, String name) {
        try {
            File file = new File(name);
            // make sure the containing directory exists
            File parent = file.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; if the directory cannot be made, the later
                // create or open throws IOException and false is returned.
                parent.mkdirs();
            }

            file = new File(name);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode, so each call adds a line after the existing content instead
            // of overwriting it.
            FileOutputStream output = new FileOutputStream(file, true);
            String data = textLine + System.getProperty("line.separator");

            // getBytes uses the platform's default charset.
            output.write(data.getBytes());
            output.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e("file=", e.getMessage());
        }
        catch (IOException e) {
            Log.e("file=", e.getMessage());
        }
        return false;
    }
}
