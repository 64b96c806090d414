package com.obsara.android.baracodamanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class is responsible for SQLite database exchanges between the Android device and an orKan reader.
 *
 */
/**
 * @hide
 */
public class OrkanDatabaseTool {
	// Buffer for receiving bytes from the reader.
	private byte[] receiveBuffer = new byte[5000];
	
	// Buffer for creating commands to be sent to the reader.
	private byte[] commandBuffer = new byte[5000];
	
	// Number of bytes received from the reader.
	private int receivedCount = 0;
	
	private IObsaraReaderService readerService;
	
    /**
     * Constructor for an instance of OrkanDatabaseTool initialized with a reference to a Obsara Reader service. 
     * @param rs an instance of IObsaraReaderService.
     */
	public OrkanDatabaseTool(IObsaraReaderService rs) {
		readerService = rs;
	}

    /**
     * This method sends a SQLite database to an orKan. This operation completely replaces the existing database if there is one. This feature is only available for the orKan products.
     * @param databaseFile A File object containing the SQLite database.
     * @throws NullPointerException If the supplied File object is null.
     * @throws IllegalStateException If the connected product is not an orKan, if the product is not connected, or if the connection to the Obsara Reader service has been lost.
     * @throws IllegalArgumentException If the specified file is not a valid SQLite database file, or if some elements in the database exceed the maximum size allowed in the reader.
     * @throws IOException If the data could not be sent to the orKan.
     */
	public void exportDatabaseToReader(File databaseFile) throws NullPointerException, IllegalStateException, IllegalArgumentException, IOException {
		if (databaseFile == null) throw new NullPointerException("databaseFile parameter is null.");

		// Perform preliminary checks on the state of the reader (2 means connected).
		try {
			if (readerService.getConnectionState() != 2) 
				throw new IllegalStateException("The orKan reader is not connected.");
			
			if (readerService.getModel() != ReaderModel.ORKAN) 
				throw new IllegalStateException("Incorrect reader model.");
		} catch (RemoteException e) {
			// Could not connect to the Obsara Reader service.  
			throw new IllegalStateException("Could not connect to Obsara service.");
		}
		
		HashMap<String,String[]> tables = new HashMap<String,String[]>();
		String databaseVersion;
		
		// Read the schema from the specified database.
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		    
		    databaseVersion = String.format("%d", db.getVersion());
		    
			// Get the list of all table names in the database.
		    c = db.rawQuery("SELECT name FROM sqlite_master " + 
			"WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null); 
		    c.moveToFirst();
		    
			while (!c.isAfterLast()) {
				
				Cursor c2 = db.query(c.getString(c.getColumnIndex("name")), null, null, null, null, null, null);
				String[] colNames = c2.getColumnNames();
				c2.close();
				
				tables.put(c.getString(c.getColumnIndex("name")), colNames);
				c.moveToNext();
			}
			c.close();
		} catch (SQLiteException e) {
			throw new IllegalArgumentException("Database format incorrect.");
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}

		// Ensure the name of the database does not exceed the maximum value.
		String databaseName = databaseFile.getName();
		int dotIndex = databaseName.lastIndexOf('.');
		if (dotIndex >= 0) databaseName = databaseName.substring(0, dotIndex);
		if (databaseName.length() > 40) throw new IllegalArgumentException(String.format("Database name too long: %s.", databaseName));
		
		// Ensure the names of the tables and columns are not too long.
	    Set<String> tableSet = tables.keySet();
		
		for (String name: tableSet) {
			if (name.length() > 40) throw new IllegalArgumentException(String.format("Table name too long: %s.", name)); 
			
			String[] columns = tables.get(name);
			
			for (String col: columns) {
				if (col.length() > 40) throw new IllegalArgumentException(String.format("Column name too long: %s.", col));
			}
		}
		 
		// Finally, perform operations on the orKan.
		try {
	        try {
				readerService.setRawMode(true);
			} catch (RemoteException e) {}	

	        // Purge previous data read on the stream. 
			while (receiveResponse(commandBuffer, 0, 100, 250) > 0) {} 
			
			int ret;

			// If the database already exists, erase it first.
			if (databaseExists(databaseName)) {
				ret = sendDeleteDatabase(databaseName);
				if (ret != 0) {
					throw new IOException("Error communicating with the reader: " + ret);
				}
			}
			
			// Using the database name, database version and table structure, create a database on the reader and fill the tables.
			ret = uploadDatabase(databaseName, databaseVersion, tables, databaseFile);

			if (ret != 0) {
				throw new IOException("Error communicating with the reader: " + ret);
			}
		} finally {
			try {
				readerService.setRawMode(false);
			} catch (RemoteException e) {}
		}
	}
	
