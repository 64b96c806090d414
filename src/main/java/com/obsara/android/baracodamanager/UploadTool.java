/*
 * Uploads scans stored on a reader through an IObsaraReaderService. It switches the service into
 * raw mode, writes binary command frames with writeRaw, and collects the reply bytes that arrive
 * separately through onReceivedData. readWithTimeout polls that shared receive buffer and consumes
 * bytes from its front, so each protocol step must read exactly the reply it expects before the
 * next command is sent. UploadBufferedData serves every model except 9 and first asks
 * GetBufferedDataQuantity for a count. UploadBufferedDataFromOrKan reads the firmware version,
 * counts scans per module with GetBufferedDataQuantityFromOrKan and pulls each module's records
 * through readOrKanData. commandBuffer holds both outgoing frames and incoming replies, so every
 * step overwrites the last, and results are appended as text lines while failures come back as
 * negative codes.
 */
package com.obsara.android.baracodamanager;

import android.os.RemoteException;

/**
 * This class should be used to upload scans stored on reader
 */
public class UploadTool
{
    /**
     * Bytes delivered by onReceivedData that readWithTimeout has not yet taken; only the first
     * receiveLength bytes are valid, and consumed bytes are removed by shifting the rest to index
     * 0.
     */
    private final byte[] receiveBuffer;
    /**
     * Shared scratch area for outgoing frames and incoming replies; reply lengths are checked
     * against its size before payloads are read into it.
     */
    private final byte[] commandBuffer;
    /**
     * Count of valid bytes at the front of receiveBuffer; changed only while holding the lock on
     * this, though the wait loop in readWithTimeout reads it without the lock.
     */
    private volatile int receiveLength;
    private IObsaraReaderService readerService;
    /**
     * True while UploadBufferedDataFromOrKan runs, so that GetBufferedDataQuantityFromOrKan reuses
     * firmwareVersion instead of sending another version query in the middle of the upload.
     */
    private boolean uploadActive;
    /**
     * Number parsed by readFirmwareVersion; below 240102 the orKan frames carry one-byte module
     * addresses, otherwise two-byte addresses.
     */
    private int firmwareVersion;


    /**
     * Constructor
     *
     * @param readerService Reader service to use for communication
     */
    public UploadTool(IObsaraReaderService readerService)
    {
        // Both buffers have a fixed capacity of 4000 bytes; they are never grown, so longer
        // replies are rejected by the length checks further down.
        this.receiveBuffer = new byte[4000];
        this.commandBuffer = new byte[4000];
        this.receiveLength = 0;
        this.readerService = readerService;
    }


