package com.obsara.android.baracodamanager;

import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Upgrade the firmware of a connected Obsara reader.
 * 
 * Example of use of method upgradeCpu:
 * FirmwareUpgradeTool firmwareUpgradeTool = new FirmwareUpgradeTool(readerService);
 * firmwareUpgradeTool.upgradeCpu(new File(file), this);
 * 
 * The progression is reported to the listener, from 0 when starting to 100 at the end.
 * Data received from the reader must be passed to onReceivedData.
 */

@SuppressWarnings({ "SameParameterValue" })
public final class FirmwareUpgradeTool
{
	/**
	 * Successful operation
	 */
	public static final int SUCCESS = 0;

	/**
	 * Indicate that battery is too low to flash
	 */
	public final static int BATTERY_TOO_LOW = -1001;

	/**
	 * Fail to open firmware file
	 */
	public final static int OPEN_FILE_ERROR = -1002;

	/**
	 * Not the file for the obsara reader or the file is corrupted.
	 */
	public final static int INCORRECT_FILE_TYPE = -1003;

	/**
	 * Other error unspecified
	 */
	public final static int OTHER_ERROR = -1004;

	//--------------------------------------------------------------------------------------

	private final byte receiveBuffer[] = new byte[1000];
	private final byte sendBuffer[] = new byte[1000];
	private volatile int receivedLength = 0;

	private IObsaraReaderService readerService;

	/**
	 * Constructor.
	 * 
	 * @param readerService the reader service to use.
	 */
	public FirmwareUpgradeTool(final IObsaraReaderService readerService)
	{
		super();
		this.readerService = readerService;
	}

	/**
	 * Upgrade cpu firmware.
	 * 
	 * @param firmwareFile file to flash in the CPU.
	 * @param listener listener.
	 * @throws IllegalStateException the reader is not connected to the FirmwareUpgradeTool or reader model is not supported
	 * @return SUCCESS to indicate success, or an error code.
	 */
	public final int upgradeCpu(final File firmwareFile,
			final FirmwareUpgradeListener listener)
			throws IllegalStateException
	{
		try
		{
			if (listener == null)
			{
				throw new NullPointerException("Listener is null.");
			}

			if(this.readerService.getConnectionState() != 2)
			{
				throw new IllegalStateException("The reader is not connected.");
			}

			final int readerModel = this.readerService.getModel();
			if (readerModel == ReaderModel.NOT_RECOGNIZED)
			{
				throw new IllegalStateException("Reader model not recognized.");
			}

			return upgradeCpu(readerModel, firmwareFile, listener);
		}
		catch (RemoteException e)
		{
			return -100;
		}
	}

	/**
	 * Upgrade the RFID board.
	 * 
	 * @param firmwareFile	file to flash in the RFID board.
	 * @param listener listener.
	 * @throws IllegalStateException The reader is not connected to the FirmwareUpgradeTool or reader model is not supported.
	 * @return SUCCESS to indicate success, or an error code.
	 */
	public final int upgradeRfid(final File firmwareFile,
			final FirmwareUpgradeListener listener)
			throws IllegalStateException
	{
		try
		{
			if (listener == null)
			{
				throw new NullPointerException("Listener is null.");
			}

			if(this.readerService.getConnectionState() != 2)
			{
				throw new IllegalStateException("The reader is not connected.");
			}

			final int readerModel = this.readerService.getModel();

			switch(readerModel)
			{
			case ReaderModel.ORKAN:
				return flashFirmware(false, firmwareFile, listener);
			}

			throw new IllegalStateException("Reader model incorrect or not recognized.");
		}
		catch (RemoteException e)
		{
			return -100;
		}
	}

	/**
	 * Upgrade CPU firmware.
	 *
	 * @param readerModel connected reader model
	 * @param firmwareFile	file to flash in the CPU.
	 * @param listener listener.
	 * @return SUCCESS to indicate success, or an error code.
	 * @throws IllegalStateException The reader model is not supported.
	 * @throws RemoteException communication with the reader service failed.
	 */
	private int upgradeCpu(final int readerModel,
			final File firmwareFile,
			final FirmwareUpgradeListener listener)
			throws IllegalStateException, RemoteException
	{
		switch(readerModel)
		{
		case ReaderModel.ORKAN:
			return flashFirmware(true, firmwareFile, listener);

		case ReaderModel.PENCIL2:
		case ReaderModel.DFLY:
		case ReaderModel.ROADRUNNERS_EVOLUTION:
		case ReaderModel.TAGRUNNERS:
		case ReaderModel.DUALRUNNERS:
			return flashCpuFirmware(firmwareFile, listener);
		}

		throw new IllegalStateException("Reader model not supported by FirmwareUpgradeTool.");
	}