	/**
	 * This method allows importing an existing SQLite database from the orKan into the Android device. This feature is only available for the orKan products.
	 * @param databaseName String containing the name of the database to import.
	 * @param outputFile File in which the database will be written.
	 * @throws NullPointerException if the supplied databaseName or outputFile are null.
	 * @throws IllegalStateException if the connected product is not an orKan, or if the product is not connected.
	 * @throws IllegalArgumentException if the specified database was not found in the orKan.
	 * @throws IOException if data could not be received from the orKan or written to the file.
	 */
	public void importDatabaseFromReader(String databaseName, File outputFile) throws NullPointerException, IllegalStateException, IOException {
		if (databaseName == null) throw new NullPointerException("databaseName parameter is null.");
		if (outputFile == null) throw new NullPointerException("outputFile parameter is null.");
		
		// Perform preliminary checks on the reader state (2 means connected).
		try {
			if (readerService.getConnectionState() != 2) 
				throw new IllegalStateException("The orKan reader is not connected.");
			
			if (readerService.getModel() != ReaderModel.ORKAN) 
				throw new IllegalStateException("Incorrect reader model.");
		} catch (RemoteException e) {
			// Could not connect to the Obsara Reader service.  
			throw new IllegalStateException("Could not connect to Obsara service.");
		}
 
		try {
			try {
				readerService.setRawMode(true);
			} catch (RemoteException e) {}	

			// Purge previous data read by the stream.
			while (receiveResponse(commandBuffer, 0, 100, 250) > 0) {}  
			 		
			// Download the database contents into the output file.
			int ret = downloadDatabase(databaseName, outputFile);
			
			if (ret != 0) {
				if (ret == -100) {
					throw new IllegalArgumentException("Error: specified database does not exist.");
				} else {
					throw new IOException("Error communicating with the reader: " + ret);
				}
			}
		} finally {
			try {
				readerService.setRawMode(false);
			} catch (RemoteException e) {}
		}
	}
	
	
	/**
	* This method allows listing all the databases that are located in the orKan. This feature is only available for the orKan products.
	* @param databaseNames A Vector object in which all the names of the databases existing in the orKan will be returned.
	* @throws NullPointerException if the supplied Vector is null.
	* @throws IllegalStateException if the connected product is not an orKan, or if the product is not connected.
	* @throws IOException if data could not be received from the orKan or written to the Vector.
	*/
	public void listDatabases(Vector<String> databaseNames) throws NullPointerException, IllegalStateException, IOException {
		if (databaseNames == null) throw new NullPointerException("databaseNames parameter is null.");  

		//Perform preliminary checks on the reader state (2 means connected).
		try {
			if (readerService.getConnectionState() != 2) 
				throw new IllegalStateException("The orKan reader is not connected.");
			
			if (readerService.getModel() != ReaderModel.ORKAN) 
				throw new IllegalStateException("Incorrect reader model.");
		} catch (RemoteException e) {
			// Could not connect to the Obsara Reader service.  
			throw new IllegalStateException("Could not connect to Obsara service.");
		}		

		// Read the database names.
		int ret = readDatabaseNames(databaseNames);

		if (ret != 0) {
			throw new IOException("Error communicating with the reader: " + ret);
		}
	} 	