    /**
     * Upload buffer data from any reader except orKan
     *
     * @param result result storer
     * @return 0 on success, negative error code otherwise
     * @throws IllegalStateException Illegal state exception
     */
    public int UploadBufferedData(StringBuffer result)
            throws IllegalStateException
    {
        int ret;
        int i, pos;

        // Rejects model 9 and the unrecognized model 0 before any raw-mode switch, so these exits
        // leave the service untouched; a RemoteException during the check yields -100.
        try {
            if (readerService.getModel() == ReaderModel.ORKAN)
                throw new IllegalStateException("This method cannot be used on orKan. Please use UploadBufferedDataFromOrKan instead");
            if (readerService.getModel() == ReaderModel.NOT_RECOGNIZED)
                throw new IllegalStateException("Reader model not recognized.");
        } catch (RemoteException e1) {
            return -100;
        }
        ret = 0;

        // GetBufferedDataQuantity
        int nbData = this.GetBufferedDataQuantity();
        // No scans means success with nothing appended. GetBufferedDataQuantity has already
        // switched raw mode off again, which is why it is switched back on below.
        if (nbData == 0)
            return 0;
        else if (nbData < 0)
            return -1;

        // Show module raw data
        try { readerService.setRawMode(true); } catch (RemoteException e) { return -100; }

        // Five-byte start frame; it differs from the count query in GetBufferedDataQuantity only
        // in its fourth byte, and the end frame checked after the records repeats it with a final
        // byte of 1.
        commandBuffer[0] = (byte)0xCE;
        commandBuffer[1] = 0;
        commandBuffer[2] = 2;
        commandBuffer[3] = 2;
        commandBuffer[4] = 0;
        if (writeRaw(commandBuffer, 5) == 0)
        {
            int number = 0;
            byte lastSaveType = 0; // type byte of the previous acknowledged record
            boolean firstTag = true;
            // Three-byte acknowledgement frame; its first two bytes are fixed here and the third
            // is set per record to the value being acknowledged.
            byte[] responseTypeCheck = new byte[3];
            int returnCmdLength, remaining;

            responseTypeCheck[0] = 6;
            responseTypeCheck[1] = 1;
            number = 0;
            ret = 0;
            // number counts records appended to result, not frames received, so frames skipped as
            // repeats below keep the loop reading more frames until nbData records are appended or
            // an error occurs.
            while (number < nbData)
            {
                pos = 0;
                do {
                    // Each record starts with a three-byte header: a type byte and a 16-bit
                    // big-endian payload length. The loop is needed because readWithTimeout
                    // returns whatever is queued when its 7000 ms wait ends, possibly fewer bytes
                    // than asked.
                    i = readWithTimeout(commandBuffer, pos, 3 - pos, 7000);
                    if (i > 0) pos += i;
                } while (i > 0 && pos < 3);
                // Only header types 0x32 to 0x35 are accepted; a short header or any other type
                // stops the loop with -3.
                if (pos < 3 || commandBuffer[0] < 0x32 || commandBuffer[0] > 0x35) {
                    ret = -3;
                    break;
                }

                // Types 0x32 and 0x34 are appended directly, while 0x33 and 0x35 must be
                // acknowledged and are filtered for repeats.
                boolean isNormalData = (commandBuffer[0] == 0x32) || (commandBuffer[0] == 0x34);

                // Big-endian length from the two header bytes, each masked to be unsigned; for
                // example 0x01 and 0x2C give 256 + 44 = 300.
                returnCmdLength = (int) ((int) ((commandBuffer[1] & 0xff) << 8) + (int) (commandBuffer[2] & 0xff));
                // Rejects payloads that could not fit the buffer before any of them is read.
                if (returnCmdLength > commandBuffer.length - 3) {
                    ret = -12;
                    break;
                }
                remaining = returnCmdLength;
                pos = 0;
                // read at most 200 bytes at a time
                do {
                    // Payload is taken in pieces of at most 200 bytes, written over the header
                    // from index 0; a 300-byte payload is read as 200 then 100.
                    if (remaining < 200)
                        i = readWithTimeout(commandBuffer, pos, remaining, 7000);
                    else
                        i = readWithTimeout(commandBuffer, pos, 200, 7000);
                    if (i <= 0)
                        break;
                    pos += i;
                    remaining -= i;
                } while (remaining > 0);
                // Any byte still missing after a timed-out read ends the upload with -4.
                if (remaining > 0) {
                    ret = -4;
                    break;
                }

                // Acknowledge data
                if (!isNormalData)
                {
                    // The payload has by now overwritten the header, so commandBuffer[0] is the
                    // first payload byte; it is echoed as the third acknowledgement byte and also
                    // acts as the record's type in the repeat check below.
                    responseTypeCheck[2] = commandBuffer[0];
                    if (writeRaw(responseTypeCheck, 3) != 0)
                    {
                        ret = -5;
                        break;
                    }
                    // Decode data
                    if (firstTag) {
                        // For acknowledged records the first byte is a type, so text starts at
                        // index 1; the first such record is always kept.
                        number++;
                        for (pos = 1; pos < returnCmdLength; pos++)
                            result.append((char)commandBuffer[pos]);
                        result.append('\n');

                        firstTag = false;
                    }
                    else {
                        // Later acknowledged records are kept only when their type differs from
                        // the previous one: types 0x41, 0x41, 0x42 append the first and third
                        // records and raise number by 2.
                        if (lastSaveType != commandBuffer[0]) {
                            number++;
                            for (pos = 1; pos < returnCmdLength; pos++)
                                result.append((char)commandBuffer[pos]);
                            result.append('\n');
                        }
                    }
                    // Updated for every acknowledged frame, including skipped repeats, so only
                    // consecutive equal types are collapsed.
                    lastSaveType = commandBuffer[0];
                }
                else {
                    // Normal records have no type byte in the payload and are appended whole, one
                    // char per byte, followed by a newline.
                    number++;
                    for (pos = 0; pos < returnCmdLength; pos++)
                        result.append((char)commandBuffer[pos]);
                    result.append('\n');
                }
            }
            // Runs even when the record loop stopped early, so the end-of-transfer handling below
            // can replace an earlier loop error code.
            if (readWithTimeout(commandBuffer, 0, 5, 3000) != 5) {
                ret = -6;
            }
            else {
                // The end frame must match the start frame exactly except for its last byte, which
                // must be 1; anything else gives -6.
                if ((commandBuffer[0] == (byte)0xCE) && (commandBuffer[1] == 0) && (commandBuffer[2] == 2) && (commandBuffer[3] == 2) && (commandBuffer[4] == 1))
                {
                    // Closing frame with payload length 3; its sixth byte reports whether all
                    // counted records were read (1) or not (0).
                    commandBuffer[0] = (byte)0xCE;
                    commandBuffer[1] = 0;
                    commandBuffer[2] = 3;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = 0;
                    // A partial upload still sends the closing frame with 0 and reads its
                    // five-byte reply, then returns -9 even when that exchange succeeds.
                    if (number != nbData)
                    {
                        commandBuffer[5] = 0;
                        if (writeRaw(commandBuffer, 5+1) != 0)
                            ret = -7;
                        else
                        {
                            i = readWithTimeout(commandBuffer, 0, 5, 3000);
                            if (i != 5)
                                ret = -8;
                            else if (number != nbData)
                                ret = -9;
                        }
                    }
                    else
                    {
                        // Full upload: flag 1 is sent and only a missing or short five-byte reply
                        // changes the result, to -11.
                        commandBuffer[5] = 1;
                        if (writeRaw(commandBuffer, 5+1) != 0)
                            ret = -10;
                        else
                        {
                            i = readWithTimeout(commandBuffer, 0, 5, 3000);
                            if (i != 5)
                                ret = -11;
                        }
                    }
                }
                else
                {
                    ret = -6;
                }
            }
        }
        else
        {
            // Start frame could not be written, so no record was read.
            ret = -2;
        }

        // Normal raw data
        try { readerService.setRawMode(false); } catch (RemoteException e) { ret = -101; }

        // Raw mode is switched off on every path after the switch above, and a RemoteException
        // there turns any result into -101.
        return ret;
    }