	private int flashCpuFirmware(final File firmwareFile,
			final FirmwareUpgradeListener listener)
			throws RemoteException
	{
		// empty the receive buffer
		while(receiveResponse(this.sendBuffer, 0, 100, 300) > 0);

		try
		{
			this.readerService.setRawMode(true);
		} catch (final RemoteException e)
		{
			return -100;
		}

		long fileLength = 0;
		BufferedInputStream firmwareStream = null;
		String hardwareName = null;
		boolean parametersChecked = false;

		listener.upgradeProgress(0);

		// tries to update the barcode reader firmware
		int result = OTHER_ERROR;
		do // once loop
		{
			if (checkReaderVersion() < 0)
			{
				result = BATTERY_TOO_LOW;
				break;
			}

			// sending the read version command (v)
			this.sendBuffer[0] = 0x76;
			this.sendBuffer[1] = 0x00;
			this.sendBuffer[2] = 0x00;
			this.readerService.rawWrite(this.sendBuffer, 0, 3);

			// read version answer
			if ((receiveResponse(this.sendBuffer, 0, 3, 1000) != 3) || (this.sendBuffer[0] != 0x76))
			{
				result = -1;
				break;
			}

			if (receiveResponse(this.sendBuffer, 3, this.sendBuffer[2], 1000) != this.sendBuffer[2])
			{
				result = -2;
				break;
			}
			hardwareName = new String(this.sendBuffer, 3, this.sendBuffer[2]);

			// sending the read variant command
			this.sendBuffer[0] = (byte) 0xe0;
			this.sendBuffer[1] = 0x00;
			this.sendBuffer[2] = 0x00;
			this.readerService.rawWrite(this.sendBuffer, 0, 3);

			// read variant answer
			if ((receiveResponse(this.sendBuffer, 0, 3, 1000) != 3) || (this.sendBuffer[0] != (byte) 0xe0))
			{
				result = -3;
				break;
			}

			if (receiveResponse(this.sendBuffer, 3, this.sendBuffer[2], 1000) != this.sendBuffer[2])
			{
				result = -4;
				break;
			}
			final String hardwareVariant = new String(this.sendBuffer, 3, this.sendBuffer[2]);

			try
			{
				// open the firmware file
				fileLength = firmwareFile.length();
				firmwareStream = new BufferedInputStream(new FileInputStream(firmwareFile));

				firmwareStream.read(this.sendBuffer, 0, 8);
			} catch (final IOException e)
			{
				result = OPEN_FILE_ERROR;
				break;
			}

			fileLength -= 8;

			// checking parameters (type of reader, size of file and hardware variant)
			parametersChecked = true;
			result = -7;

			// --- Obsara Bootloader ---
			if (hardwareName.indexOf("Bootloader") > 0)
			{
				if(fileLength < 114688 || fileLength > 376832) // 112K - 368K
				{
					result = -6;
					break;
				}

				if (this.sendBuffer[0] > 0 && this.sendBuffer[0] <= 5 &&
						(this.sendBuffer[0] != 1 || (this.sendBuffer[1] <= 1 && this.sendBuffer[2] == 0 && this.sendBuffer[3] == 0 &&
								this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0)) &&
						(this.sendBuffer[0] != 2 || (this.sendBuffer[1] <= 2 && this.sendBuffer[2] == 0 && this.sendBuffer[3] == 0 &&
								this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0)) &&
						(this.sendBuffer[0] != 3 || (this.sendBuffer[1] <= 2 && this.sendBuffer[2] <= 1 && this.sendBuffer[3] <= 1 &&
								this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0)) &&
						(this.sendBuffer[0] != 4 || (this.sendBuffer[1] == 0 && this.sendBuffer[2] == 0 && this.sendBuffer[3] == 0 &&
								this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0)) &&
						(this.sendBuffer[0] != 5 || (this.sendBuffer[1] <= 2 && this.sendBuffer[2] == 0 && this.sendBuffer[3] == 0 &&
								this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0)))
				{
					result = 0;
					break;
				}

				result = -7;
				break;
			}

			// --- Obsara Pencil 2---
			if (hardwareName.indexOf("BaracodaPencil2") == 0)
			{
				if (fileLength < 114688 || fileLength > 294912) // 112K - 288K
				{
					result = -6;
					break;
				}

				if (this.sendBuffer[0] == 1 && this.sendBuffer[1] <= 1 && this.sendBuffer[2] == 0 && this.sendBuffer[3] == 0 && this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0)
				{
					result = 0;
					break;
				}

				result = -7;
				break;
			}

			// --- Obsara Libellule2 firmware ---
			if (hardwareName.indexOf("Obsara Libellule2") == 0)
			{
				if (fileLength < 114688 || fileLength > 294912) // 112K - 288K
				{
					result = -6;
					break;
				}

				if (this.sendBuffer[0] == 2 && this.sendBuffer[1] <= 2 && this.sendBuffer[2] == 0 && this.sendBuffer[3] == 0 && this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0 && (((hardwareVariant.indexOf("EV10") < 0) && (hardwareVariant.indexOf("SE950") < 0)) || this.sendBuffer[1] == 1) && ((hardwareVariant.indexOf("CINO_380") < 0) || this.sendBuffer[1] == 2))
				{
					result = 0;
					break;
				}

				result = -7;
				break;
			}

			// --- RRNA firmware ---
			if (hardwareName.indexOf("Obsara RRNA") == 0)
			{
				if (fileLength < 114688 || fileLength > 376832) // 112K - 368K
				{
					result = -6;
					break;
				}

				if (this.sendBuffer[0] == 3 && this.sendBuffer[1] <= 2 && this.sendBuffer[2] == 0 && this.sendBuffer[3] == 0 && this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0 && ((hardwareVariant.indexOf("EV10") >= 0 && this.sendBuffer[1] == 0) || (hardwareVariant.indexOf("EV15") >= 0 && this.sendBuffer[1] == 1) || ((hardwareVariant.indexOf("EV10") < 0) && (hardwareVariant.indexOf("EV15") < 0) && this.sendBuffer[1] == 2)))
				{
					result = 0;
					break;
				}

				result = -7;
				break;
			}

			// --- RRT firmware ---
			if (hardwareName.indexOf("Obsara RRT") == 0)
			{
				if (fileLength < 114688 || fileLength > 376832) // 112K - 368K
				{
					result = -6;
					break;
				}

				if (this.sendBuffer[0] == 4 && this.sendBuffer[1] == 0 && this.sendBuffer[2] == 0 && this.sendBuffer[3] == 0 && this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0)
				{
					result = 0;
					break;
				}

				result = -7;
				break;
			}

			// --- RRD firmware ---
			if (hardwareName.indexOf("Obsara RRD") == 0)
			{
				if (fileLength < 114688 || fileLength > 376832) // 112K - 368K
				{
					result = -6;
					break;
				}

				if (this.sendBuffer[0] == 5 && this.sendBuffer[1] <= 2 && this.sendBuffer[2] == 0 && this.sendBuffer[3] == 0 && this.sendBuffer[4] == 0 && this.sendBuffer[5] == 0 && this.sendBuffer[6] == 0 && this.sendBuffer[7] == 0 && (((hardwareVariant.indexOf("EV10") >= 0 || hardwareVariant.indexOf("DUAL_1D") >= 0) && this.sendBuffer[1] == 0) || (hardwareVariant.indexOf("EV15") >= 0 && this.sendBuffer[1] == 1) || ((hardwareVariant.indexOf("EV10") < 0) && (hardwareVariant.indexOf("DUAL_1D") < 0) && (hardwareVariant.indexOf("EV15") < 0) && this.sendBuffer[1] == 2)))
				{
					result = 0;
					break;
				}

				result = -7;
				break;
			}
		} while (false);

		// a failed parameter check (type of reader, size of file and hardware variant) means an incorrect file,
		// earlier errors are returned as they are
		if (parametersChecked && result < 0)
		{
			result = INCORRECT_FILE_TYPE;
		} else if (result >= 0)
		{
			// update firmware
			do // once loop
			{
				// switch to Bootloader mode, if we are not yet in this mode
				if (hardwareName.indexOf("Bootloader") < 0)
				{
					try
					{
						result = switchToBootloader(listener);
					}
					catch (final RemoteException e)
					{
						result = -100;
					}
					if (result < 0)
					{
						break;
					}
				}

				// starting the update process
				listener.upgradeProgress(20);

				// empty the receive buffer
				while(receiveResponse(this.sendBuffer, 0, 100, 2000) > 0);

				// sending update start command
				this.sendBuffer[0] = 0x7e;
				this.sendBuffer[1] = 0x00;
				this.sendBuffer[2] = 0x04;
				this.sendBuffer[3] = 0x00;
				this.sendBuffer[4] = (byte) ((fileLength & 0x00FF0000) >> 16);
				this.sendBuffer[5] = (byte) ((fileLength & 0x0000FF00)  >> 8);
				this.sendBuffer[6] = (byte) (fileLength & 0x000000FF);

				if (sendRaw(this.sendBuffer, 0, 7) != 0)
				{
					result = -8;
					break;
				}

				// receive update start answer
				if (receiveResponse(this.sendBuffer, 0, 5, 20000) != 5)
				{
					result = -9;
					break;
				}

				if ((this.sendBuffer[0] != 0x7e) || (this.sendBuffer[1] != 0x00) || (this.sendBuffer[2] != 0x02) || (this.sendBuffer[3] != 0x00) || (this.sendBuffer[4] != 0x01))
				{
					result = -9;
					break;
				}

				// sending firmware file
				long crc = 0;
				do // once loop
				{
					for (int cptWrite = 0, cptRead = 0; cptRead < fileLength; cptRead += 256, cptWrite += 256)
					{
						int blockSize = (int) (fileLength - cptRead);
						if (blockSize >= 256)
						{
							blockSize = 256;
						}

						this.sendBuffer[0] = 0x7e;
						this.sendBuffer[1] = (byte) (((blockSize + 6) >> 8) & 0xFF);
						this.sendBuffer[2] = (byte) (blockSize + 6);
						this.sendBuffer[3] = 0x01;
						this.sendBuffer[4] = (byte) ((cptWrite >> 16) & 0xFF);
						this.sendBuffer[5] = (byte) ((cptWrite >> 8) & 0xFF);
						this.sendBuffer[6] = (byte) (cptWrite & 0xFF);
						this.sendBuffer[7] = (byte) ((blockSize >> 8) & 0xFF);
						this.sendBuffer[8] = (byte) (blockSize & 0xFF);

						// get data from firmware file
						try {
							if (firmwareStream.read(this.sendBuffer, 9, blockSize) != blockSize)
							{
								result = -10;
								break;
							}
						} catch (IOException e) {
							result = -10;
							break;
						}

						// calculating checksum for the firmware file
						for(int i = 0; i < blockSize; i++)
						{
							crc += this.sendBuffer[i + 9] & 0xFF;
						}

						// sending data to the reader
						result =  sendRaw(this.sendBuffer, 0, blockSize + 9);
						if(result != 0)
						{
							result = -11;
							break;
						}

						// waiting for answer
						if (receiveResponse(this.sendBuffer, 0, 5, 3000) != 5)
						{
							result =  -12;
							break;
						}

						if ((this.sendBuffer[0] != 0x7e) || (this.sendBuffer[1] != 0x00) || (this.sendBuffer[2] != 0x02) || (this.sendBuffer[3] != 0x01) || (this.sendBuffer[4] != 0x01))
						{
							result =  -12;
							break;
						}

						// notify progress
						listener.upgradeProgress(((cptRead + blockSize) * 80 / (int) fileLength) + 20);
					}
				} while (false);

				if (result < 0)
				{
					break;
				}

				// sending the checksum command
				this.sendBuffer[0] = 0x7e;
				this.sendBuffer[1] = 0x00;
				this.sendBuffer[2] = 0x05;
				this.sendBuffer[3] = 0x03;
				this.sendBuffer[4] = (byte) ((crc >> 24) & 0xFF);
				this.sendBuffer[5] = (byte) ((crc >> 16) & 0xFF);
				this.sendBuffer[6] = (byte) ((crc >> 8) & 0xFF);
				this.sendBuffer[7] = (byte) (crc & 0xFF);

				if (sendRaw(this.sendBuffer, 0, 8) != 0)
				{
					result = -13;
					break;
				}

				// receive checksum answer
				if (receiveResponse(this.sendBuffer, 0, 5, 3000) != 5)
				{
					result = -14;
					break;
				}

				if ((this.sendBuffer[0] != 0x7e) || (this.sendBuffer[1] != 0x00) || (this.sendBuffer[2] != 0x02) || (this.sendBuffer[3] != 0x03) || (this.sendBuffer[4] != 0x01))
				{
					result = -14;
					break;
				}

				listener.upgradeProgress(100);
			} while (false);
		}

		// close the firmware file stream
		if(firmwareStream != null)
		{
			try
			{
				firmwareStream.close();
			}
			catch(final IOException e)
			{
				result = -101;
			}
		}

		// set back the Reader into normal mode
		try
		{
			this.readerService.setRawMode(false);
		}
		catch(final RemoteException e)
		{
			result = -102;
		}

		return result;
	}