	/**
	 * This method allows deleting an existing SQLite database from the orKan. This feature is only available for the orKan products.
	 * @param databaseName String containing the name of the database to delete.
	 * @throws NullPointerException If the supplied database name is null.
	 * @throws IllegalStateException If the connected product is not an orKan, if the product is not connected, or if the connection to the Obsara Reader service has been lost.
	 * @throws IOException If the data could not be exchanged with the orKan.
	 */
	public void deleteDatabase(String databaseName) throws NullPointerException, IllegalStateException, IOException {
		if (databaseName == null) throw new NullPointerException("databaseName parameter is null.");
		
		// Perform preliminary checks on the state of the reader (2 means connected).
		try {
			if (readerService.getConnectionState() != 2) 
				throw new IllegalStateException("The orKan reader is not connected.");
			
			if (readerService.getModel() != ReaderModel.ORKAN) 
				throw new IllegalStateException("Incorrect reader model.");
		} catch (RemoteException e) {
			// Could not connect to the Obsara Reader service.  
			throw new IllegalStateException("Could not connect to Obsara service.");
		}
		
		// Send the delete database command.
		int ret = sendDeleteDatabase(databaseName);
		
		if (ret != 0) {
			throw new IOException("Error communicating with the reader: " + ret);
		}
	}
	
	
	// Retrieves a list of all the databases that are present in the orKan's file system.
	// Returns:
	// 		0 if success
	//		-1 if an error occurred while writing to the reader
	//		-2 if an error occurred while waiting for the response of the reader
	//		-3 if an error occurred while waiting for the all the response of the reader
	private int readDatabaseNames(Vector<String> databaseNames) {
		commandBuffer[0] = 0x06;
		commandBuffer[1] = (byte) 0x86;
		commandBuffer[2] = 0;
		commandBuffer[3] = 0;
		
		// Request the reader to list existing databases.
		int ret = writeToReader(commandBuffer, 4);
		
		if (ret != 0) {
			return -1;
		} else {
			// Wait for the first part of the response, which tells us how many bytes to wait for.
			ret = receiveResponse(commandBuffer, 0, 4, 3000);  
			
			// If the response is different from what we expect, return an error.
			if (ret != 4 || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x7A) {
				return -2;
			}
			
			int byteCount = ((((int) commandBuffer[2]) & 0xFF) << 8) + (((int) commandBuffer[3]) & 0xFF);
			
			// Wait for the rest of the response.
			ret = receiveResponse(commandBuffer, 0, byteCount, 3000);  
			
			// If the response is different from what we expect, return an error.
			if (ret != byteCount) {
				return -3;
			} else {
				int pos = 1;
				for (int i = 0; i < commandBuffer[0]; i++) {
					if (pos + 1 > byteCount) {
						return -3;
					}
					
					int dbNameLength = commandBuffer[pos];
					
					if (dbNameLength < 0 || pos + 1 + dbNameLength > byteCount) {
						return -3;
					}
							
					// Add the database name to the vector.
					databaseNames.add(new String(commandBuffer, pos+1, dbNameLength));
					pos += 1 + dbNameLength;
				}
			}
		}
		
		return 0;
	}
	
	
	