    /**
     * Upload buffer data from orKan only
     *
     * @param result result storer
     * @param address Address of module to analyse data from, -1 for all modules
     * @return 0 on success, negative error code otherwise
     * @throws IllegalStateException Illegal state exception
     */
    public int UploadBufferedDataFromOrKan(StringBuffer result, int address)
            throws IllegalStateException
    {
        int ret;
        ret = 0;

        // Only model 9 may use this method; a RemoteException during the check returns -100 before
        // raw mode is touched.
        try {
            if (readerService.getModel() != ReaderModel.ORKAN)
                throw new IllegalStateException("This method must be used on orKan. Please use UploadBufferedData instead");

            if (readerService.getModel() == ReaderModel.NOT_RECOGNIZED)
                throw new IllegalStateException("Reader model not recognized.");
        } catch (RemoteException e1) {
            return -100;
        }


        // Show module raw data
        try { readerService.setRawMode(true); } catch (RemoteException e) { return -100; }


        // Read once per upload in raw mode; a failed read yields a negative number, which falls
        // below 240102 and selects the one-byte address path.
        this.firmwareVersion = this.readFirmwareVersion();

        // Must be set before the count queries below, which otherwise would query the firmware
        // version again and overwrite firmwareVersion.
        this.uploadActive = true;

        // Older firmware: module addresses are one byte wide both in the module list and in the
        // per-module frames.
        if (this.firmwareVersion < 240102)
        {
            int nbData = 0;
            // For a single module the scan count is asked first; 0 scans returns 0 with nothing
            // appended.
            if (address != -1)
            {
                // GetBufferedDataQuantity
                nbData = this.GetBufferedDataQuantityFromOrKan(address);
                if (nbData == 0)
                    ret = 0;
                else if (nbData < 0)
                    ret = -1;
            }

            if (address != -1)
                ret = (nbData > 0) ? this.readOrKanData(result, address, nbData) : ret;
            else
            {
                // get all modules data
                commandBuffer[0] = (byte)0x02;
                // Module-list query with zero payload length; the reply header must echo the first
                // two bytes and carries a 16-bit big-endian payload length.
                commandBuffer[1] = (byte)0x84;
                commandBuffer[2] = 0;
                commandBuffer[3] = 0;
                // Result codes for the all-modules path: -1 if the query cannot be written, -2 for
                // a missing or wrong reply header, -3 for a short or malformed module list.
                ret = -1;
                if (writeRaw(commandBuffer, 4) == 0)
                {
                    int receiveCount;
                    ret = -2;
                    receiveCount = readWithTimeout(commandBuffer, 0, 4, 3000);
                    if (receiveCount == 4)
                    {
                        if ((commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x84)) {
                            int dataLength = (int) ((int) (commandBuffer[2] & 0xff) << 8) + (int) (commandBuffer[3] & 0xff);
                            receiveCount = readWithTimeout(commandBuffer, 0, dataLength, 3000);
                            // isModuleListComplete walks the entries first, so the parsing loop
                            // below never takes a length byte from beyond the received bytes.
                            if ((receiveCount == dataLength) && isModuleListComplete(dataLength, false))
                            {
                                int pos = 0;
                                // Payload byte 0 is the module count; each entry is an address
                                // byte, a length byte and that many more bytes. For 02 05 01 41 07
                                // 00 the addresses read are 5 and 7.
                                int[] connectedAddList = new int[commandBuffer[0] & 0xff];
                                pos++;
                                for (int i = 0; i < connectedAddList.length; i++)
                                {
                                    connectedAddList[i] = commandBuffer[pos];
                                    pos++;
                                    pos = pos + (int)commandBuffer[pos] + 1;
                                }
                                ret = 0;
                                // The addresses are copied out first because each count query and
                                // read reuses commandBuffer. Modules are read in list order, those
                                // with no scans or a failed count are skipped, and the first read
                                // error stops the rest.
                                for (int i = 0; i < connectedAddList.length; i++)
                                {
                                    nbData = this.GetBufferedDataQuantityFromOrKan(connectedAddList[i]);
                                    if (nbData > 0)
                                    {
                                        ret = this.readOrKanData(result, connectedAddList[i], nbData);
                                        if (ret != 0)
                                            break;
                                    }
                                }
                            }
                            else
                                ret = -3;
                        }
                        else
                            ret = -2;
                    }
                    else
                        ret = -2;
                }
            }
        }
        else
        {
            // Newer firmware: same flow as above, but module addresses are two bytes wide and list
            // entries are laid out differently.
            int nbData = 0;
            if (address != -1)
            {
                // GetBufferedDataQuantity
                nbData = this.GetBufferedDataQuantityFromOrKan(address);
                if (nbData == 0)
                    ret = 0;
                else if (nbData < 0)
                    ret = -1;
            }

            if (address != -1)
                ret = (nbData > 0) ? this.readOrKanData(result, address, nbData) : ret;
            else
            {
                // get all modules data
                commandBuffer[0] = (byte)0x02;
                commandBuffer[1] = (byte)0x84;
                commandBuffer[2] = 0;
                commandBuffer[3] = 0;
                ret = -1;
                if (writeRaw(commandBuffer, 4) == 0)
                {
                    int receiveCount;
                    ret = -2;
                    receiveCount = readWithTimeout(commandBuffer, 0, 4, 3000);
                    if (receiveCount == 4)
                    {
                        if ((commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x84)) {
                            int dataLength = (int) ((int) (commandBuffer[2] & 0xff) << 8) + (int) (commandBuffer[3] & 0xff);
                            receiveCount = readWithTimeout(commandBuffer, 0, dataLength, 3000);
                            // wideAddress true makes the check find each length byte three bytes
                            // after the entry start, matching the parsing below.
                            if ((receiveCount == dataLength) && isModuleListComplete(dataLength, true))
                            {
                                int pos = 0;
                                int[] connectedAddList = new int[commandBuffer[0] & 0xff];
                                pos++;
                                for (int i = 0; i < connectedAddList.length; i++)
                                {
                                    int upperAdd, lowerAdd;
                                    // Each entry holds a high address byte, a low address byte,
                                    // one byte that is skipped and then a length byte; 01 02 xx 03
                                    // a b c gives address 258 and moves to the next entry after c.
                                    upperAdd = (int) ((int) (commandBuffer[pos] & 0xff) << 8);
                                    lowerAdd = (int) (commandBuffer[pos + 1] & 0xff);
                                    connectedAddList[i] = upperAdd + lowerAdd;
                                    pos+=3;
                                    pos = pos + (int)commandBuffer[pos] + 1;
                                }
                                ret = 0;
                                for (int i = 0; i < connectedAddList.length; i++)
                                {
                                    nbData = this.GetBufferedDataQuantityFromOrKan(connectedAddList[i]);
                                    if (nbData > 0)
                                    {
                                        ret = this.readOrKanData(result, connectedAddList[i], nbData);
                                        if (ret != 0)
                                            break;
                                    }
                                }
                            }
                            else
                                ret = -3;
                        }
                        else
                            ret = -2;
                    }
                    else
                        ret = -2;
                }
            }
        }

        // Cleared so later standalone count queries read the firmware version afresh.
        this.uploadActive = false;

        // Normal raw data
        try { readerService.setRawMode(false); } catch (RemoteException e) { ret = -101; }

        // Raw mode is restored as in UploadBufferedData; a RemoteException there replaces the
        // result with -101.
        return ret;
    }


