/*
 * Command-line tool that reads a text file of hexadecimal digit pairs and writes the bytes they
 * encode to a destination file, after checking that exactly two paths were given and that the
 * source exists and can be read.
 */
package zeyt.cmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

public class HexToBinary {

	public static void main(String[] arg) {
		if (arg.length != 2) {
			System.out.println("Missing fileSrc fileDst");
			return;
		}
		String sFileSrc = arg[0];
		String sFileDst = arg[1];

		File fileSrc = new File(sFileSrc);
		File fileDst = new File(sFileDst);
		if (!fileSrc.exists()) {
			System.out.println("Missing fileSrc " + fileSrc);
			return;
		}
		if (!fileSrc.canRead()) {
			System.out.println("Can not read fileSrc " + fileSrc);
			return;
		}

		try{		
			FileReader fr = new FileReader(fileSrc);
			try {
				FileOutputStream fos = new FileOutputStream(fileDst);
				// The nested finally blocks close the output before the reader, even when decoding
				// fails partway.
				try {
					decode(fr, fos);
				} finally {
					fos.close();
				}
			} finally {
				fr.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Decodes pairs of hex characters read from r into bytes written to os.
	 */
	public static void decode(Reader r, OutputStream os) throws IOException {
		for (;;) {
			int c1 = r.read();
			if (c1 < 0)
				break;
			int c2 = r.read();
			// An odd number of characters leaves a lone digit at the end, which is rejected.
			if (c2 < 0)
				throw new IOException("Incomplete character encoding");
			// No characters are skipped, so a space or newline is not a hex digit and gives -1,
			// which fails.
			int dg1 = Character.digit((char) c1, 16);
			int dg2 = Character.digit((char) c2, 16);
			if (dg1 < 0 || dg2 < 0)
				throw new IOException("Invalid character encoding " + (char) c1 + (char) c2);
			// Example: for "a7", dg1 = 10 and dg2 = 7, so (10 << 4) + 7 = 167 is written as byte
			// 0xA7.
			int iByte = (dg1 << 4) + dg2;
			os.write(iByte);
		}
	}

}
