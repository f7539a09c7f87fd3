/*
 * Copies one file to another in 1024-byte chunks. It returns false if either file cannot be opened
 * or a read or write fails, and true otherwise. Both streams are closed on every path, and errors
 * while closing are ignored.
 */
package jp.jalrera.playgameskit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util
{
	public static boolean FileCopy(String srcFilePath, String outFilePath) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(srcFilePath);
			os = new FileOutputStream(outFilePath);
			
			byte[] buffer = new byte[1024];
			int length;
			while (true) {
				length = is.read(buffer);
				// read returns -1 only at end of file, which ends the copy.
				if(length == -1) { break; }
				os.write(buffer, 0, length);
			}
		}catch (FileNotFoundException e) {
			return false;
		}catch (IOException e) {
			return false;
		}finally {
			try {if(is != null) {is.close();}}catch(Exception e) {}
			if(os != null) {
				try {
					os.flush();
				}catch(Exception e) {}
				try {
					os.close();
				}catch(Exception e) {}
			}
		}
		return true;
	}
}