    /**
     * Reads nbData records of one module into result; the caller must already have raw mode on and
     * firmwareVersion set, since neither is handled here. Returns 0, a negative error code, or
     * -100 if the model check fails remotely.
     */
    private int readOrKanData(StringBuffer result, int address, int nbData)
            throws IllegalStateException
    {
        int ret;
        int i, pos;
        int receiveCount;

        try {
            // Repeats the model check because the method reads orKan-specific frames.
            if (readerService.getModel() != ReaderModel.ORKAN)
                throw new IllegalStateException("This method must be used on orKan. Please use UploadBufferedData instead");
        } catch (RemoteException e1) {
            return -100;
        }


        // firmwareVersion decides between one-byte and two-byte address frames, and with them the
        // frame and reply lengths.
        if (this.firmwareVersion < 240102)
        {
            int dataLength, remaining;

            // Start frame: payload length 2, a byte of 1 and the address. The seven-byte reply
            // must echo the address and end in 1, otherwise -2 is returned without reading any
            // record.
            commandBuffer[0] = (byte)0x02;
            commandBuffer[1] = (byte)0x6E;
            commandBuffer[2] = 0;
            commandBuffer[3] = 2;
            commandBuffer[4] = 1;
            commandBuffer[5] = (byte)address;

            if (writeRaw(commandBuffer, 5+1) == 0)
            {
                receiveCount = readWithTimeout(commandBuffer, 0, 7, 5000);
                if ((receiveCount == 7) && (commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x6E) && (commandBuffer[2] == 0) && (commandBuffer[3] == 3) && (commandBuffer[5] == (byte)address) && (commandBuffer[6] == 1))
                {
                    ret = 0;
                    // Each record has a four-byte header: 0x00, a type of 0x32 or 0x34, and a
                    // 16-bit big-endian length; a short header gives -3 and a wrong one -4.
                    for (int nb=0; nb<nbData; nb++)
                    {
                        receiveCount = readWithTimeout(commandBuffer, 0, 4, 3000); // get enough character to check data header 2 bytes, data size 2 bytes
                        if (receiveCount != 4)
                        {
                            ret = -3;
                            break;
                        }
                        if ((commandBuffer[0] != (byte)0x00) || ((commandBuffer[1] != (byte)0x32) && (commandBuffer[1] != (byte)0x34)))
                        {
                            ret = -4;
                            break;
                        }
                        dataLength = (int)((int)(commandBuffer[2] & 0xff) << 8) + (int)(commandBuffer[3] & 0xff);
                        // The length may not exceed commandBuffer's 4000 bytes; larger records end
                        // the loop with -9.
                        if (dataLength > commandBuffer.length)
                        {
                            ret = -9;
                            break;
                        }

                        remaining = dataLength;
                        pos = 0;
                        // can only read maximum 200 character at a time (200 from orKan)
                        do {
                            // Every 200-byte piece must arrive in full within 3000 ms: a 450-byte
                            // record is read as 200, 200 and 50, and a short piece sets -6 or -5.
                            if (remaining < 200)
                            {
                                receiveCount = readWithTimeout(commandBuffer, pos, remaining, 3000);
                                if (receiveCount != remaining) {
                                    ret = -5;
                                    break;
                                }
                            }
                            else
                            {
                                receiveCount = readWithTimeout(commandBuffer, pos, 200, 3000);
                                if (receiveCount != 200)
                                {
                                    ret = -6;
                                    break;
                                }
                            }
                            remaining -= receiveCount;
                            pos = pos + receiveCount; // offset is number of bytes which has been put in commandBuffer
                        } while (remaining > 0);
                        if (ret != 0)
                            break;

                        // The record is appended whole, one char per byte, then a newline, and
                        // commandBuffer is reused for the next header.
                        for (i = 0; i < dataLength; i++)
                            result.append((char)commandBuffer[i]);
                        result.append('\n');
                    }
                    // Closing frame for the module: a byte of 2, the address and a trailing 1. Its
                    // seven-byte reply must echo the address and end in 1.
                    commandBuffer[0] = (byte)0x02;
                    commandBuffer[1] = (byte)0x6E;
                    commandBuffer[2] = 0;
                    commandBuffer[3] = 3;
                    commandBuffer[4] = 2;
                    commandBuffer[5] = (byte)address;
                    commandBuffer[6] = 1;

                    // A closing frame that cannot be written returns -7 and discards any record
                    // error code.
                    if (writeRaw(commandBuffer, 6+1) != 0)
                        return -7;

                    receiveCount = readWithTimeout(commandBuffer, 0, 7, 3000);
                    if (receiveCount == 7)
                    {
                        if ((commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x6E) && (commandBuffer[2] == 0) && (commandBuffer[3] == 3) && (commandBuffer[5] == (byte)address) && (commandBuffer[6] == 1))
                        {
                            return ret;
                        }
                    }
                    // A missing or mismatched closing reply gives -8 even when every record was
                    // read.
                    return -8;
                }
                return -2;
            }
        }
        else
        {
            int dataLength, remaining;

            // Newer-firmware start frame: payload length 3, a byte of 1 and the address split into
            // high and low bytes; the reply grows to eight bytes.
            commandBuffer[0] = (byte)0x02;
            commandBuffer[1] = (byte)0x6E;
            commandBuffer[2] = 0;
            commandBuffer[3] = 3;
            commandBuffer[4] = 1;
            commandBuffer[5] = (byte) (address >> 8);
            // Address 258 is sent as 0x01 then 0x02.
            commandBuffer[6] = (byte) (address % 256);

            if (writeRaw(commandBuffer, 6+1) == 0)
            {
                receiveCount = readWithTimeout(commandBuffer, 0, 8, 5000);
                if ((receiveCount == 8) && (commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x6E) && (commandBuffer[2] == 0) && (commandBuffer[3] == 4) && (commandBuffer[5] == (byte) (address >> 8)) && (commandBuffer[6] == (byte) (address % 256)) && (commandBuffer[7] == 1))
                {
                    ret = 0;
                    for (int nb=0; nb<nbData; nb++)
                    {
                        receiveCount = readWithTimeout(commandBuffer, 0, 4, 3000); // get enough character to check data header 2 bytes, data size 2 bytes
                        if (receiveCount != 4)
                        {
                            ret = -3;
                            break;
                        }
                        if ((commandBuffer[0] != (byte)0x00) || ((commandBuffer[1] != (byte)0x32) && (commandBuffer[1] != (byte)0x34)))
                        {
                            ret = -4;
                            break;
                        }
                        dataLength = (int)((int)(commandBuffer[2] & 0xff) << 8) + (int)(commandBuffer[3] & 0xff);
                        if (dataLength > commandBuffer.length)
                        {
                            ret = -9;
                            break;
                        }

                        remaining = dataLength;
                        pos = 0;
                        // can only read maximum 200 character at a time (200 from orKan)
                        do {
                            if (remaining < 200)
                            {
                                receiveCount = readWithTimeout(commandBuffer, pos, remaining, 3000);
                                if (receiveCount != remaining) {
                                    ret = -5;
                                    break;
                                }
                            }
                            else
                            {
                                receiveCount = readWithTimeout(commandBuffer, pos, 200, 3000);
                                if (receiveCount != 200)
                                {
                                    ret = -6;
                                    break;
                                }
                            }
                            remaining -= receiveCount;
                            pos = pos + receiveCount; // offset is number of bytes which has been put in commandBuffer
                        } while (remaining > 0);
                        if (ret != 0)
                            break;

                        for (i = 0; i < dataLength; i++)
                            result.append((char)commandBuffer[i]);
                        result.append('\n');
                    }
                    commandBuffer[0] = (byte)0x02;
                    commandBuffer[1] = (byte)0x6E;
                    commandBuffer[2] = 0;
                    commandBuffer[3] = 4;
                    commandBuffer[4] = 2;
                    commandBuffer[5] = (byte) (address >> 8);
                    commandBuffer[6] = (byte) (address % 256);
                    commandBuffer[7] = 1;

                    // Closing frame of eight bytes: a byte of 2, both address bytes and a trailing
                    // 1.
                    if (writeRaw(commandBuffer, 6+2) != 0)
                        return -7;

                    // the answer is read but does not change the result
                    receiveCount = readWithTimeout(commandBuffer, 0, 8, 3000);
                    if (receiveCount == 8)
                    {
                        if ((commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x6E) && (commandBuffer[2] == 0) && (commandBuffer[3] == 4) && (commandBuffer[5] == (byte) (address >> 8)))
                        {
                            return ret;
                        }
                    }
                    return ret;
                }
                return -2;
            }
        }
        // Reached only when the start frame could not be written.
        return -1;
    }

