/*
 * Reads a whole file from disk, either as a list of text lines or as one byte array, and never
 * throws. The lines method reports failure through a result enum, and the bytes method reports it
 * through the returned array. Both open their own stream, close it in a finally block, and log any
 * error instead of propagating it.
 */
package com.ralrevio.connector.util.io;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class FileReader {

	private static final Logger logger = new Logger(FileReader.class);
	
	public enum ReadLinesResult {
		FILE_NOT_FOUND, IO_ERROR, SUCCESS
	}
	
	/**
	 * Read the lines in file into the lines List.
	 */
	public static ReadLinesResult readLines(File file, List<String> lines) {

		BufferedReader reader = null;

		ReadLinesResult result = ReadLinesResult.SUCCESS;
		
		try {
			reader = new BufferedReader(new InputStreamReader (new FileInputStream(file)));

		    String line = null;
		    // Lines go straight into the caller's list, so lines read before an IOException stay
		    // there even when IO_ERROR is returned.
		    while (( line = reader.readLine()) != null) {
		    	lines.add(line);
		    }
		    
		    return result;
		} catch (FileNotFoundException e) {
			logger.e("readLines", e.getMessage());
			e.printStackTrace();
			return ReadLinesResult.FILE_NOT_FOUND;
		} catch (IOException e) {
			logger.e("readLines", e.getMessage());
			e.printStackTrace();
			return ReadLinesResult.IO_ERROR;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.w("readLines ignoring exception", e.getMessage());
					e.printStackTrace();
				}
			}
		}

	}
	
    @SuppressWarnings("resource")
	public static byte[] readBytes(File file) {
    	FileInputStream stream = null;
    	// Stays null if the file cannot be opened, and null is then returned; if a read fails
    	// after allocation, the partly filled array is returned.
    	byte[] fileBytes = null;
    	
    	try {
    		stream = new FileInputStream(file);
    		// An empty file gives a zero-length array. The read loop does not run for it, so it
    		// counts as success.
    		fileBytes = new byte[(int) file.length()];
        	int rr  = 0;
        	for (int off = 0; off < fileBytes.length; off += rr) {
        		// read may deliver fewer bytes than requested, so off advances by rr until the
        		// array is full; -1 before that means the stream ended before file.length() bytes
        		// arrived.
        		rr = stream.read(fileBytes, off, fileBytes.length - off);
        		if (rr == -1) throw new IOException("EOF reached while trying to read the whole file");
        	}
    	} catch (FileNotFoundException e) {
			logger.e("readBytes", file, e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			logger.e("readBytes", file, e.getMessage());
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
    		
    	return fileBytes;
    }
}
