package kz.dorrelio.tinysigner.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * This util class for manage disk (e.g.: write to file system etc.) i/o of an application  
 *
 */
public class FileManageUtil {

	/**
	 * Static method for saving byte array to provided path
	 * 
	 * @param writeToPath
	 *            - Path to save provided byte array
	 * @param fileContent
	 *            - Byte array
	 */
	public static void writeFileTo(String writeToPath, byte[] fileContent) throws IOException {
		// Creates the file or truncates an existing one. The parent directory must already exist.
		Files.write(new File(writeToPath).toPath(), fileContent);
	}

	/**
	 * Static method for reading a file from provided path to a byte array
	 * 
	 * @param readFromPath
	 *            - Path of a file
	 */
	public static byte[] readFileFrom(String readFromPath) throws IOException {
		// Reads the whole file into memory. A missing file raises an IOException.
		return Files.readAllBytes(new File(readFromPath).toPath());
	}

}