    /**
     * Get buffered data quantity
     *
     * @return number of scan stored in reader
     * @throws IllegalStateException Illegal state exception
     */
    public int GetBufferedDataQuantity()
            throws IllegalStateException
    {
        int ret;
        int receiveCount;

        try {
            // Model 9 is rejected; a RemoteException during the check gives -100 before raw mode
            // is touched.
            if (readerService.getModel() == ReaderModel.ORKAN)
            throw new IllegalStateException("This method cannot be used on orKan. Please use GetBufferedDataQuantityFromOrKan instead");
        } catch (RemoteException e) {
            return -100;
        }

        // Stays -1 when the count query cannot be written.
        ret = -1;
        // sanity clearing garbage characters
        while (1 == 1) {
            // Discards leftover bytes so the next five-byte read lines up with this query's reply.
            // Each pass waits up to 300 ms unless 100 bytes are queued, so an empty buffer costs
            // one 300 ms wait.
            if (readWithTimeout(commandBuffer, 0, 100, 300) <= 0)
                break;
        }

        try { readerService.setRawMode(true); } catch (RemoteException e) { return -100; }

        // Count query frame; the reply header must start with 0xCE and have 2 or 4 as its third
        // byte.
        commandBuffer[0] = (byte)0xCE;
        commandBuffer[1] = 0;
        commandBuffer[2] = 2;
        commandBuffer[3] = 0;
        commandBuffer[4] = 0;
        if (writeRaw(commandBuffer, 5) == 0)
        {
            ret = 0;
            receiveCount = readWithTimeout(commandBuffer, 0, 5, 3000);
            // Something received
            if (receiveCount == 5) {
                // A third byte of 2 means no scans and returns 0. A 4 means seven more bytes
                // follow, whose first two give the count big-endian, e.g. 0x00 and 0x05 give 5. A
                // 0 in both their first and third bytes gives -3.
                if ((commandBuffer[0] == (byte)0xCE) && ((commandBuffer[2] == 2) || (commandBuffer[2] == 4)))
                {
                    if (commandBuffer[2] == 4)
                    {
                        receiveCount = readWithTimeout(commandBuffer, 0, 7, 3000);
                        if (receiveCount == 7)
                        {
                            if (commandBuffer[0] == 0 && commandBuffer[2] == 0)
                                ret = -3;
                            else
                                ret = (int)((int)((commandBuffer[0] & 0xff) << 8) + (int)(commandBuffer[1] & 0xff));
                        }
                        else
                        {
                            ret = -3;
                        }
                    }
                    else
                        ret = 0;
                }
                else
                    ret = -2;
            }
            else {
                ret = -2;
            }
        }
        // Raw mode is always switched off here, even when the caller had it on, so callers needing
        // raw mode must switch it on again.
        try { readerService.setRawMode(false); } catch (RemoteException e) { ret = -101; }
        return ret;
    }