	// Checks whether a database with the supplied name is present in the orKan's file system.
	// Throws an IOException if the list of databases could not be read from the reader.
	private boolean databaseExists(String databaseName) throws IOException, NullPointerException {
		if (databaseName == null) {
			throw new NullPointerException("DatabaseName parameter is null.");
		}
		
		Vector<String> databases = new Vector<String>();
		
		int ret = readDatabaseNames(databases);
		
		if (ret != 0) {
			throw new IOException("Error communicating with the reader: " + ret);
		}
		
		for (String name: databases) {
			if (name.compareTo(databaseName) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	
	
	
	// Requests the lector to delete the database whose name is supplied as a parameter.
	// Returns:
	// 		0 if success
	//		-1 if an error occurred while writing to the reader
	//		-2 if an error occurred while waiting for the response of the reader
	//		-3 if an error occurred while waiting for the all the response of the reader
	private int sendDeleteDatabase(String databaseName) {
		byte[] databaseNameBytes = databaseName.getBytes();
		
		commandBuffer[0] = 0x06;
		commandBuffer[1] = (byte) 0x88;
		commandBuffer[2] = 0;
		commandBuffer[3] = (byte) (databaseNameBytes.length + 1);
		commandBuffer[4] = (byte) (databaseNameBytes.length);
		System.arraycopy(databaseNameBytes, 0, commandBuffer, 5, databaseNameBytes.length);
		
		int ret = writeToReader(commandBuffer, 5 + databaseNameBytes.length);

		if (ret != 0) {
			return -1;
		} else {
			// Wait for the first part of the response, which tells us how many bytes to wait for.
			ret = receiveResponse(commandBuffer, 0, 4, 3000);  
			
			// If the response is different from what we expect, return an error.
			if (ret != 4 || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x78) {
				return -2;
			}
			
			int byteCount = ((((int) commandBuffer[2]) & 0xFF) << 8) + (((int) commandBuffer[3]) & 0xFF);
			
			// Wait for the rest of the response.
			ret = receiveResponse(commandBuffer, 0, byteCount, 3000);  
			
			// If the response is different from what we expect, return an error.
			if (ret != byteCount) {
				return -3;
			} 
		}
		
		return 0;
	}
	
	// Creates a database and initializes its table structure in an orKan, then sends the file data and its checksum.
	// Returns:
	// 		0 if success
	//		-1 if an error occurred while attempting to create the database on the lector
	//		other negative values if a later step of the transfer failed
	private int uploadDatabase(String dbName, String dbVersion, HashMap<String, String[]> tablesDef, File databaseFile) throws IOException {
		int bytesSent = 0;
		
		// Get the size of the database file.
		int fileLength = (int) databaseFile.length();
		
		// Load the file in memory.
		byte[] fileBuffer = new byte[fileLength];
		FileInputStream inputStream = new FileInputStream(databaseFile);
		inputStream.read(fileBuffer);
		inputStream.close();
		
		commandBuffer[0] = 0x06;
		commandBuffer[1] = (byte) 0x80;
		commandBuffer[4] = 0;
		
		byte[] databaseNameBytes;
		byte[] databaseVersionBytes;
		
		// Send the parameters of the database creation command.
		databaseNameBytes = dbName.getBytes();
		commandBuffer[5] = (byte) 0xE0;
		commandBuffer[6] = (byte) databaseNameBytes.length;
		System.arraycopy(databaseNameBytes, 0, commandBuffer, 7, databaseNameBytes.length);
		
		int index = 7 + databaseNameBytes.length;
		
		databaseVersionBytes = dbVersion.getBytes();
		commandBuffer[index] = (byte) 0xE1;
		commandBuffer[index+1] = (byte) (databaseVersionBytes.length);
		System.arraycopy(databaseVersionBytes, 0, commandBuffer, index+2, databaseVersionBytes.length);
		
		index += 2 + databaseVersionBytes.length;
		
		// Get the total size of the file data.
		commandBuffer[index] = (byte) 0xE4;
		commandBuffer[index+1] = (byte) ((fileLength >> 16) % 256);
		commandBuffer[index+2] = (byte) ((fileLength >> 8) % 256);
		commandBuffer[index+3] = (byte) (fileLength % 256);
		
		index += 4;
		
		// Add the description of the tables
		
		Set<String> tablesDefKeys = tablesDef.keySet();
		
		commandBuffer[index] = (byte) 0xE2;
		commandBuffer[index+1] = (byte)tablesDefKeys.size();
		
		index += 2;
		
		for (String tKey : tablesDefKeys) {
			int needed = 4 + tKey.getBytes().length;
			for (String col : tablesDef.get(tKey)) needed += 2 + col.getBytes().length;
			if (index + needed > commandBuffer.length) {
				throw new IllegalArgumentException("Database structure description too large.");
			}
			commandBuffer[index++] = (byte) 0xE3;
			databaseNameBytes = tKey.getBytes();
			commandBuffer[index++] = (byte) databaseNameBytes.length;
	    	System.arraycopy(databaseNameBytes, 0, commandBuffer, index, databaseNameBytes.length);
	    	index += databaseNameBytes.length;
	    	
	    	String[] tStruct = tablesDef.get(tKey);
	    	
	    	commandBuffer[index++] = (byte) 0xE5;
	    	commandBuffer[index++] = (byte) tStruct.length;
	    	
	    	for (String t : tStruct) {
	    		commandBuffer[index++] = (byte) 0xE6;
	    		databaseNameBytes = t.getBytes();
	    		commandBuffer[index++] = (byte) databaseNameBytes.length;
	    		System.arraycopy(databaseNameBytes, 0, commandBuffer, index, databaseNameBytes.length);
		    	index += databaseNameBytes.length;
	    	}
		}

    	commandBuffer[2] = (byte) ((index - 4) / 256);
    	commandBuffer[3] = (byte) ((index - 4) % 256);
    	
		// The message has been prepared. Send it to the reader and wait for a reply.
		int ret = writeToReader(commandBuffer, index);

		if (ret != 0) {
			return -1;
		} else {
			// Wait for the first part of the response, which tells us how many bytes to wait for.
			ret = receiveResponse(commandBuffer, 0, 4, 5000);  
			
			// If the response is different from what we expect, return an error.
			if (ret != 4) {
				return -2;
			}
			
			// Now, find out how big the acknowledgment response is going to be.
			int responseSize = (((int) commandBuffer[2] & 0xFF) << 8) + ((int) commandBuffer[3] & 0xFF);

			// Wait for the complete acknowledgment response.
			ret = receiveResponse(commandBuffer, 4, responseSize, 1000); 
			
			// If the response is different from what we expect, return an error code.
			if (ret != responseSize || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x80 || commandBuffer[2] != 0 || commandBuffer[3] != 2 || commandBuffer[4] != 0 || commandBuffer[5] != 1) {
				return -3;
			}
		}
		
		// We have created the database locations in the reader. Send the actual data now!
		while (bytesSent < fileLength) {
			// Determine the number of bytes to send.
			int packetSize = fileLength - bytesSent;
			
			if (packetSize >= 4000) packetSize = 4000; // Limit the packet to a length of 4000 bytes.
			
			// Add the bytes.
			commandBuffer[0] = 0x06;
			commandBuffer[1] = (byte) 0x80;
			int dataSize = packetSize + 1;
			commandBuffer[2] = (byte) (dataSize / 256);
			commandBuffer[3] = (byte) (dataSize % 256);
			commandBuffer[4] = 1;
			// Copy the file data at the right place in the buffer.
			System.arraycopy(fileBuffer, bytesSent, commandBuffer, 5, packetSize);
			// The message is prepared, send it.
			ret = writeToReader(commandBuffer, 5 + packetSize);
			if (ret != 0) {
				return -4;
			} else {
				// Wait for the acknowledgment from the reader.
				ret = receiveResponse(commandBuffer, 0, 4, 5000);  
				
				// If the response is different from what we expect, return an error.
				if (ret != 4) {
					return -5;
				}
			
				// Now, find out how big the acknowledgment response is going to be.
				int responseSize = (((int) commandBuffer[2] & 0xFF) << 8) + ((int) commandBuffer[3] & 0xFF);

				// Wait for the complete acknowledgment response.
				ret = receiveResponse(commandBuffer, 4, responseSize, 1000); 
				
				// If the response is different from what we expect, return an error.
				if (ret != responseSize || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x80 || commandBuffer[2] != 0 || commandBuffer[3] != 2 || commandBuffer[4] != 1 || commandBuffer[5] != 1)  {
					return -6;
				}
				
				// Update the number of bytes that have been sent to the reader.
				bytesSent += packetSize;				
			}
		}
		
		// Compute the checksum.
		long checkSum = 0;
			
		for (int i = 0; i < fileBuffer.length; i++) {
			checkSum += ((int) fileBuffer[i] & 0xFF);
		}
		
		commandBuffer[0] = 0x06;
		commandBuffer[1] = (byte) 0x80;
		commandBuffer[2] = 0;
		commandBuffer[3] = 5;
		commandBuffer[4] = 2;
		commandBuffer[5] = (byte) (checkSum % 256);
		commandBuffer[6] = (byte) ((checkSum >> 8) % 256);
		commandBuffer[7] = (byte) ((checkSum >> 16) % 256);
		commandBuffer[8] = (byte) ((checkSum >> 24) % 256);
		
		// Send the checksum.
		ret = writeToReader(commandBuffer, 9);
		
		if (ret != 0) {
			return -7;
		} else {
			// Wait for the first part of the response, which tells us how many bytes to wait for.
			ret = receiveResponse(commandBuffer, 0, 4, 5000);  
			// If the response is different from what we expect, return an error.
			if (ret != 4) {
				return -8;
			}
			
			// Now, find out how big the acknowledgment response is going to be.
			int responseSize = (((int) commandBuffer[2] & 0xFF) << 8) + ((int) commandBuffer[3] & 0xFF);
			
			// Wait for the complete acknowledgment response.
			ret = receiveResponse(commandBuffer, 4, responseSize, 1000);  
			
			// If the response is different from what we expect, return an error.
			if (ret != responseSize || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x80 || commandBuffer[2] != 0 || commandBuffer[3] != 2 || commandBuffer[4] != 2 || commandBuffer[5] != 1)  {
				return -9;
			}
		}
		
		// The database was successfully sent to the reader!
		return 0;
	}

	
	 
	
// Retrieves the entire contents of a database from the reader and stores them in a file.
//	Returns:
//		0 if success
//		-1 if an error occurred while writing to the reader
//		-2 if an error occurred while waiting for the response of the reader
//		-3 if an error occurred while waiting for the all the response of the reader
//		-100 if the specified database does not exist
//		other negative values if a later step of the transfer failed
	private int downloadDatabase(String databaseName, File outputFile) throws IOException {
		
		long bytesReceived = 0;
		long dataSize = 0;
		int responseSize = 0;
		int taillePaquet;
		
		FileOutputStream stream = new FileOutputStream(outputFile);
		try {
		byte[] databaseNameBytes = databaseName.getBytes();
		long checkSum = 0;
		
		commandBuffer[0] = 0x06;
		commandBuffer[1] = (byte) 0x82;
		commandBuffer[2] = 0;
		commandBuffer[3] = (byte) (databaseNameBytes.length + 1);
		commandBuffer[4] = (byte) databaseNameBytes.length;
		System.arraycopy(databaseNameBytes, 0, commandBuffer, 5, databaseNameBytes.length);

		// The request is created. Send it to the reader
		int ret = writeToReader(commandBuffer, 5 + databaseNameBytes.length);

		if (ret != 0) {
			return -1;
		} else {
			// Wait for the first part of the response, which tells us how many bytes to wait for.
			ret = receiveResponse(commandBuffer, 0, 4, 3000);
						
			// If the response is different from what we expect, return an error.
			if (ret != 4 || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x7E) {
				return -2;
			}
			
			// Next step is to get the rest of the response.
			responseSize = (((int) commandBuffer[2] & 0xFF) << 8) + ((int) commandBuffer[3] & 0xFF);
			
			// Wait for the complete response.
			ret = receiveResponse(commandBuffer, 4, responseSize, 6000); 
			
			// If the response is different from what we expect, return an error.
			if (ret != responseSize || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x7E || commandBuffer[2] != 0 || commandBuffer[3] != 1 ) {
				return -3;
			} if (commandBuffer[4] != 1) {
				return -100;  // This constant value means that the specified database couldn't be found
			}
			
			// Send the identification so that the reader sends back a file size.
			commandBuffer[0] = 0x06;
			commandBuffer[1] = (byte) 0x84;
			commandBuffer[2] = 0;
			commandBuffer[3] = 1;
			commandBuffer[4] = 0;
			
			ret = writeToReader(commandBuffer, 5);
			
			if (ret != 0) {
				return -4;
			} else {
				// Wait for the acknowledgment from the reader telling the size of the file.
				ret = receiveResponse(commandBuffer, 0, 4, 3000);  
				
				// If the response is different from what we expect, return an error.
				if (ret != 4 || commandBuffer[0] != 0x06 || commandBuffer[1] != - 124) {
					return -5;
				} else {
					// Find out how big the response is going to be.
					responseSize = (((int) commandBuffer[2] & 0xFF) << 8) + ((int) commandBuffer[3] & 0xFF);
									
					// Wait for the rest of the response.
					ret = receiveResponse(commandBuffer, 4, responseSize, 3000); 
					
					// If the response is different from what we expect, return an error.
					if (ret != responseSize || commandBuffer[0] != 0x06 || commandBuffer[1] != - 124) {
						return -6;
					} else {
						// Search the response for the 0xE2 tag followed by the 3-byte file size; the last match wins.
						for (int i=0; i<=ret-4; i++) {
							if (commandBuffer[i + 4] == -30) {  // 0xE2
								dataSize = (((long) commandBuffer[i+5] & 0xFF) << 16) + 
											(((long) commandBuffer[i+6] & 0xFF) << 8) +
											((long) commandBuffer[i+7] & 0xFF);
							}
						}
								
						if (dataSize == 0) {
							return -7;
						}
					}
				}
			
				// Now, start waiting for the file data until the reader signals the end of transmission. 
				while (true) {
								
					// Acknowledge the response by sending a character to the lector.
					commandBuffer[0] = 0x06;
					commandBuffer[1] = (byte) 0x84;
					commandBuffer[2] = 0;
					commandBuffer[3] = 1;
					commandBuffer[4] = 1;
					
					// Send the request.
					ret = writeToReader(commandBuffer, 5);
					
					if (ret != 0) {
						return -8;
					}
					
					// Wait for the first part of the response, which tells us how many bytes to wait for.
					ret = receiveResponse(commandBuffer, 0, 4, 3000);
								
					// If the response is different from what we expect, return an error.
					if (ret != 4 || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x7C) {
						return -9;
					}
					
					// On obtient la taille de la réponse.
					
					responseSize = (((int) commandBuffer[2] & 0xFF) << 8) + ((int) commandBuffer[3] & 0xFF);
			
						
	 				// We should get data. Wait for the rest of the response.
					taillePaquet = receiveResponse(commandBuffer, 4, responseSize, 3000);  
							
					if (taillePaquet < 2 || taillePaquet != responseSize || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x7C || commandBuffer[4] != 1) {
						return -10;
					} else {
						// A two-byte packet whose last byte is '0' marks the end of transmission.
						if (taillePaquet == 2 && commandBuffer[5] == 0) {
							break;
						}
							
						// Add this packet to the running checksum.
						for (int i = 0; i < taillePaquet - 2; i++) {
							checkSum += commandBuffer[i + 6] & 0xFF;
						}	
								
					}

					// Write the data
					stream.write(commandBuffer, 6, taillePaquet - 2);
					
					// Add the data size sent to the file.
					bytesReceived += taillePaquet - 2;
				}
				
				if (bytesReceived != dataSize) {
					return -11;
				}
			}
				
			// Acknowledge the end of transmission by sending a character to the Orkan.
			commandBuffer[0] = 0x06;
			commandBuffer[1] = (byte) 0x84;
			commandBuffer[2] = 0;
			commandBuffer[3] = 1;
			commandBuffer[4] = 2;
				
			ret = writeToReader(commandBuffer, 5);
				
			if (ret != 0) {
				return -12;
			} else {
				// Wait for the first part of the response, which tells us how many bytes to wait for.
				ret = receiveResponse(commandBuffer, 0, 4, 3000);
					
					
				// If the response is different from what we expect, return an error.
				if (ret != 4 || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x7C) {
					return -13;
				}
					
				// Get the total size of the response.
				responseSize = (((int) commandBuffer[2] & 0xFF) << 8) + ((int) commandBuffer[3] & 0xFF);
						
				ret = receiveResponse(commandBuffer, 4, responseSize, 3000);
					
				// If the response is different from what we expect, return an error.
				if (ret != responseSize || commandBuffer[0] != 0x06 || commandBuffer[1] != -0x7C || commandBuffer[4] != 2 || commandBuffer[5] != 1) {
					return -14;
				} else {
					// Check if we  received the correct checksum.
					long reference = 0;
						
					reference = (commandBuffer[6] & 0xFF) + ((commandBuffer[7] & 0xFF) << 8) + ((commandBuffer[8] & 0xFF) << 16) + ((commandBuffer[9] & 0xFF) << 24);
							
					if (reference != checkSum) {
						return -15;
					}
				}
			}
		}
		
		return 0;
		} finally {
			stream.close();
		}
	}
	
	
	/**
	 * This method retrives the data from the Obsara Reader service. It should be called in response to the IObsaraReaderCallback.onRawDataReceived() callback. 
	 * @param data An array of bytes containing the data to transfer.
	 */
	public void onReceivedData(byte[] data) {
		// Critical section.
		synchronized(this) {
			// Make sure the data can be stored in the buffer.
			if (data.length <= receiveBuffer.length - receivedCount) {
				System.arraycopy(data, 0, receiveBuffer, receivedCount, data.length);
				receivedCount += data.length;
			}
		}
	}
	
	// Receives bytes from the reader. This method blocks until *byteCount* bytes are available or a timeout occurs, then returns at most *byteCount* bytes.
	// Parameters:
	//		buffer an array of bytes in which the incoming data will be placed.
	//		offset an offset at which the data will be placed in the supplied buffer.
	// 		byteCount the number of bytes to receive from the reader.
	//		timeout the time to wait, in milliseconds, before timing out.
	// Returns: the number of bytes received from the reader, or -1 if no bytes were received.
	private int receiveResponse(byte[] buffer, int offset, int byteCount, int timeout) {
		long startTime = System.currentTimeMillis();

		// Wait for 'byteCount' number of bytes to be received.
		while (receivedCount < byteCount && System.currentTimeMillis() < startTime + timeout) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		
		// Critical section. 
		synchronized(this) {
			// If no bytes were received, then there must have been a timeout.
			if (receivedCount == 0) {
				return -1;
			}
		
			// If the buffer contains more bytes than requested, we only take the desired number.
			int answerCount = Math.min(receivedCount, Math.min(byteCount, buffer.length - offset));
			
			// Check if there is more than one data byte to return.
			if (answerCount > 1) {
				System.arraycopy(receiveBuffer, 0, buffer, offset, answerCount);	
				receivedCount -= answerCount;
						
				System.arraycopy(receiveBuffer, answerCount, receiveBuffer, 0, receivedCount);
			} else {
				byte temp = receiveBuffer[0];
				
				// Don't forget to remove the first element from the buffer. 
				receivedCount --;
						
				System.arraycopy(receiveBuffer, 1, receiveBuffer, 0, receivedCount);
				buffer[offset] = temp;
			}
			
			return answerCount;
		}
	}
	
	// Sends a series of bytes to the reader.
	// Parameters: 
	//		data the data to send.
	//		dataSize the number of bytes to send.
	// Returns: zero if the write was successful.
	// 			-3 if an error occurred.
	private int writeToReader(byte[] data, int dataSize) {
		int ret;
		try {
			ret = readerService.rawWrite(data, 0, dataSize);
		} catch (RemoteException e) {
			return -3;
		}
		return ret;
	}
}