	private int flashFirmware(final boolean firmware,
									  final File firmwareFile,
									  final FirmwareUpgradeListener listener)
									  throws IllegalStateException, RemoteException
									  {
		// empty the receive buffer
		while(receiveResponse(this.sendBuffer, 0, 100, 300) > 0);

		try
		{
			this.readerService.setRawMode(true);
		}
		catch(final RemoteException e)
		{
			return -100;
		}

		long fileLength = 0;
		BufferedInputStream firmwareStream = null;
		boolean parametersChecked = false;

		listener.upgradeProgress(0);

		// tries to update the reader firmware
		int result = OTHER_ERROR;
		do // once loop
		{
			if(checkReaderVersion() < 0)
			{
				result = BATTERY_TOO_LOW;
				break;
			}

			// sending the read version command (v)
			this.sendBuffer[0] = 0x00;
			this.sendBuffer[1] = 0x76;
			this.sendBuffer[2] = 0x00;
			this.sendBuffer[3] = 0x00;
			this.readerService.rawWrite(this.sendBuffer, 0, 4);

			// read version answer
			if((receiveResponse(this.sendBuffer, 0, 4, 1000) != 4) || ((this.sendBuffer[0] != 0x00) || (this.sendBuffer[1] != 0x76)))
			{
				result = -1;
				break;
			}

			if(receiveResponse(this.sendBuffer, 4, this.sendBuffer[3], 1000) != this.sendBuffer[3])
			{
				result = -2;
				break;
			}

			final String hardwareName = new String(this.sendBuffer, 4, this.sendBuffer[3]);

			// sending the read variant command
			this.sendBuffer[0] = 0;
			this.sendBuffer[1] = (byte) 0xe0;
			this.sendBuffer[2] = 0;
			this.sendBuffer[3] = 0;
			this.readerService.rawWrite(this.sendBuffer, 0, 4);

			// read variant answer
			if((receiveResponse(this.sendBuffer, 0, 4, 1000) != 4) || ((this.sendBuffer[0] != 0x00) || (this.sendBuffer[1] != (byte) 0xe0)))
			{
				result = -3;
				break;
			}

			if(receiveResponse(this.sendBuffer, 4, this.sendBuffer[3], 1000) != this.sendBuffer[3])
			{
				result = -4;
				break;
			}

			final String hardwareVariant = new String(this.sendBuffer, 4, this.sendBuffer[3]);

			try
			{
				// open the firmware file
				fileLength = firmwareFile.length();
				firmwareStream = new BufferedInputStream(new FileInputStream(firmwareFile));

				firmwareStream.read(this.sendBuffer, 0, 8);
			}
			catch(final IOException e)
			{
				result = OPEN_FILE_ERROR;
				break;
			}

			// checking parameters (type of reader, size of file and hardware variant)
			parametersChecked = true;
			fileLength -= 8;
			if(fileLength < 1024)
			{
				result = -6;
				break;
			}

			// Obsara COX firmware
			if(!firmware ? (hardwareVariant.indexOf("RFID_HF") >= 0) :
				  (((hardwareName.indexOf("Obsara COX3_v") == 0) && (hardwareVariant.indexOf("EV10") == 0) &&
						  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 0) && (this.sendBuffer[2] == 0) && (this.sendBuffer[3] == 0) &&
						  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3_v") == 0) && (hardwareVariant.indexOf("EV15") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 1) && (this.sendBuffer[2] == 0) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3_v") == 0) && (hardwareVariant.indexOf("HHP5180") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 2) && (this.sendBuffer[2] == 0) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3_v") == 0) && (hardwareVariant.indexOf("EA15") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 3) && (this.sendBuffer[2] == 0) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3 RFID_v") == 0) && (hardwareVariant.indexOf("RFID_HF_F") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 0) && (this.sendBuffer[2] == 1) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3 DUAL_v") == 0) && (hardwareVariant.indexOf("EV10 RFID_HF_S") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 0) && (this.sendBuffer[2] == 2) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3 DUAL_v") == 0) && (hardwareVariant.indexOf("EV15 RFID_HF_S") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 1) && (this.sendBuffer[2] == 2) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3 DUAL_v") == 0) && (hardwareVariant.indexOf("HHP5180 RFID_HF_S") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 2) && (this.sendBuffer[2] == 2) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3 DUAL_v") == 0) && (hardwareVariant.indexOf("EA15 RFID_HF_S") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 3) && (this.sendBuffer[2] == 2) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3 DUAL_v") == 0) && (hardwareVariant.indexOf("EV10 RFID_HF_L") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 0) && (this.sendBuffer[2] == 3) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
						  ((hardwareName.indexOf("Obsara COX3 DUAL_v") == 0) && (hardwareVariant.indexOf("EV15 RFID_HF_L") == 0) &&
								  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 1) && (this.sendBuffer[2] == 3) && (this.sendBuffer[3] == 0) &&
								  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0)) ||
								  ((hardwareName.indexOf("Obsara COX3 DUAL_v") == 0) && (hardwareVariant.indexOf("EA15 RFID_HF_L") == 0) &&
										  (this.sendBuffer[0] == 6) && (this.sendBuffer[1] == 3) && (this.sendBuffer[2] == 3) && (this.sendBuffer[3] == 0) &&
										  (this.sendBuffer[4] == 0) && (this.sendBuffer[5] == 0) && (this.sendBuffer[6] == 0) && (this.sendBuffer[7] == 0))))
			{
				result = 0;
				break;
			}

			result = -7;
		}
		while(false);

		// a failed parameter check (type of reader, size of file and hardware variant) means an incorrect file,
		// earlier errors are returned as they are
		if(parametersChecked && result < 0)
		{
			result = INCORRECT_FILE_TYPE;
		}
		else if(result >= 0)
		{
			// update firmware
			do // once loop
			{
				listener.upgradeProgress(10);

				// empty the receive buffer
				while(receiveResponse(this.sendBuffer, 0, 100, 2000) > 0);

				// sending update start command
				this.sendBuffer[0] = 0x00;
				this.sendBuffer[1] = 0x7c;
				this.sendBuffer[2] = 0x00;
				this.sendBuffer[3] = 0x04;
				this.sendBuffer[4] = 'A';
				this.sendBuffer[5] = 'B';
				this.sendBuffer[6] = 'C';
				this.sendBuffer[7] = 'D';

				if(sendRaw(this.sendBuffer, 0, 8) != 0)
				{
					result = -8;
					break;
				}

				// receive update start answer
				if((receiveResponse(this.sendBuffer, 0, 5, 3000) != 5) || ((this.sendBuffer[0] != 0x00) || (this.sendBuffer[1] != 0x7c) || (this.sendBuffer[2] != 0x00) || (this.sendBuffer[3] != 0x01) || (this.sendBuffer[4] != 0x01)))
				{
					result =  -9;
					break;
				}

				// sending update start command (data)
				this.sendBuffer[0] = 0x00;
				this.sendBuffer[1] = 0x7e;
				this.sendBuffer[2] = 0x00;
				this.sendBuffer[3] = 0x04;
				this.sendBuffer[4] = 0x04;
				this.sendBuffer[5] = (byte) ((fileLength & 0x00FF0000) >> 16);
				this.sendBuffer[6] = (byte) ((fileLength & 0x0000FF00) >> 8);
				this.sendBuffer[7] = (byte) (fileLength & 0x000000FF);

				if(sendRaw(this.sendBuffer, 0, 8) != 0)
				{
					result = -10;
					break;
				}

				// receive update start answer
				if((receiveResponse(this.sendBuffer, 0, 6, 3000) != 6) || ((this.sendBuffer[0] != 0x00) || (this.sendBuffer[1] != 0x7e) || (this.sendBuffer[2] != 0x00) || (this.sendBuffer[3] != 0x02) || (this.sendBuffer[4] != 0x04) || (this.sendBuffer[5] != 0x01)))
				{
					result =  -11;
					break;
				}

				// sending firmware file
				long crcCheckSum = 0;

				do // once loop
				{
					for(int cptRead = 0, cptWrite = 0; cptRead < fileLength; cptRead += 512, cptWrite += 512)
					{
						int blockSize = (int) (fileLength - cptRead);
						if(blockSize >= 512)
						{
							blockSize = 512;
						}

						this.sendBuffer[0] = 0x00;
						this.sendBuffer[1] = 0x7e;
						this.sendBuffer[2] = (byte) (((blockSize + 1) >> 8) & 0xFF);
						this.sendBuffer[3] = (byte) (blockSize + 1);
						this.sendBuffer[4] = 0x01;

						// get data from firmware file
						try {
							if (firmwareStream.read(this.sendBuffer, 5, blockSize) != blockSize)
							{
								result = -12;
								break;
							}
						} catch (IOException e) {
							result = -12;
							break;
						}

						// calculating checksum for the firmware file
						for(int i = 0; i < blockSize; i++)
						{
							crcCheckSum += this.sendBuffer[i + 5] & 0xFF;
						}

						// sending data to the reader
						if(sendRaw(this.sendBuffer, 0, blockSize + 5) != 0)
						{
							result = -13;
							break;
						}

						// waiting for answer
						if((receiveResponse(this.sendBuffer, 0, 6, 10000) != 6) || ((this.sendBuffer[0] != 0x00) || (this.sendBuffer[1] != 0x7e) || (this.sendBuffer[2] != 0x00) || (this.sendBuffer[3] != 0x02) || (this.sendBuffer[4] != 0x01) || (this.sendBuffer[5] != 0x01)))
						{
							result =  -14;
							break;
						}

						// notify progress
						listener.upgradeProgress(((cptRead + blockSize) * 60 / (int) fileLength) + 10);
					}
				} while(false);

				if (result < 0)
				{
					break;
				}

				// sending the checksum command
				this.sendBuffer[0] = 0x00;
				this.sendBuffer[1] = 0x7e;
				this.sendBuffer[2] = 0x00;
				this.sendBuffer[3] = 0x05;
				this.sendBuffer[4] = 0x02;
				this.sendBuffer[5] = (byte) (crcCheckSum & 0xFF);
				this.sendBuffer[6] = (byte) ((crcCheckSum & 0xFF00) >> 8);
				this.sendBuffer[7] = (byte) ((crcCheckSum & 0xFF0000) >> 16);
				this.sendBuffer[8] = (byte) ((crcCheckSum & 0xFF000000) >> 24);

				if(sendRaw(this.sendBuffer, 0, 9) != 0)
				{
					result = -15;
					break;
				}

				// receive checksum answer
				if((receiveResponse(this.sendBuffer, 0, 6, 3000) != 6) || ((this.sendBuffer[0] != 0x00) || (this.sendBuffer[1] != 0x7e) || (this.sendBuffer[2] != 0x00) || (this.sendBuffer[3] != 0x02) || (this.sendBuffer[4] != 0x02) || (this.sendBuffer[5] != 0x01)))
				{
					result =  -16;
					break;
				}

				// get update status command
				this.sendBuffer[0] = 0x00;
				this.sendBuffer[1] = 0x7e;
				this.sendBuffer[2] = 0x00;
				this.sendBuffer[3] = 0x02;
				this.sendBuffer[4] = 0x03;
				this.sendBuffer[5] = 0x01;

				if(sendRaw(this.sendBuffer, 0, 6) != 0)
				{
					result = -17;
					break;
				}

				// receive update status answer
				if((receiveResponse(this.sendBuffer, 0, 6, 90000) != 6) || ((this.sendBuffer[0] != 0x00) || (this.sendBuffer[1] != 0x7e) || (this.sendBuffer[2] != 0x00) || (this.sendBuffer[3] != 0x02) || (this.sendBuffer[4] != 0x03) || (this.sendBuffer[5] != 0x01)))
				{
					result =  -18;
					break;
				}

				listener.upgradeProgress(100);
			}
			while(false);
		}

		// close the firmware file stream
		if(firmwareStream != null)
		{
			try
			{
				firmwareStream.close();
			}
			catch(final IOException e)
			{
				result = -101;
			}
		}

		// set back the Reader into normal mode
		try
		{
			this.readerService.setRawMode(false);
		}
		catch(final RemoteException e)
		{
			result = -102;
		}

		return result;
									  }

	/**
	 * Helper function to switch to Bootloader mode.
	 *
	 * @param listener listener
	 * @return 0 on success, -1 if the command could not be sent
	 * @throws RemoteException communication with the reader service failed
	 */
	private int switchToBootloader(final FirmwareUpgradeListener listener)
			throws RemoteException
	{
		int result = 0;

		// sending the command that makes the reader switch to Bootloader mode
		this.sendBuffer[0] = 0x7c;
		this.sendBuffer[1] = 0x00;
		this.sendBuffer[2] = 0x04;
		this.sendBuffer[3] = (byte) 0xa1;
		this.sendBuffer[4] = (byte) 0xa2;
		this.sendBuffer[5] = (byte) 0xa3;
		this.sendBuffer[6] = (byte) 0xa4;

		boolean autoconnectFlag = this.readerService.getAutoConnect();
		if(autoconnectFlag)
		{
			this.readerService.setAutoConnect(false);
		}

		try
		{
			if(sendRaw(this.sendBuffer, 0, 7) != 0)
			{
				result = -1;
			}
			else
			{
				// wait for the reader to switch
				int waitCount = 0;
				do
				{
					try
					{
						//noinspection BusyWait
						Thread.sleep(2000);
					} catch (final InterruptedException e)
					{
						// ignore
					}

					waitCount++;

					listener.upgradeProgress(waitCount / 2);
				}
				while(waitCount < 12);

				this.readerService.disconnect();

				do
				{
					try
					{
						//noinspection BusyWait
						Thread.sleep(3000);
					} catch (final InterruptedException ignored)
					{
						// ignore
					}

				}
				while (this.readerService.getConnectionState() != 0);

				this.readerService.setAutoConnect(true);

				// reconnect to the reader
				waitCount = 0;
				do
				{
					try
					{
						//noinspection BusyWait
						Thread.sleep(2000);
					}
					catch(final InterruptedException ignored)
					{
						// ignore
					}

					waitCount++;
					listener.upgradeProgress(waitCount / 2 + 6);
				}
				while((this.readerService.getConnectionState() != 2) && (waitCount < 20));

				for(int i = 0; i < 2 ; i++)
				{
					try
					{
						//noinspection BusyWait
						Thread.sleep(1000);
					}
					catch (final InterruptedException ignored)
					{
						// ignore
					}

					listener.upgradeProgress((i << 1) + 16);
				}
			}
		}
		catch (Exception e)
		{
			Log.d("ObsaraManager", "SetToBootloaderPlatform2 error: " + e.getMessage());
		}
		finally
		{
			this.readerService.setAutoConnect(autoconnectFlag);
		}

		return result;
	}

	/**
	 * Helper function to check battery voltage
	 *
	 * @return 0 if the reader can be flashed, -2 if the battery is too low, -1 if the reader did not answer
	 * @throws RemoteException communication with the reader service failed
	 */
	private int checkReaderVersion()
			throws RemoteException
	{
		if(this.readerService.getModel() != ReaderModel.ORKAN)
		{
			this.sendBuffer[0] = 0x60;
			this.sendBuffer[1] = 0x00;
			this.sendBuffer[2] = 0x00;

			this.readerService.rawWrite(this.sendBuffer, 0, 3);

			if(receiveResponse(this.sendBuffer, 0, 5, 1000) == 5)
			{
				if(this.sendBuffer[0] == 0x60)
				{
					// battery is too low unless bit 0 of byte 3 is set or byte 4 is at least 25
					if(((this.sendBuffer[3] & 0x01) != 0) || (this.sendBuffer[4] >= 25))
					{
						return 0;
					}

					return -2;
				}

				return -1;
			}

			return -1;
		}

		// model 9 reader
		this.sendBuffer[0] = 0x02;
		this.sendBuffer[1] = 0x78;
		this.sendBuffer[2] = 0x00;
		this.sendBuffer[3] = 0x00;

		this.readerService.rawWrite(this.sendBuffer, 0, 4);

		if(receiveResponse(this.sendBuffer, 0, 6, 1000) == 6)
		{
			if((this.sendBuffer[0] == 0x02) && (this.sendBuffer[1] == 0x78))
			{
				// battery is too low unless bit 0 of byte 5 is set or byte 4 is at least 25
				if(((this.sendBuffer[5] & 0x01) != 0) || (this.sendBuffer[4] >= 25))
				{
					return 0;
				}

				return -2;
			}
		}

		return -1;
									  }

	/**
	 * Helper function to receive data from the reader
	 *
	 * @param dataBuffer buffer receiving the data
	 * @param index position in dataBuffer of the first byte
	 * @param length number of bytes wanted
	 * @param timeout maximum wait in milliseconds
	 * @return number of bytes copied, or -1 if nothing was received
	 */
	private int receiveResponse(final byte dataBuffer[],
										final int index,
										final int length,
										final int timeout)
	{
		final long timeRef = System.currentTimeMillis();

		while((this.receivedLength < length) && (System.currentTimeMillis() < (timeRef + timeout)))
		{
			try
			{
				Thread.sleep(200);
			}
			catch(final InterruptedException ignore)
			{
				// ignore
			}
		}

		int realLength;
		synchronized(this)
		{
			if(this.receivedLength == 0)
			{
				return -1;
			}

			realLength = Math.min(this.receivedLength, length);
			if(realLength > 1)
			{
				System.arraycopy(this.receiveBuffer, 0, dataBuffer, index, realLength);
				this.receivedLength -= realLength;
				System.arraycopy(this.receiveBuffer, realLength, this.receiveBuffer, 0, this.receivedLength);
			}
			else if(realLength == 1)
			{
				final byte data = this.receiveBuffer[0];
				this.receivedLength -= 1;
				System.arraycopy(this.receiveBuffer, 1, this.receiveBuffer, 0, this.receivedLength);

				dataBuffer[index] = data;
			}
		}

		return realLength;
	}

	/**
	 * This method shall be called when receiving data.
	 *
	 * @param rcvd Data.
	 */
	public final void onReceivedData(final byte[] rcvd)
	{
		synchronized(this)
		{
			if(rcvd.length <= (this.receiveBuffer.length - this.receivedLength))
			{
				System.arraycopy(rcvd, 0, this.receiveBuffer, this.receivedLength, rcvd.length);
				this.receivedLength += rcvd.length;
			}
		}
	}

	/**
	 * Helper function to send data to the reader
	 *
	 * @param buffer data to send
	 * @param index position in buffer of the first byte
	 * @param length number of bytes to send
	 * @return result of the raw write, or -3 on communication error
	 */
	private int sendRaw(final byte[] buffer,
							    final int index,
							    final int length)
	{
		try
		{
			return this.readerService.rawWrite(buffer, index, length);
		}
		catch(final RemoteException e)
		{
			return -3;
		}
	}
}