    /**
     * Get buffered data quantity from module
     *
     * @param  address Address of specific module, -1 for all modules
     * @return Number of scan stored in reader from specific module
     * @throws IllegalStateException Illegal state exception
     */
    public int GetBufferedDataQuantityFromOrKan(int address)
            throws IllegalStateException
    {
        int ret;
        int receiveCount;

        try {
            if (readerService.getModel() != ReaderModel.ORKAN)
                throw new IllegalStateException("This method must be used on orKan. Please use GetBufferedDataQuantity instead");
        } catch (RemoteException e1) {
            return -100;
        }

        ret = -1;
        // sanity clearing garbage characters
        while (1 == 1) {
            if (readWithTimeout(commandBuffer, 0, 100, 300) <= 0)
                break;
        }

        // Remembers whether raw mode was already on, so a call made during an upload leaves it on
        // and only a standalone call switches it off again at the end.
        boolean wasInRawMode;
        try {
            wasInRawMode = readerService.getRawMode();
            if (!wasInRawMode) {
                readerService.setRawMode(true);
            }
        } catch (RemoteException e) {
            return -100;
        }


        // During an upload the version read by UploadBufferedDataFromOrKan is reused; otherwise a
        // fresh version query precedes the count query.
        if (!this.uploadActive)
            this.firmwareVersion = this.readFirmwareVersion();

        if (this.firmwareVersion < 240102)
        {
            if (address != -1)
            {
                // Count query for one module: payload length 2, a byte of 0 and the address. The
                // eight-byte reply carries the count in its last two bytes.
                commandBuffer[0] = (byte)0x02;
                commandBuffer[1] = (byte)0x6E;
                commandBuffer[2] = 0;
                commandBuffer[3] = 2;
                commandBuffer[4] = 0;
                commandBuffer[5] = (byte)address;
                if (writeRaw(commandBuffer, 5+1) == 0)
                {
                    receiveCount = readWithTimeout(commandBuffer, 0, 8, 3000);
                    // Only the first four reply bytes are checked; the echoed address is not
                    // compared. Other replies give -7, and a failed write -6.
                    if ((receiveCount == 8) && (commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x6E) && (commandBuffer[2] == 0) && (commandBuffer[3] == 4))
                    {
                        ret = (int)((int)((commandBuffer[6] & 0xff) << 8) + (int)(commandBuffer[7] & 0xff));
                    }
                    else {
                        ret = -7;
                    }
                }
                else {
                    ret = -6;
                }
            }
            else
            {
                // For -1 the module list is fetched and the counts of all modules are summed;
                // codes -1 to -3 follow the same list checks as the upload, -4 and -5 mark a
                // failed per-module query.
                commandBuffer[0] = (byte)0x02;
                commandBuffer[1] = (byte)0x84;
                commandBuffer[2] = 0;
                commandBuffer[3] = 0;
                if (writeRaw(commandBuffer, 4) == 0)
                {
                    receiveCount = readWithTimeout(commandBuffer, 0, 4, 3000);
                    if (receiveCount == 4)
                    {
                        if ((commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x84)) {
                            int dataLength = (int) ((int) (commandBuffer[2] & 0xff) << 8) + (int) (commandBuffer[3] & 0xff);
                            receiveCount = readWithTimeout(commandBuffer, 0, dataLength, 3000);
                            if ((receiveCount == dataLength) && isModuleListComplete(dataLength, false))
                            {
                                int pos = 0;
                                // Same one-byte address entry layout as in
                                // UploadBufferedDataFromOrKan.
                                int[] connectedAddList = new int[commandBuffer[0] & 0xff];
                                pos++;
                                for (int i = 0; i < connectedAddList.length; i++)
                                {
                                    connectedAddList[i] = commandBuffer[pos];
                                    pos++;
                                    pos = pos + (int)commandBuffer[pos] + 1;
                                }

                                ret = 0;
                                // The addresses are copied out before this loop because each
                                // per-module query overwrites commandBuffer; any failing module
                                // stops the loop and drops the partial sum.
                                for (int i = 0; i < connectedAddList.length; i++)
                                {
                                    commandBuffer[0] = (byte) 0x02;
                                    commandBuffer[1] = (byte) 0x6E;
                                    commandBuffer[2] = 0;
                                    commandBuffer[3] = 2;
                                    commandBuffer[4] = 0;
                                    commandBuffer[5] = (byte) connectedAddList[i];

                                    if (writeRaw(commandBuffer, 5 + 1) == 0)
                                    {
                                        receiveCount = readWithTimeout(commandBuffer, 0, 8, 3000);
                                        if ((receiveCount == 8) && (commandBuffer[0] == (byte) 0x02) && (commandBuffer[1] == (byte) 0x6E) && (commandBuffer[2] == 0) && (commandBuffer[3] == 4))
                                        {
                                            int val = (int) ((int) ((commandBuffer[6] & 0xff) << 8) + (int) (commandBuffer[7] & 0xff));
                                            // Running total across modules: counts of 3 and 5 give
                                            // 8.
                                            ret += val;
                                        }
                                        else
                                        {
                                            ret = -5;
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        ret = -4;
                                        break;
                                    }
                                }
                            }
                            else
                                ret = -3;
                        }
                        else
                            ret = -2;
                    }
                    else
                        ret = -2;
                }
                else
                {
                    ret = -1;
                }
            }
        }
        else
        {
            // Newer firmware: the same queries, with the address sent as a high and a low byte and
            // a payload length of 3.
            if (address != -1)
            {
                commandBuffer[0] = (byte)0x02;
                commandBuffer[1] = (byte)0x6E;
                commandBuffer[2] = 0;
                commandBuffer[3] = 3;
                commandBuffer[4] = 0;
                commandBuffer[5] = (byte) (address >> 8);
                commandBuffer[6] = (byte) (address % 256);
                if (writeRaw(commandBuffer, 6+1) == 0)
                {
                    receiveCount = readWithTimeout(commandBuffer, 0, 8, 3000);
                    if ((receiveCount == 8) && (commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x6E) && (commandBuffer[2] == 0) && (commandBuffer[3] == 4))
                    {
                        ret = (int)((int)((commandBuffer[6] & 0xff) << 8) + (int)(commandBuffer[7] & 0xff));
                    }
                    else {
                        ret = -7;
                    }
                }
                else {
                    ret = -6;
                }
            }
            else
            {
                commandBuffer[0] = (byte)0x02;
                commandBuffer[1] = (byte)0x84;
                commandBuffer[2] = 0;
                commandBuffer[3] = 0;
                if (writeRaw(commandBuffer, 4) == 0)
                {
                    receiveCount = readWithTimeout(commandBuffer, 0, 4, 3000);
                    if (receiveCount == 4)
                    {
                        if ((commandBuffer[0] == (byte)0x02) && (commandBuffer[1] == (byte)0x84)) {
                            int dataLength = (int) ((int) (commandBuffer[2] & 0xff) << 8) + (int) (commandBuffer[3] & 0xff);
                            receiveCount = readWithTimeout(commandBuffer, 0, dataLength, 3000);
                            // wideAddress true matches the two-byte address entries parsed below.
                            if ((receiveCount == dataLength) && isModuleListComplete(dataLength, true))
                            {
                                int pos = 0;
                                int[] connectedAddList = new int[commandBuffer[0] & 0xff];
                                pos++;
                                for (int i = 0; i < connectedAddList.length; i++)
                                {
                                    int upperAdd, lowerAdd;
                                    upperAdd = (int) ((int) (commandBuffer[pos] & 0xff) << 8);
                                    lowerAdd = (int) (commandBuffer[pos + 1] & 0xff);
                                    connectedAddList[i] = upperAdd + lowerAdd;
                                    pos+=3;
                                    pos = pos + (int)commandBuffer[pos] + 1;
                                }

                                ret = 0;
                                for (int i = 0; i < connectedAddList.length; i++)
                                {
                                    commandBuffer[0] = (byte) 0x02;
                                    commandBuffer[1] = (byte) 0x6E;
                                    commandBuffer[2] = 0;
                                    commandBuffer[3] = 3;
                                    commandBuffer[4] = 0;
                                    commandBuffer[5] = (byte) (connectedAddList[i] >> 8);
                                    commandBuffer[6] = (byte) (connectedAddList[i] % 256);

                                    if (writeRaw(commandBuffer, 6+1) == 0)
                                    {
                                        receiveCount = readWithTimeout(commandBuffer, 0, 8, 3000);
                                        if ((receiveCount == 8) && (commandBuffer[0] == (byte) 0x02) && (commandBuffer[1] == (byte) 0x6E) && (commandBuffer[2] == 0) && (commandBuffer[3] == 4))
                                        {
                                            // Same eight-byte reply layout as the older firmware;
                                            // counts are summed across all listed modules.
                                            int val = (int) ((int) ((commandBuffer[6] & 0xff) << 8) + (int) (commandBuffer[7] & 0xff));
                                            ret += val;
                                        }
                                        else
                                        {
                                            ret = -5;
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        ret = -4;
                                        break;
                                    }
                                }
                            }
                            else
                                ret = -3;
                        }
                        else
                            ret = -2;
                    }
                    else
                        ret = -2;
                }
                else
                {
                    ret = -1;
                }
            }
        }

        // Raw mode is switched off only if this call switched it on; a RemoteException there
        // replaces the result with -101.
        if (!wasInRawMode)
            try { readerService.setRawMode(false); } catch (RemoteException e) { ret = -101; }

        return ret;
    }


    /**
     * Handle received data
     *
     * @param data Part of the response received
     */
    public void onReceivedData(byte[] data)
    {
        // Locks on the same monitor as readWithTimeout, so appending here and consuming there
        // never interleave. A chunk that would overflow the 4000 bytes is dropped whole: with 3900
        // bytes queued, a 200-byte chunk is lost.
        synchronized (this) {
            if (data.length <= receiveBuffer.length - receiveLength) {
                System.arraycopy(data, 0, receiveBuffer, receiveLength, data.length);
                this.receiveLength += data.length;
            }
        }
    }


    /**
     * Waits until at least length bytes are queued or the timeout passes, then moves up to length
     * bytes from the front of receiveBuffer into buf at offset. Returns the number moved, which
     * may be fewer than asked, or -1 when nothing is queued.
     */
    private  int readWithTimeout(final byte[] buf, final int offset, final int length, final int milliseconds_max_timeout )
    {
        final long chunk = 200;
        final long t0 = System.currentTimeMillis();
        // Polls every 200 ms, so a wait can run up to one interval past the timeout. Asking for 5
        // bytes with only 3 queued after 3000 ms returns 3; callers compare the result with the
        // length they needed.
        while (this.receiveLength < length && System.currentTimeMillis() < t0 + milliseconds_max_timeout)
        {
            try
            {
                // An interruption is ignored, and the loop keeps waiting until data or the timeout
                // arrives.
                Thread.sleep(chunk);
            }
            catch (InterruptedException e)
            {

            }
        }
        synchronized (this) {
            if (this.receiveLength != 0)
            {
                // Takes no more than the caller asked for, so bytes of a later reply stay queued
                // for the next read.
                final int read = Math.min(this.receiveLength, length);
                if (read > 1) {
                    System.arraycopy(this.receiveBuffer, 0, buf, offset, read);
                    this.receiveLength -= read;
                    // Shifts the unread bytes to index 0, keeping the rule that valid data always
                    // starts at the front.
                    System.arraycopy(this.receiveBuffer, read, this.receiveBuffer, 0, this.receiveLength);
                }
                else if (read == 1)
                {
                    // Single-byte path with the same effect: take the front byte, then shift the
                    // rest down by one.
                    final byte b = this.receiveBuffer[0];
                    this.receiveLength--;
                    System.arraycopy(this.receiveBuffer, 1, this.receiveBuffer, 0, this.receiveLength);
                    buf[offset] = b;
                }
                return read;
            }
        }

        return -1;
    }


    /**
     * Returns whatever rawWrite reports, or -3 if the remote call throws; callers treat any
     * non-zero value as a failed write.
     */
    private int writeRaw(byte[] buffer, int length)
    {
        int ret = -3;

        try {
            ret = readerService.rawWrite(buffer, 0, length);
        } catch (RemoteException e) {

        }

        return ret;
    }

    /**
     * Sends a four-byte version query and turns the digits of the reply text after "_v" into one
     * number. Returns -1 if the write fails, -2 for a missing or wrong reply header, and -3 when
     * the payload is too long or arrives short.
     */
    private int readFirmwareVersion()
    {
        int ret = 0;
        byte[] containerArray = new byte[100];

        containerArray[0] = 0;
        containerArray[1] = 0x76;  // Code
        containerArray[2] = 0;
        containerArray[3] = 0;  // Command length

        ret = this.writeRaw(containerArray, 4);
        if (ret != 0)
            ret = -1;
        else
        {
            // Wait for response
            int receiveCount;
            int dataLength;

            ret = -2;

            receiveCount = readWithTimeout(containerArray, 0, 4, 3000);
            if (receiveCount == 4)
            {
                if (containerArray[0] != 0 || containerArray[1] != 0x76) {
                    ret = -2;
                } else {
                    dataLength = (int) ((int) (containerArray[2] & 0xff) << 8) + (int) (containerArray[3] & 0xff);
                    ret = -3;

                    // The payload must fit the local 100-byte array; otherwise no read is
                    // attempted and -3 is returned.
                    if (dataLength <= containerArray.length)
                        receiveCount = readWithTimeout(containerArray, 0, dataLength, 3000);
                    else
                        receiveCount = -1;
                    if (receiveCount == dataLength)
                    {
                        // the version digits follow the "_v" marker
                        String s = new String(containerArray, 0, dataLength);
                        // If "_v" is absent, indexOf gives -1, and adding 2 starts the scan at
                        // index 1.
                        int a = s.indexOf("_v");
                        a += 2;

                        ret = 0;
                        // Digits are concatenated and all other characters skipped without ending
                        // the scan, so "x_v1.2.3" gives 123 and any later digits are appended too.
                        for (int i=a; i<dataLength; i++)
                        {
                            if ((containerArray[i] != '.') && (containerArray[i] >= '0') && (containerArray[i] <= '9'))
                                ret = ret * 10 + (containerArray[i] - 48);
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Walks the module list already in commandBuffer and checks that each entry's length byte lies
     * within the dataLength received bytes. The length byte is one byte after the entry start for
     * one-byte addresses and three bytes after it for wide ones.
     */
    private boolean isModuleListComplete(int dataLength, boolean wideAddress)
    {
        // An empty payload has no count byte, so it is treated as incomplete.
        if (dataLength < 1)
            return false;
        int count = commandBuffer[0] & 0xff;
        int pos = 1;
        for (int i = 0; i < count; i++)
        {
            int lengthIndex = wideAddress ? pos + 3 : pos + 1;
            // A negative pos can come from a length byte read as a negative signed value. With
            // payload 02 05 01 41 07 00 and dataLength 6 the length bytes sit at 2 and 5 and the
            // list is complete; with dataLength 5 the second entry fails.
            if (pos < 0 || lengthIndex >= dataLength)
                return false;
            pos = lengthIndex + (int) commandBuffer[lengthIndex] + 1;
        }
        return true;
    }
}
