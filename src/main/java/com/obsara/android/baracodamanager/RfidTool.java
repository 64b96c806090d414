/*
 * Drives RFID tag reads and writes over the raw byte channel of an IObsaraReaderService, using two
 * request framings. Readers whose getModel() returns ReaderModel.ORKAN get frames that start with
 * 0x02 and carry a 4-byte header with a big-endian length; all other models get frames that start
 * with 0xDE. Incoming bytes reach the class only through onReceivedData, which appends them to
 * receiveBuffer. ReceiveDataFromBuffer waits for those bytes and dequeues them. Each exchange
 * builds its request in frameBuffer, sends it with writeRaw and parses the reply back in
 * frameBuffer. The public read and write methods first drain stale input, switch the service into
 * raw mode, run the exchange, switch raw mode off again, and map each failing stage to its own
 * negative code.
 */
package com.obsara.android.baracodamanager;

import android.os.RemoteException;

/**
 * Every exchange on one instance uses the same frameBuffer, receiveBuffer and receivedCount. An
 * exchange's request and reply bytes therefore occupy these shared fields until the method
 * returns.
 */
public class RfidTool{
    /**
     * Tag-type codes serve as the readerType/tagType argument of the read and write methods. With
     * TAG_ANY, ReadTagData also returns one of these codes as its positive result.
     * TAG_NOT_SUPPORTED has the value 0, which is also what TAG_ANY detection returns when it
     * fails.
     */
    public static final int TAG_NOT_SUPPORTED           = 0x00;
    /**
     * Passed as readerType, this asks ReadTagData to report which tag is present instead of
     * reading blocks from it.
     */
    public static final int TAG_ANY                     = 0x01;
    public static final int TAG_MIFARE_ULTRALIGHT       = 0x02;
    public static final int TAG_MIFARE_1K               = 0x03;
    public static final int TAG_MIFARE_4K               = 0x04;
    public static final int TAG_ICODE_SLI	            = 0x05;
    public static final int TAG_ICODE_SLIL	            = 0x06;
    public static final int TAG_ICODE_SLIS	            = 0x07;
    public static final int TAG_IT_HFIPLUSINLAY         = 0x08;
    public static final int TAG_IT_HFIPLUSCHIP          = 0x09;
    public static final int TAG_IT_HFISTD               = 0x0A;
    public static final int TAG_IT_HFIPRO               = 0x0B;
    public static final int TAG_LRI64                   = 0x0C;
    public static final int TAG_LRI2K                   = 0x0D;
    public static final int TAG_DESFIRE                 = 0x0E;
    public static final int TAG_MIFARE_ULTRALIGHT_C     = 0x0F;

    /**
     * Queue of bytes delivered by onReceivedData. The first receivedCount bytes are pending.
     * ReceiveDataFromBuffer takes bytes from the front and shifts the remainder down to index 0.
     */
    private final byte[] receiveBuffer                 = new byte[MAX_RECEIVE_BUFFER_SIZE];
    /**
     * Scratch area for building outgoing frames and collecting replies. Replies are parked at
     * fixed offsets such as 80, 140 or 3490 so that header and trailer bytes stay apart from block
     * data already copied in at the front.
     */
    private final byte[] frameBuffer                 = new byte[MAX_RECEIVE_BUFFER_SIZE];
    /**
     * Size of both buffers, 4000 bytes. It is a compile-time constant, so the two array
     * initializers above can use it before its declaration.
     */
    private static final int MAX_RECEIVE_BUFFER_SIZE   = 4000;

    /**
     * Timeout in milliseconds, because ReceiveDataFromBuffer measures against
     * System.currentTimeMillis. It is used for the first header and payload reads on the 0xDE
     * paths.
     */
    private static final int DEFAULT_TIMEOUT_TAG   = 30000;
    /**
     * Number of pending bytes at the front of receiveBuffer. onReceivedData and
     * ReceiveDataFromBuffer change it only while holding the instance lock.
     */
    private int                                 receivedCount = 0;
    private IObsaraReaderService readerService = null;

    /**
     * Stores the service used for model checks, raw-mode switching and raw writes. Reply bytes are
     * read only from receiveBuffer, so whoever owns this object must feed them in through
     * onReceivedData.
     */
    public RfidTool(IObsaraReaderService rs){
        readerService = rs;
    }

    /**
     * Reads blocks firstBlock..lastBlock into readData, where lastBlock -1 means up to the last
     * block of that tag type; with TAG_ANY it instead detects the tag. For TAG_ANY the result is
     * the detected code (2 to 15) or 0. For every other type, 0 means success and a negative value
     * names the stage that failed, with -1 meaning an out-of-range block or an unsupported type.
     * -100, -101 and -102 report a RemoteException while enabling raw mode, while disabling it, or
     * during the exchange.
     */
    public int ReadTagData(int readerType, byte firstBlock, byte lastBlock, byte[] readData){
        // status carries the outcome through the nested branches and is returned after raw mode is
        // switched off. dataLength holds the length of the header field that precedes block data
        // in readData.
        int status=0, dataLength=0;

        while(ReceiveDataFromBuffer(frameBuffer, 0, 100, 300)>0);
        // Zeroing means that any frame field a branch does not set, and any reply byte checked
        // before a read fills it, starts at 0 rather than at a value left from the previous
        // exchange.
        for(int j=0; j<MAX_RECEIVE_BUFFER_SIZE; j++) frameBuffer[j]=0;
        try {
            // Raw mode must be on before any frame below is written. If switching it on throws,
            // nothing is sent and -100 is returned.
            readerService.setRawMode(true);
        } catch (RemoteException e) {
            return -100;
        }
        try {
            // Detection branch. Both framings copy the reply's length-prefixed field into
            // readData, with readData[0] holding its length, and return the tag code derived from
            // the reply's tag-type byte.
            if(readerType==TAG_ANY){
                //Model 9 readers use the 0x02 framed protocol, the others the 0xDE one
                if(readerService.getModel()==ReaderModel.ORKAN) {
                    // Detection request in the 0x02 framing: four bytes whose length field at
                    // indices 2..3 is zero, so nothing follows the header.
                    frameBuffer[0] = 0x02;
                    frameBuffer[1] = (byte) 0xFA;
                    frameBuffer[2] = 0x00;
                    frameBuffer[3] = 0x00;
                    if (writeRaw(frameBuffer, 4) < 0) {
                        status = -2;
                    } else {
                        // The first reply header is read into 80..83 so that it does not overlap
                        // the field later copied to the front of frameBuffer. A short read, or a
                        // length field (bytes 82..83) equal to 1, counts as no tag and gives -3.
                        int readLength = ReceiveDataFromBuffer(frameBuffer, 80, 4, 12000);
                        if (readLength != 4 || frameBuffer[82]==0x00 && frameBuffer[83]==0x01) {
                            status = -3;
                        } else {
                            // A second 4-byte block overwrites 80..83. Byte 80 must be 0, and byte
                            // 81 must be 0x01 or 0x04, the values the writes below put in their
                            // command-code byte. Byte 82 is the tag type and byte 83 is the length
                            // of the field that follows.
                            readLength = ReceiveDataFromBuffer(frameBuffer, 80, 4, 500);
                            if (readLength == 4 && frameBuffer[80] == 0x00 && (frameBuffer[81] == 0x01 || frameBuffer[81] == 0x04)) {
                                // Storing the length in frameBuffer[0] and the field at
                                // 1..dataLength makes frameBuffer[0..dataLength] the
                                // length-prefixed block that is copied to readData on success.
                                dataLength = frameBuffer[83];
                                frameBuffer[0] = (byte)dataLength;
                                // The field must arrive complete within 1000 ms, otherwise the
                                // result is -5. The tag-type byte checked next is still at index
                                // 82 from the second header read.
                                readLength = ReceiveDataFromBuffer(frameBuffer, 1, dataLength, 1000);
                                if (readLength != dataLength)
                                    status = -5;
                                else if (frameBuffer[80] == 0x00 && frameBuffer[81] == 0x01) {
                                    // Type bytes under command code 0x01 map to TAG_* codes. For
                                    // example, 0x02 returns 3 (TAG_MIFARE_1K) and 0x15 returns
                                    // TAG_MIFARE_ULTRALIGHT_C. Any other value gives -7, which the
                                    // check after the branch turns into 0.
                                    if (frameBuffer[82] == 0x01) //MIFARE Ultralight
                                    {
                                        status = 2;
                                    } else if (frameBuffer[82] == 0x02) //MIFARE 1K
                                    {
                                        status = 3;
                                    } else if (frameBuffer[82] == 0x03) //MIFARE 4K
                                    {
                                        status = 4;
                                    } else if(frameBuffer[82] == 0x04) //MIFARE Desfire tag type
                                    {
                                        status = TAG_DESFIRE;
                                    } else if(frameBuffer[82] == 0x15) // MIFARE Ultralight C tag
                                    {
                                        status = TAG_MIFARE_ULTRALIGHT_C;
                                    }
                                    else
                                        status = -7;
                                } else if (frameBuffer[80] == 0x00 && frameBuffer[81] == 0x04) {
                                    // Type bytes under command code 0x04 map to 5..12. This
                                    // framing has no LRI2K case, so a 0x14 type byte ends in -8
                                    // and therefore 0.
                                    if (frameBuffer[82] == 0x07) //ICODE SLI
                                    {
                                        status = 5;
                                    } else if (frameBuffer[82] == 0x08) //ICODE SLIL
                                    {
                                        status = 6;
                                    } else if (frameBuffer[82] == 0x09) //ICODE SLIS
                                    {
                                        status = 7;
                                    } else if (frameBuffer[82] == 0x0B) //Tag-it HF-I Plus inlay
                                    {
                                        status = 8;
                                    } else if (frameBuffer[82] == 0x0C) //Tag-it HF-I Plus chip
                                    {
                                        status = 9;
                                    } else if (frameBuffer[82] == 0x0D) //Tag-it HF-I standard
                                    {
                                        status = 10;
                                    } else if (frameBuffer[82] == 0x0E) //Tag-it HF-I pro
                                    {
                                        status = 11;
                                    } else if (frameBuffer[82] == 0x10) //LRI64
                                    {
                                        status = 12;
                                    } else
                                        status = -8;
                                } else
                                    status = -9;
                            } else
                                status = -4;
                        }
                    }

                    // TAG_ANY reports failure as 0, so every negative stage code collapses to 0
                    // here. On success readData receives dataLength + 1 bytes: the length byte
                    // followed by the field.
                    if (status <= 0) {
                        status = 0;
                    }else {
                        System.arraycopy(frameBuffer, 0, readData, 0, dataLength + 1);
                    }
                }
                else
                {
                    // Detection request in the 0xDE framing. Bytes 1..2 give 7, the count of bytes
                    // after the 3-byte header, which matches the 10 bytes sent. All fields after
                    // index 3 are zero.
                    frameBuffer[0] = (byte) 0xDE;
                    frameBuffer[1] = 0x00;
                    frameBuffer[2] = 0x07;
                    frameBuffer[3] = (byte) 0x81;
                    frameBuffer[4] = 0x00;
                    frameBuffer[5] = 0x00;
                    frameBuffer[6] = 0x00;
                    frameBuffer[7] = 0x00;
                    frameBuffer[8] = 0x00;
                    frameBuffer[9] = 0x00;
                    if (writeRaw(frameBuffer, 10) < 0) {
                        status = -2;
                    } else {
                        // The 3-byte reply header lands at 80..82. Byte 80 must be 0, byte 81 must
                        // be 0x01 or 0x04, and byte 82 is the length of the field that follows.
                        // Fewer than 3 bytes within 5 s gives -3.
                        int readLength = ReceiveDataFromBuffer(frameBuffer, 80, 3, 5000);
                        if (readLength != 3)
                            status = -3;
                        else if (frameBuffer[80] != 0x00 || (frameBuffer[81] != 0x01 && frameBuffer[81] != 0x04))
                            status = -4;
                        else {
                            dataLength = frameBuffer[82];
                            frameBuffer[0] = (byte) dataLength;
                            // The field goes to frameBuffer[1..dataLength], after the length byte
                            // stored at index 0. The next single byte, read to dataLength + 1, is
                            // the tag type, so it sits just outside the part later copied to
                            // readData.
                            readLength = ReceiveDataFromBuffer(frameBuffer, 1, dataLength, 30000);
                            if (readLength != dataLength)
                                status = -5;
                            else {
                                readLength = ReceiveDataFromBuffer(frameBuffer, dataLength + 1, 1, 30000);
                                if (readLength != 1)
                                    status = -6;
                                else {
                                    if (frameBuffer[80] == 0x00 && frameBuffer[81] == 0x01) {
                                        // Tag-type bytes map to the same codes as in the 0x02
                                        // branch, with the addition of 0x14 for LRI2K (13). There
                                        // are no DESFire or Ultralight C cases here.
                                        if (frameBuffer[dataLength + 1] == 0x01) //MIFARE Ultralight
                                        {
                                            // The rest of the reply is read and dropped so it does
                                            // not stay queued for the next exchange. The count
                                            // depends on the type (10, 59 or 7 bytes), and the
                                            // result of this read is not checked.
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 10, 5000);
                                            status = 2;
                                        } else if (frameBuffer[dataLength + 1] == 0x02) //MIFARE 1K
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 59, 5000);
                                            status = 3;
                                        } else if (frameBuffer[dataLength + 1] == 0x03) //MIFARE 4K
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 59, 5000);
                                            status = 4;
                                        } else
                                            status = -7;
                                    } else if (frameBuffer[80] == 0x00 && frameBuffer[81] == 0x04) {
                                        if (frameBuffer[dataLength + 1] == 0x07) //ICODE SLI
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 10, 5000);
                                            status = 5;
                                        } else if (frameBuffer[dataLength + 1] == 0x08) //ICODE SLIL
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 10, 5000);
                                            status = 6;
                                        } else if (frameBuffer[dataLength + 1] == 0x09) //ICODE SLIS
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 10, 5000);
                                            status = 7;
                                        } else if (frameBuffer[dataLength + 1] == 0x0B) //Tag-it HF-I Plus inlay
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 10, 5000);
                                            status = 8;
                                        } else if (frameBuffer[dataLength + 1] == 0x0C) //Tag-it HF-I Plus chip
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 10, 5000);
                                            status = 9;
                                        } else if (frameBuffer[dataLength + 1] == 0x0D) //Tag-it HF-I standard
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 10, 5000);
                                            status = 10;
                                        } else if (frameBuffer[dataLength + 1] == 0x0E) //Tag-it HF-I pro
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 10, 5000);
                                            status = 11;
                                        } else if (frameBuffer[dataLength + 1] == 0x10) //LRI64
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 7, 5000);
                                            status = 12;
                                        } else if (frameBuffer[dataLength + 1] == 0x14) //LRI2K
                                        {
                                            ReceiveDataFromBuffer(frameBuffer, dataLength + 2, 10, 5000);
                                            status = 13;
                                        } else
                                            status = -8;
                                    } else
                                        status = -9;
                                }
                            }
                        }
                    }

                    // On failure, one more read with a wait of up to 5000 ms discards up to 100
                    // leftover bytes before status becomes 0. On success the length byte and the
                    // field go to readData.
                    if (status <= 0) {
                        ReceiveDataFromBuffer(frameBuffer, 0, 100, 5000);
                        status = 0;
                    }else {
                        System.arraycopy(frameBuffer, 0, readData, 0, dataLength + 1);
                    }
                }
            }else if(readerType==TAG_MIFARE_ULTRALIGHT){
                // Local copies let lastBlock -1 be replaced by 15 on the 0xDE path. On the 0x02
                // path they are sent as given, -1 included.
                byte blockTo = lastBlock;
                byte blockFrom = firstBlock;
                if(readerService.getModel()!=ReaderModel.ORKAN){
                    // Accepts blocks up to 15, where -1 as the last block means 15. Anything else
                    // gives -1 without sending.
                    if((blockFrom <= 15) && (blockTo <= 15 || blockTo == -1)) {
                        blockTo = (blockTo == -1) ? (byte) 15 : blockTo;
                        // 0xDE read request. Bytes 7..9 are 0x01 (the value WriteTagData uses as
                        // the Ultralight tag type), then 0x00 and 0xFF instead of the requested
                        // range. The reply is therefore read as 16 five-byte block records, and
                        // the wanted blocks are picked out of them below.
                        frameBuffer[0] = (byte) 0xDE;
                        frameBuffer[1] = 0x00;
                        frameBuffer[2] = 0x07;
                        frameBuffer[3] = (byte) 0x81;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x00;
                        frameBuffer[6] = 0x00;
                        frameBuffer[7] = 0x01;
                        frameBuffer[8] = 0x00;
                        frameBuffer[9] = (byte) 0xFF;
                        if(writeRaw(frameBuffer, 10)>=0){
                            // The header must arrive within 30 s and start 0x00 0x01. Its third
                            // byte is the length of the field read straight into readData[1..],
                            // with readData[0] set to that length.
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 3, 30000);
                            if(status==3 && frameBuffer[0] == 0x00 && frameBuffer[1] == 0x01){
                                dataLength = frameBuffer[2];
                                readData[0] = (byte) dataLength;
                                status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                                if(status==dataLength){
                                    // The single byte after the field must be 0x01, matching the
                                    // tag-type byte of the request. Otherwise the result is -5.
                                    status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                                    if(status==1 && frameBuffer[0] == 0x01){
                                        status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                                        // If the first 5-byte chunk equals DE 00 02 81 00, the
                                        // read is treated as a failure (-6). Otherwise the chunk
                                        // is the start of the 80-byte block area (16 × 5), which
                                        // the next 75-byte read completes.
                                        if(status==5 && (frameBuffer[0] != (byte)0xDE || frameBuffer[1] != (byte)0x00 || frameBuffer[2] != (byte)0x02 || frameBuffer[3] != (byte)0x81 || frameBuffer[4] != (byte)0x00)){
                                            status = ReceiveDataFromBuffer(frameBuffer, 5, 75, 30000);
                                            if(status==75){
                                                // The closing 5 bytes are parked at 3490, clear of
                                                // the block area, and must read DE 00 02 81 01;
                                                // otherwise the result is -8.
                                                status = ReceiveDataFromBuffer(frameBuffer, 3490, 5, 3000);
                                                if(status==5 && frameBuffer[3490] == (byte)0xDE && frameBuffer[3491] == (byte)0x00 && frameBuffer[3492] == (byte)0x02 && frameBuffer[3493] == (byte)0x81 && frameBuffer[3494] == (byte)0x01){
                                                    // The 4 data bytes of block n sit at 5*n + 1 and are
                                                    // packed 4 apart after the header field. For
                                                    // example, with a 7-byte header and blocks 2..3,
                                                    // block 2 comes from 11 into readData[8..11] and
                                                    // block 3 from 16 into readData[12..15].
                                                    for(byte j=0; j<=blockTo-blockFrom; j++){
                                                        System.arraycopy(frameBuffer, 5*(j + blockFrom) + 1, readData, dataLength + 1 + (j << 2), 4);
                                                    }
                                                    status = 0;
                                                }
                                                else status=-8;
                                            }
                                            else status=-7;
                                        }
                                        else status=-6;
                                    }
                                    else status=-5;
                                }
                                else status=-4;
                            }
                            else status=-3;
                        }
                        else status=-2;
                    }
                    else status=-1;
                }
                else {
                    // The 0x02 request carries the real range in bytes 7..8, -1 included, so the
                    // reply holds only the requested blocks. index is how many there are:
                    // blockFrom 4 with -1 gives 12 (blocks 4..15), and 4..6 gives 3.
                    if ((blockFrom <= 15) && (blockTo <= 15 || blockTo == -1)) {
                        frameBuffer[0] = (byte) 0x02;
                        frameBuffer[1] = (byte) 0xF2;
                        frameBuffer[2] = 0x00;
                        frameBuffer[3] = 0x05;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x01;
                        frameBuffer[6] = 0x01;
                        frameBuffer[7] = blockFrom;
                        frameBuffer[8] = blockTo;
                        byte index = (blockTo == -1) ? (byte) (16 - blockFrom) : (byte) (blockTo - blockFrom + 1);
                        if (writeRaw(frameBuffer, 9) < 0) {
                            status = -2;
                        } else {
                            // Bytes 2..3 of the 4-byte header are a big-endian frame length. A
                            // value of 1 is treated as failure (-3), as in every 0x02 exchange in
                            // this class.
                            int readLength = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                            if (readLength != 4 || frameBuffer[2] == 0 && frameBuffer[3] == 1)
                                status = -3;
                            else {
                                // toUnsigned keeps length bytes above 0x7F from turning negative.
                                // For example, 0x01 0x90 gives 256 + 144 = 400.
                                int frameLength = (toUnsigned(frameBuffer[2]) << 8) + toUnsigned(frameBuffer[3]);
                                // The whole frame is read to offset 0. It must start 00 01 01, and
                                // byte 3 is the length of the field that is copied to readData
                                // together with its length byte.
                                readLength = ReceiveDataFromBuffer(frameBuffer, 0, frameLength, 2000);
                                if (readLength != frameLength)
                                    status = -4;
                                else if (frameBuffer[0] != 0 || frameBuffer[1] != 0x01 || frameBuffer[2] != 0x01)
                                    status = -5;
                                else {
                                    System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                                    // size points at the last byte of that field (3 + length).
                                    // Block records follow at size + 1, five bytes each with 4
                                    // data bytes. For example, a field length of 7 gives size 11,
                                    // so the first block's data starts at 12 and the second at 17.
                                    int size = frameBuffer[3] + 4;
                                    for (byte k = 0; k < index; k++)
                                        System.arraycopy(frameBuffer, k * 5 + size + 1, readData, readData[0] + 1 + (k << 2), 4);
                                    status = 0;
                                }
                            }
                        }
                    } else
                        status = -1;
                }
            }else if(readerType==TAG_MIFARE_1K){
                // MIFARE 1K on the 0xDE path. Each index yields 48 data bytes, three 16-byte
                // pieces, so indices 0..15 fill 768 bytes after the header field.
                if(readerService.getModel()!=ReaderModel.ORKAN) {
                    if(firstBlock <=15 && (lastBlock <=15 || lastBlock == -1)){
                        // A lastBlock of -1 becomes 15 before it is sent. Indices above 15 give
                        // -1.
                        lastBlock = (lastBlock == -1) ? 15 : lastBlock;

                        frameBuffer[0] = (byte) 0xDE;
                        frameBuffer[1] = 0x00;
                        frameBuffer[2] = 0x07;
                        frameBuffer[3] = (byte) 0x81;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x00;
                        frameBuffer[6] = 0x00;
                        // Bytes 7..9 carry 0x02 (the MIFARE 1K tag-type value) and the first and
                        // last index. The reply then contains one record per requested index.
                        frameBuffer[7] = 0x02;
                        frameBuffer[8] = firstBlock;
                        frameBuffer[9] = lastBlock;
                        if(writeRaw(frameBuffer, 10)>=0){
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                            if(status==3 && frameBuffer[0] == 0x00 && frameBuffer[1] == 0x01){
                                dataLength = frameBuffer[2];
                                readData[0] = (byte) dataLength;
                                status = ReceiveDataFromBuffer(readData, 1, dataLength, DEFAULT_TIMEOUT_TAG);
                                if(status==dataLength){
                                    status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                                    // After the header field a single 0x02 byte must follow.
                                    // status is then reset to 0 so that a full pass through all
                                    // records and the trailer leaves success.
                                    if(status==1 && frameBuffer[0] == 0x02){
                                        status = 0;
                                        for (int i = 0; i <= (lastBlock - firstBlock); i++) {
                                            // Each record starts with 5 bytes that must not equal
                                            // DE 00 02 81 00. 49 more bytes follow, 54 in all,
                                            // made of three 18-byte pieces whose 16 data bytes
                                            // start 2 bytes into each piece.
                                            if (ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000) != 5 || frameBuffer[0] == (byte) 0xDE && frameBuffer[1] == (byte) 0x00 && frameBuffer[2] == (byte) 0x02 && frameBuffer[3] == (byte) 0x81 && frameBuffer[4] == (byte) 0x00) {
                                                status = -6;
                                                break;
                                            }
                                            if (ReceiveDataFromBuffer(frameBuffer, 5, 49, 1000) != 49) {
                                                status = -7;
                                                break;
                                            }
                                            for (int j = 0; j < 3; j++) {
                                                // Piece j of record i goes to dataLength + 1 + i*48
                                                // + j*16. For example, with a 7-byte header, record
                                                // 1 piece 2 lands at 8 + 48 + 32 = 88.
                                                System.arraycopy(frameBuffer, j * 18 + 2, readData, dataLength + 1 + i * 48 + (j << 4), 16);
                                            }
                                        }
                                        // The trailer check also runs after a break out of the
                                        // loop. If it fails, -8 replaces whatever code the loop
                                        // set.
                                        if (ReceiveDataFromBuffer(frameBuffer, 3490, 5, 3000) != 5 || frameBuffer[3490] != (byte) 0xDE || frameBuffer[3491] != (byte) 0x00 || frameBuffer[3492] != (byte) 0x02 || frameBuffer[3493] != (byte) 0x81 || frameBuffer[3494] != (byte) 0x01) {
                                            status = -8;
                                        }
                                    }
                                    else status=-5;
                                }
                                else status=-4;
                            }
                            else status=-3;
                        }
                        else status=-2;
                    }
                    else status=-1;
                }else
                {
                    // MIFARE 1K on the 0x02 path. The range, -1 included, goes into bytes 7..8
                    // after type 0x02.
                    if((firstBlock <=15) && (lastBlock <=15 || lastBlock == -1)){
                        frameBuffer[0] = (byte) 0x02;
                        frameBuffer[1] = (byte) 0xF2;
                        frameBuffer[2] = 0x00;
                        frameBuffer[3] = 0x05;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x01;
                        frameBuffer[6] = 0x02;
                        frameBuffer[7] = firstBlock;
                        frameBuffer[8] = lastBlock;
                        // readSectors is the number of requested indices. For example, first 3
                        // with -1 gives 16 - 3 = 13.
                        byte readSectors = (lastBlock == -1) ? (byte) (16 - firstBlock) : (byte) (lastBlock - firstBlock + 1);
                        if (writeRaw(frameBuffer, 9) < 0) {
                            status = -2;
                        } else {
                            int readLength = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                            if (readLength != 4 || frameBuffer[2] == 0 && frameBuffer[3] == 1)
                                status = -3;
                            else {
                                int frameLength = (toUnsigned(frameBuffer[2]) << 8) + toUnsigned(frameBuffer[3]);
                                readLength = ReceiveDataFromBuffer(frameBuffer, 0, frameLength, 2000);
                                if (readLength != frameLength)
                                    status = -4;
                                else if (frameBuffer[0] != 0 || frameBuffer[1] != 0x01 || frameBuffer[2] != 0x02)
                                    status = -5;
                                else {
                                    // The header field is copied with its length byte. Each index
                                    // then occupies 54 bytes from size, three 18-byte pieces with
                                    // 16 data bytes starting 2 into each. For example, size 11,
                                    // k=1, j=0 reads from 54 + 11 + 2 = 67.
                                    System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                                    int size = frameBuffer[3] + 4;
                                    for (int k = 0; k < readSectors; k++)
                                        for (int j = 0; j < 3; j++)
                                            System.arraycopy(frameBuffer, k * 54 + size + 2 + j * 18, readData, readData[0] + 1 + k * 48 + (j << 4), 16);
                                    status = 0;
                                }
                            }
                        }
                    } else
                        status = -1;
                }
            }else if(readerType==TAG_MIFARE_4K){
                // MIFARE 4K on the 0xDE path. Indices 0..31 yield 48 bytes each and 32..39 yield
                // 240 bytes each, 3456 bytes for the whole range.
                if(readerService.getModel() != ReaderModel.ORKAN) {
                    // A lastBlock of -1 becomes 39 before it is sent.
                    if (firstBlock <= 39 && (lastBlock <= 39 || lastBlock == -1)) {
                        lastBlock = lastBlock == -1 ? 39 : lastBlock;

                        frameBuffer[0] = (byte) 0xDE;
                        frameBuffer[1] = 0x00;
                        frameBuffer[2] = 0x07;
                        frameBuffer[3] = (byte) 0x81;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x00;
                        frameBuffer[6] = 0x00;
                        frameBuffer[7] = 0x03;
                        frameBuffer[8] = firstBlock;
                        frameBuffer[9] = lastBlock;
                        //Number of small sectors (4 blocks) and big sectors (16 blocks) to read
                        int readSectors = firstBlock < 32 ?
                                lastBlock < 31 ? lastBlock + 1 - firstBlock :
                                        32 - firstBlock : 0;
                        // The range splits at index 32. For example, first 30 and last 35 give
                        // readSectors 32 - 30 = 2 and readBigSectors 35 - 31 = 4. First 33 and
                        // last 39 give 0 and 39 - 31 - 1 = 7.
                        int readBigSectors = lastBlock > 31 ?
                                lastBlock - 31 - (firstBlock > 32 ? firstBlock - 32 : 0) : 0;

                        if (writeRaw(frameBuffer, 10) < 0) {
                            status = -2;
                        } else {
                            // The header must start 0x00 0x01, then comes the field read into
                            // readData, then a single 0x03 byte. Each of these steps has its own
                            // failure code (-3, -4, -5).
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                            if (status != 3 || frameBuffer[0] != 0 || frameBuffer[1] != 1) {
                                status = -3;
                            } else {
                                dataLength = frameBuffer[2];
                                readData[0] = (byte) dataLength;
                                status = ReceiveDataFromBuffer(readData, 1, dataLength, DEFAULT_TIMEOUT_TAG);
                                if (status != dataLength) {
                                    status = -4;
                                } else {
                                    status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                                    if (status != 1 || frameBuffer[0] != 3) {
                                        status = -5;
                                    } else {
                                        status = 0;
                                        // Small-index records are handled as in MIFARE 1K: 54
                                        // bytes each, three 16-byte pieces at offsets 2, 20 and
                                        // 38.
                                        for(int j=0; j<readSectors; j++) {
                                            if (ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000) != 5 || frameBuffer[0] == (byte) 0xDE && frameBuffer[1] == (byte) 0x00 && frameBuffer[2] == (byte) 0x02 && frameBuffer[3] == (byte) 0x81 && frameBuffer[4] == (byte) 0x00) {
                                                status = -6;
                                                break;
                                            }
                                            if (ReceiveDataFromBuffer(frameBuffer, 5, 49, 1000) != 49) {
                                                status =-7;
                                                break;
                                            }
                                            for (int k = 0; k < 3; k++) {
                                                System.arraycopy(frameBuffer, k * 18 + 2, readData, dataLength + 1 + j * 48 + (k << 4), 16);
                                            }
                                        }
                                        // Big-index records are 5 + 265 = 270 bytes, fifteen
                                        // 18-byte pieces. Their 16-byte data parts go after all
                                        // small-index data, at readSectors*48 + j*240 past the
                                        // header field.
                                        for(int j=0; j<readBigSectors; j++) {
                                            if (ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000) != 5 || frameBuffer[0] == (byte) 0xDE && frameBuffer[1] == (byte) 0x00 && frameBuffer[2] == (byte) 0x02 && frameBuffer[3] == (byte) 0x81 && frameBuffer[4] == (byte) 0x00) {
                                                status = -8;
                                                break;
                                            }
                                            if (ReceiveDataFromBuffer(frameBuffer, 5, 265, 3000) != 265) {
                                                status = -9;
                                                break;
                                            }
                                            for (int k = 0; k < 15; k++) {
                                                System.arraycopy(frameBuffer, k * 18 + 2, readData, dataLength + 1 + readSectors * 48 + j * 240 + (k << 4), 16);
                                            }
                                        }
                                        // The trailer must be DE 00 02 81 01. Its -8 is the same
                                        // code used for a bad big-record header, and it replaces
                                        // any code set in the loops.
                                        if (ReceiveDataFromBuffer(frameBuffer, 3490, 5, 3000) != 5 || frameBuffer[3490] != (byte) 0xDE || frameBuffer[3491] != (byte) 0x00 || frameBuffer[3492] != (byte) 0x02 || frameBuffer[3493] != (byte) 0x81 || frameBuffer[3494] != (byte) 0x01) {
                                            status = -8;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        status = -1;
                    }
                } else {
                    // MIFARE 4K on the 0x02 path. The range, -1 included, goes into bytes 7..8
                    // after type 0x03.
                    if (firstBlock <= 39 && (lastBlock <= 39 || lastBlock == -1)) {
                        frameBuffer[0] = (byte) 0x02;
                        frameBuffer[1] = (byte) 0xF2;
                        frameBuffer[2] = 0x00;
                        frameBuffer[3] = 0x05;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x01;
                        frameBuffer[6] = 0x03;
                        frameBuffer[7] = firstBlock;
                        frameBuffer[8] = lastBlock;
                        // endSector resolves -1 to 39 only for the arithmetic below. The frame
                        // keeps -1.
                        int endSector = lastBlock == -1 ? 39 : lastBlock;

                        //Number of small sectors (4 blocks) and big sectors (16 blocks) to read
                        byte readSectors = firstBlock < 32 ?
                                (byte) (endSector >= 31 ? 32 - firstBlock : endSector + 1 - firstBlock) : 0;
                        // Same split as on the 0xDE path. For example, first 33 and endSector 39
                        // give 39 - 31 - (33 - 32) = 7 big indices. With first 0 and -1 the split
                        // is 32 small and 8 big.
                        byte readBigSectors;
                        if (endSector > 31) {
                            readBigSectors = (byte) (endSector - 31);
                            if (firstBlock > 32) {
                                readBigSectors -= firstBlock - 32;
                            }
                        } else {
                            readBigSectors = 0;
                        }
                        if (writeRaw(frameBuffer, 9) < 0) {
                            status = -2;
                        } else {
                            int readLength = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                            if (readLength != 4 || frameBuffer[2] == 0 && frameBuffer[3] == 1) {
                                status = -3;
                            } else {
                                int frameLength = (toUnsigned(frameBuffer[2]) << 8) + toUnsigned(frameBuffer[3]);
                                readLength = ReceiveDataFromBuffer(frameBuffer, 0, frameLength, 2000);
                                if (readLength != frameLength) {
                                    status = -4;
                                } else if (frameBuffer[0] != 0 || frameBuffer[1] != 0x01 || frameBuffer[2] != 0x03) {
                                    status = -5;
                                } else {
                                    // Small records take 54 bytes each after size. Big records
                                    // follow, 270 bytes each, fifteen 18-byte pieces.
                                    System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                                    int size = frameBuffer[3] + 4;
                                    for (int j = 0; j < readSectors; j++) {
                                        for (int k = 0; k < 3; k++) {
                                            System.arraycopy(frameBuffer, j * 54 + size + 2 + k * 18, readData, readData[0] + 1 + j * 48 + (k << 4), 16);
                                        }
                                    }
                                    for (int j = 0; j < readBigSectors; j++) {
                                        for (int k = 0; k < 15; k++) {
                                            // For example, readSectors 2, size 11, j=1, k=0 reads
                                            // from 2*54 + 11 + 270 + 2 = 391 and writes after 2*48
                                            // + 240 data bytes.
                                            System.arraycopy(frameBuffer, readSectors * 54 + size + j * 270 + 2 + k * 18, readData, readData[0] + 1 + readSectors * 48 + j * 240 + (k << 4), 16);
                                        }
                                    }
                                    status = 0;
                                }
                            }
                        }
                    } else {
                        status = -1;
                    }
                }
            }else if(readerType==TAG_ICODE_SLI){
                // ICODE SLI on the 0x02 path. Blocks 0..27 are accepted, and -1 becomes 27
                // locally.
                if(readerService.getModel() == ReaderModel.ORKAN) {
                    if ((firstBlock <= 27) && (lastBlock <= 27 || lastBlock == -1)) {
                        lastBlock = (lastBlock == -1) ? (byte) 27 : lastBlock;
                        // The request sends command code 0x04 and tag type 0x07, as the writes do,
                        // followed by 0x00 0xFF instead of the range. The reply is therefore
                        // walked from block 0.
                        frameBuffer[0] = (byte) 0x02;
                        frameBuffer[1] = (byte) 0xF2;
                        frameBuffer[2] = 0x00;
                        frameBuffer[3] = 0x05;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x04;
                        frameBuffer[6] = 0x07;
                        frameBuffer[7] = 0x00;
                        frameBuffer[8] = (byte) 0xFF;
                        if (writeRaw(frameBuffer, 9) < 0) {
                            status = -2;
                        } else {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                            // Length-framed reply as in the MIFARE branches. Here the frame must
                            // start 00 04 07.
                            if (status != 4 || frameBuffer[2] == 0 && frameBuffer[3] == 1) {
                                status = -3;
                            } else {
                                int dataSize = toUnsigned(frameBuffer[2]);
                                dataSize = (dataSize << 8) + toUnsigned(frameBuffer[3]);
                                status = ReceiveDataFromBuffer(frameBuffer, 0, dataSize, 2000);
                                if (status != dataSize) {
                                    status = -4;
                                } else if (frameBuffer[0] != 0 || frameBuffer[1] != (byte) 0x04 || frameBuffer[2] != 0x07) {
                                    status = -5;
                                } else {
                                    System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                                    dataSize = frameBuffer[3] + 4;
                                    // Indexing is by absolute block i: block i's data is at i*5 +
                                    // size + 1. For example, size 11 and block 3 read from 27 and
                                    // write to readData[0] + 1 + 4*(3 - firstBlock).
                                    for (int i = firstBlock; i <= lastBlock; i++) {
                                        System.arraycopy(frameBuffer, i * 5 + dataSize + 1, readData, readData[0] + 1 + (i - firstBlock << 2), 4);
                                    }
                                    status = 0;
                                }
                            }
                        }
                    } else status = -1;
                }else
                {
                    // ICODE SLI on the 0xDE path. It uses the same 0x00 0xFF request bytes, and
                    // the reply covers all 28 blocks.
                    if ((firstBlock <= 27) && (lastBlock <= 27 || lastBlock == -1)) {
                        lastBlock = (lastBlock == -1) ? (byte) 27 : lastBlock;
                        frameBuffer[0] = (byte) 0xDE;
                        frameBuffer[1] = 0x00;
                        frameBuffer[2] = 0x07;
                        frameBuffer[3] = (byte) 0x81;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x04;
                        frameBuffer[6] = 0x00;
                        frameBuffer[7] = 0x07;
                        frameBuffer[8] = 0x00;
                        frameBuffer[9] = (byte) 0xFF;
                        if (writeRaw(frameBuffer, 10) >= 0) {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                            // The header must start 0x00 0x04, and the byte after the field must
                            // echo type 0x07.
                            if (status == 3 && frameBuffer[0] == 0x00 && frameBuffer[1] == 0x04) {
                                dataLength = frameBuffer[2];
                                readData[0] = (byte) dataLength;
                                status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                                if (status == dataLength) {
                                    status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                                    if (status != 1 || frameBuffer[0] != 0x07)
                                        status = -5;
                                    else {
                                        status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                                        // A first chunk of DE 00 02 81 00 means failure (-6).
                                        // Otherwise the 5 bytes plus 135 more give 140 = 28 × 5,
                                        // one 5-byte record per block with data at offset 1.
                                        if (status == 5 && (frameBuffer[0] != (byte) 0xDE || frameBuffer[1] != 0x00 || frameBuffer[2] != 0x02 || frameBuffer[3] != (byte) 0x81 || frameBuffer[4] != 0x00)) {
                                            status = ReceiveDataFromBuffer(frameBuffer, 5, 135, 1000);
                                            if (status != 135)
                                                status = -7;
                                            else {
                                                // If the next 5 bytes are the DE 00 02 81 01
                                                // trailer, the 5-byte layout holds. If not, they are
                                                // more record data, and 23 further bytes complete
                                                // 168 = 28 × 6 bytes of 6-byte records whose data
                                                // starts at offset 2.
                                                status = ReceiveDataFromBuffer(frameBuffer, 140, 5, 3000);
                                                if (status == 5 && frameBuffer[140] == (byte) 0xDE && frameBuffer[141] == 0x00 && frameBuffer[142] == 0x02 && frameBuffer[143] == (byte) 0x81 && frameBuffer[144] == 0x01) {
                                                    for (int i = firstBlock; i <= lastBlock; i++) {
                                                        System.arraycopy(frameBuffer, i * 5 + 1, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                                    }
                                                    status = 0;
                                                } else {
                                                    status = ReceiveDataFromBuffer(frameBuffer, 145, 23, 1000);
                                                    if (status != 23)
                                                        status = -8;
                                                    else {
                                                        for (int i = firstBlock; i <= lastBlock; i++) {
                                                            System.arraycopy(frameBuffer, i * 6 + 2, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                                        }
                                                        // The trailer still queued after the 6-byte records
                                                        // is read and dropped without being checked.
                                                        ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
                                                        status = 0;
                                                    }
                                                }
                                            }
                                        } else
                                            status = -6;
                                    }
                                } else
                                    status = -4;
                            } else
                                status = -3;
                        } else
                            status = -2;
                    } else status = -1;
                }
            }else if(readerType==TAG_ICODE_SLIL){
                // ICODE SLIL on the 0x02 path. Blocks 0..7 are accepted, with type byte 0x08 in
                // the request and in the reply check.
                if(readerService.getModel() == ReaderModel.ORKAN) {
                    if ((firstBlock <= 7) && (lastBlock <= 7 || lastBlock == -1)) {
                        lastBlock = (lastBlock == -1) ? (byte) 7 : lastBlock;
                        frameBuffer[0] = (byte) 0x02;
                        frameBuffer[1] = (byte) 0xF2;
                        frameBuffer[2] = 0x00;
                        frameBuffer[3] = 0x05;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x04;
                        frameBuffer[6] = 0x08;
                        frameBuffer[7] = 0x00;
                        frameBuffer[8] = (byte) 0xFF;
                        if (writeRaw(frameBuffer, 9) < 0) {
                            status = -2;
                        } else {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                            if (status != 4 || frameBuffer[2] == 0 && frameBuffer[3] == 1) {
                                status = -3;
                            } else {
                                int dataSize = toUnsigned(frameBuffer[2]);
                                dataSize = (dataSize << 8) + toUnsigned(frameBuffer[3]);
                                status = ReceiveDataFromBuffer(frameBuffer, 0, dataSize, 2000);
                                if (status != dataSize) {
                                    status = -4;
                                } else if (frameBuffer[0] != 0 || frameBuffer[1] != (byte) 0x04 || frameBuffer[2] != 0x08) {
                                    status = -5;
                                } else {
                                    System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                                    dataSize = frameBuffer[3] + 4;
                                    for (int i = firstBlock; i <= lastBlock; i++) {
                                        System.arraycopy(frameBuffer, i * 5 + dataSize + 1, readData, readData[0] + 1 + (i - firstBlock << 2), 4);
                                    }
                                    status = 0;
                                }
                            }
                        }
                    } else status = -1;
                }else
                {
                    // ICODE SLIL on the 0xDE path. It has the same structure as SLI, sized for 8
                    // blocks.
                    if ((firstBlock <= 7) && (lastBlock <= 7 || lastBlock == -1)) {
                        lastBlock = (lastBlock == -1) ? (byte) 7 : lastBlock;
                        frameBuffer[0] = (byte) 0xDE;
                        frameBuffer[1] = 0x00;
                        frameBuffer[2] = 0x07;
                        frameBuffer[3] = (byte) 0x81;
                        frameBuffer[4] = 0x00;
                        frameBuffer[5] = 0x04;
                        frameBuffer[6] = 0x00;
                        frameBuffer[7] = 0x08;
                        frameBuffer[8] = 0x00;
                        frameBuffer[9] = (byte) 0xFF;
                        if (writeRaw(frameBuffer, 10) >= 0) {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                            if (status == 3 && frameBuffer[0] == 0x00 && frameBuffer[1] == 0x04) {
                                dataLength = frameBuffer[2];
                                readData[0] = (byte) dataLength;
                                status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                                if (status == dataLength) {
                                    status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                                    if (status != 1 || frameBuffer[0] != 0x08)
                                        status = -5;
                                    else {
                                        status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                                        if (status == 5 && (frameBuffer[0] != (byte) 0xDE || frameBuffer[1] != 0x00 || frameBuffer[2] != 0x02 || frameBuffer[3] != (byte) 0x81 || frameBuffer[4] != 0x00)) {
                                            // 5 + 35 = 40 = 8 × 5 bytes in the 5-byte layout. If
                                            // the trailer check fails, 3 more bytes make 48 = 8 ×
                                            // 6 for the 6-byte layout.
                                            status = ReceiveDataFromBuffer(frameBuffer, 5, 35, 1000);
                                            if (status != 35)
                                                status = -7;
                                            else {
                                                status = ReceiveDataFromBuffer(frameBuffer, 40, 5, 3000);
                                                if (status == 5 && frameBuffer[40] == (byte) 0xDE && frameBuffer[41] == 0x00 && frameBuffer[42] == 0x02 && frameBuffer[43] == (byte) 0x81 && frameBuffer[44] == 0x01) {
                                                    for (int i = firstBlock; i <= lastBlock; i++) {
                                                        System.arraycopy(frameBuffer, i * 5 + 1, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                                    }
                                                    status = 0;
                                                } else {
                                                    status = ReceiveDataFromBuffer(frameBuffer, 45, 3, 1000);
                                                    if (status != 3)
                                                        status = -8;
                                                    else {
                                                        for (int i = firstBlock; i <= lastBlock; i++) {
                                                            System.arraycopy(frameBuffer, i * 6 + 2, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                                        }
                                                        ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
                                                        status = 0;
                                                    }
                                                }
                                            }
                                        } else
                                            status = -6;
                                    }
                                } else
                                    status = -4;
                            } else
                                status = -3;
                        } else
                            status = -2;
                    } else status = -1;
                }
            }else if(readerType==TAG_ICODE_SLIS) {
                // On the 0xDE path SLIS uses readTagSlis. On the 0x02 path blocks 0..39 are read
                // in place below, with type 0x09.
                if (readerService.getModel() != ReaderModel.ORKAN) {
                    status = readTagSlis(firstBlock, lastBlock, readData);
                } else if ((firstBlock <= 39) && (lastBlock <= 39 || lastBlock == -1)) {
                    lastBlock = (lastBlock == -1) ? (byte) 39 : lastBlock;
                    frameBuffer[0] = (byte) 0x02;
                    frameBuffer[1] = (byte) 0xF2;
                    frameBuffer[2] = 0x00;
                    frameBuffer[3] = 0x05;
                    frameBuffer[4] = 0x00;
                    frameBuffer[5] = 0x04;
                    frameBuffer[6] = 0x09;
                    frameBuffer[7] = 0x00;
                    frameBuffer[8] = (byte) 0xFF;
                    if (writeRaw(frameBuffer, 9) < 0) {
                        status = -2;
                    } else {
                        status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                        if (status != 4 || frameBuffer[2] == 0 && frameBuffer[3] == 1) {
                            status = -3;
                        } else {
                            int dataSize = toUnsigned(frameBuffer[2]);
                            dataSize = (dataSize << 8) + toUnsigned(frameBuffer[3]);
                            status = ReceiveDataFromBuffer(frameBuffer, 0, dataSize, 2000);
                            if (status != dataSize) {
                                status = -4;
                            } else if (frameBuffer[0] != 0 || frameBuffer[1] != (byte) 0x04 || frameBuffer[2] != 0x09) {
                                status = -5;
                            } else {
                                System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                                dataSize = frameBuffer[3] + 4;
                                // As for SLI, blocks are located by absolute index because the
                                // request asks from block 0 through 0xFF.
                                for (int i = firstBlock; i <= lastBlock; i++) {
                                    System.arraycopy(frameBuffer, i * 5 + dataSize + 1, readData, readData[0] + 1 + (i - firstBlock << 2), 4);
                                }
                                status = 0;
                            }
                        }
                    }
                } else
                    status = -1;
            }else if(readerType==TAG_IT_HFIPLUSINLAY){
                // Each of the Tag-it and LRI types has a helper per framing: the plain one for the
                // 0xDE readers and the V2 one for ReaderModel.ORKAN.
                status = readerService.getModel() != ReaderModel.ORKAN
                        ? readItHfiPlusInlay(firstBlock, lastBlock, readData)
                        : readItHfiPlusInlayV2(firstBlock, lastBlock, readData);
            }else if(readerType==TAG_IT_HFIPLUSCHIP){
                status = readerService.getModel() != ReaderModel.ORKAN
                        ? readItHfiPlusChip(firstBlock, lastBlock, readData)
                        : readItHfiPlusChipV2(firstBlock, lastBlock, readData);
            }else if(readerType==TAG_IT_HFISTD){
                status = readerService.getModel() != ReaderModel.ORKAN
                            ? readItHfiStd(firstBlock, lastBlock, readData)
                            : readItHfiStdV2(firstBlock, lastBlock, readData);
            }else if(readerType==TAG_IT_HFIPRO){
                status = readerService.getModel() != ReaderModel.ORKAN
                            ? readItHfiPro(firstBlock, lastBlock, readData)
                            : readItHfiProV2(firstBlock, lastBlock, readData);
            }else if(readerType==TAG_LRI64) {
                status = readerService.getModel() != ReaderModel.ORKAN
                        ? readLri64(firstBlock, lastBlock, readData)
                        : readLri64V2(firstBlock, lastBlock, readData);
            }else if(readerType==TAG_LRI2K) {
                status = readerService.getModel() != ReaderModel.ORKAN
                        ? readLri2k(firstBlock, lastBlock, readData)
                        : readLri2kV2(firstBlock, lastBlock, readData);
            }else if(readerType == TAG_MIFARE_ULTRALIGHT_C && readerService.getModel() == ReaderModel.ORKAN)
            {
                // MIFARE Ultralight C is read only on ReaderModel.ORKAN readers. On the other
                // models this type falls to the -1 branch.
                status = readMifareUltralightC(firstBlock, lastBlock,readData);
            }
            else
                status = -1;

        } catch (RemoteException e) {
            // A RemoteException here returns -102 at once, so the setRawMode(false) call below is
            // not reached.
            return -102;
        } catch (IndexOutOfBoundsException e) {
            // Any out-of-range index or copy in the branches, such as a readData array too small
            // for the requested blocks, becomes -5. Raw mode is still switched off below.
            status = -5;
        }
        try {
            // Raw mode is switched off before returning. If that throws, -101 is returned instead
            // of status.
            readerService.setRawMode(false);
            return status;
        } catch (RemoteException e) {
            return -101;
        }
    }

    /**
     * Writes dataLength bytes of data to the tag starting at firstBlock. It returns 0 on success,
     * -1 for an unsupported tagType, -2 for a range the tag cannot hold, -3 when the send fails or
     * the acknowledgement does not match, and -100, -101 or -102 for RemoteExceptions.
     * ReaderModel.ORKAN readers are handed to writeTagCommand; the others get the 0xDE frame built
     * here.
     */
    public int WriteTagData(int tagType, byte firstBlock, int dataLength, byte[] data){

        int status;
        try {
            if(readerService.getModel() == ReaderModel.ORKAN){
                return writeTagCommand(tagType, firstBlock, dataLength, data);
            }
        } catch (RemoteException e) {
            return -102;
        }
        // This cap applies only on the 0xDE path. It is checked before the per-type limits, so no
        // write on this path exceeds 256 bytes even where a tag's limit is higher.
        if(dataLength>256) return -2;
        while(ReceiveDataFromBuffer(frameBuffer, 0, 100, 100)>0);

        // Clears the frame so that index 6, which no branch sets, starts at zero along with the
        // rest.
        for(int j=0; j<MAX_RECEIVE_BUFFER_SIZE; j++) frameBuffer[j]=0;
        if(tagType==TAG_MIFARE_ULTRALIGHT){
            // Ultralight holds 16 blocks of 4 bytes, 64 in all. For example, firstBlock 14 allows
            // at most 64 - 56 = 8 bytes.
            if((firstBlock > 15) || (firstBlock << 2) + dataLength > 64)
                return -2;

            frameBuffer[4]=(byte)0x00;	//Reader Address
            frameBuffer[5]= 0x01;       //Command Code
            frameBuffer[7]=0x01;       //TagType

        }else if(tagType==TAG_MIFARE_1K) {
            // For MIFARE 1K, firstBlock counts 48-byte units, 16 of which give 768 bytes.
            if (firstBlock > 15 || firstBlock * 48 + dataLength > 768)
                return -2;

            frameBuffer[4]=(byte)0x00;	//Reader Address
            frameBuffer[5]= 0x01;       //Command Code
            frameBuffer[7]=0x02;       //TagType
        }else if(tagType==TAG_MIFARE_4K) {
            if(firstBlock > 39) return -2;
            int i,j=0;
            // j becomes the byte offset of firstBlock: 48 per index below 32 and 240 per index
            // from 32 on. For example, firstBlock 34 gives 32*48 + 2*240 = 2016. 3456 is the size
            // of all 40 indices.
            for(i=0; i<firstBlock; i++) if(i<32) j+=48;else j+=240;
            if(j+dataLength > 3456) return -2;

            frameBuffer[4]=(byte)0x00;	//Reader Address
            frameBuffer[5]= 0x01;       //Command Code
            frameBuffer[7]=0x03;       //TagType
        }else if(tagType==TAG_ICODE_SLI){
            // ICODE SLI holds 28 blocks × 4 = 112 bytes. firstBlock << 2 is the byte offset of the
            // first block.
            if(firstBlock > 27 || (firstBlock << 2) + dataLength > 112)
                return -2;

            frameBuffer[4]=(byte)0x00;	//Reader Address
            frameBuffer[5]= 0x04;       //Command Code
            frameBuffer[7]=0x07;       //TagType

        }else if(tagType==TAG_ICODE_SLIL){
            // ICODE SLIL holds 8 blocks × 4 = 32 bytes.
            if(firstBlock > 7 || (firstBlock << 2) + dataLength > 32)
                return -2;

            frameBuffer[4]=(byte)0x00;	//Reader Address
            frameBuffer[5]= 0x04;       //Command Code
            frameBuffer[7]=0x08;       //TagType
        }else if(tagType==TAG_ICODE_SLIS){
            // ICODE SLIS holds 40 blocks × 4 = 160 bytes.
            if(firstBlock >39 || (firstBlock << 2) + dataLength > 160)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[7] = 0x09;      //TagType
        }else if(tagType==TAG_IT_HFIPLUSINLAY){
            // Tag-it HF-I Plus inlay holds 64 blocks × 4 = 256 bytes.
            if(firstBlock >63 || (firstBlock << 2) + dataLength > 256)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[7] = 0x0B;      //TagType
        }else if(tagType==TAG_IT_HFIPLUSCHIP){
            // Tag-it HF-I Plus chip has the same 64 × 4 = 256-byte limit.
            if(firstBlock >63 || (firstBlock << 2) + dataLength > 256)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[7] = 0x0C;      //TagType
        }else if(tagType==TAG_IT_HFISTD){
            // Tag-it HF-I standard holds 11 blocks × 4 = 44 bytes.
            if(firstBlock >10 || (firstBlock << 2) + dataLength > 44)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[7] = 0x0D;      //TagType
        }else if(tagType==TAG_IT_HFIPRO){
            // Tag-it HF-I pro holds 12 blocks × 4 = 48 bytes.
            if(firstBlock >11 || (firstBlock << 2) + dataLength > 48)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[7] = 0x0E;      //TagType
        }else if(tagType==TAG_LRI64){
            // LRI64 is counted one byte per block, 14 blocks. This matches the reads, which take
            // one data byte per block.
            if(firstBlock >13 || firstBlock + dataLength > 14)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[7] = 0x10;      //TagType
        }else if(tagType==TAG_LRI2K){
            // LRI2K holds 64 blocks × 4 = 256 bytes.
            if(firstBlock >63 || (firstBlock << 2) + dataLength > 256)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[7] = 0x14;      //TagType
        }
        else return -1;

        frameBuffer[0] = (byte)0xDE;
        // The length field counts the bytes after the 3-byte header: the 8 fixed bytes at indices
        // 3..10 plus the data. For example, 16 data bytes give 24, sent as 0x00 0x18.
        frameBuffer[1] = (byte)((dataLength+8) / 256);
        frameBuffer[2] = (byte)((dataLength+8) % 256);
        frameBuffer[3] = (byte)0x82;
        frameBuffer[6] = 0x00;
        frameBuffer[8] = firstBlock;
        // dataLength is sent as a big-endian 16-bit count. The data starts at index 11, so 11 +
        // dataLength bytes are sent.
        frameBuffer[9] = (byte)(dataLength / 256); //Bytes of data field
        frameBuffer[10] = (byte)(dataLength % 256);

        // data must hold at least dataLength bytes. Otherwise System.arraycopy throws
        // IndexOutOfBoundsException, which this method does not catch.
        System.arraycopy(data, 0, frameBuffer, 11, dataLength); //Fill the rest with data
        try {
            // Raw mode is switched on only after validation and frame building, so the early -1
            // and -2 returns leave the mode unchanged.
            readerService.setRawMode(true);
        } catch (RemoteException e) {
            return -100;
        }
        // Success needs the send to succeed and a 5-byte acknowledgement of DE 00 02 82 01 within
        // 30 s. The && chain stops at the first step that fails.
        if(writeRaw(frameBuffer, 11+dataLength)>=0 && ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000)==5
                && frameBuffer[0] == (byte)0xDE && frameBuffer[1] == (byte)0x00 && frameBuffer[2] == (byte)0x02 && frameBuffer[3] == (byte)0x82 && frameBuffer[4] == (byte)0x01)
            status= 0;
        else status=-3;

        try {
            // Raw mode is switched off whatever the outcome. A failure there returns -101 instead
            // of status.
            readerService.setRawMode(false);
            return status;
        } catch (RemoteException e) {
            return -101;
        }
    }

    /**
     * The 0x02-framed counterpart of the 0xDE write path in WriteTagData, with the same per-type
     * limits and return codes apart from -102. It has no overall 256-byte cap and also accepts
     * TAG_MIFARE_ULTRALIGHT_C.
     */
    private int writeTagCommand(int tagType, byte firstBlock, int dataLength, byte[] data) {
        int status;
        while(ReceiveDataFromBuffer(frameBuffer, 0, 100, 100)>0);
        // Clears the frame after draining stale input, as the other entry points do.
        for(int j=0; j<MAX_RECEIVE_BUFFER_SIZE; j++) frameBuffer[j]=0;

        if(tagType==TAG_MIFARE_ULTRALIGHT){
            if((firstBlock > 15) || (firstBlock << 2) + dataLength > 64)
                return -2;

            frameBuffer[4] = (byte)0x00;    //AddressReader
            frameBuffer[5] = (byte)0x01;    //CommandCode
            // In this framing the tag type sits at index 6 directly after the command code. The
            // 0xDE frame puts a zero byte there and the type at index 7.
            frameBuffer[6] = (byte)0x01;    //TagType
        }else if(tagType==TAG_MIFARE_1K) {
            if (firstBlock > 15 || firstBlock * 48 + dataLength > 768)
                return -2;

            frameBuffer[4] = (byte)0x00;    //AddressReader
            frameBuffer[5] = (byte)0x01;    //CommandCode
            frameBuffer[6] = (byte)0x02;    //TagType
        }else if(tagType==TAG_MIFARE_4K){
            if(firstBlock > 39) return -2;
            int i,j=0;
            // Same offset sum as in WriteTagData: 48 bytes per index below 32 and 240 from 32 on,
            // with 3456 bytes in total.
            for(i=0; i<firstBlock; i++) if(i<32) j+=48;else j+=240;
            if(j+dataLength > 3456) return -2;

            frameBuffer[4] = (byte)0x00;    //AddressReader
            frameBuffer[5] = (byte)0x01;    //CommandCode
            frameBuffer[6] = (byte)0x03;    //TagType
        }

        else if(tagType==TAG_ICODE_SLI){
            if(firstBlock > 27 || (firstBlock << 2) + dataLength > 112)
                return -2;


            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[6] = 0x07;      //TagType
        }else if(tagType==TAG_ICODE_SLIL){
            if(firstBlock > 7 || (firstBlock << 2) + dataLength > 32)
                return -2;


            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[6] = 0x08;      //TagType
        }else if(tagType==TAG_ICODE_SLIS){
            if(firstBlock >39 || (firstBlock << 2) + dataLength > 160)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[6] = 0x09;      //TagType
        }else if(tagType==TAG_IT_HFIPLUSINLAY){
            if(firstBlock >63 || (firstBlock << 2) + dataLength > 256)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[6] = 0x0B;      //TagType
        }else if(tagType==TAG_IT_HFIPLUSCHIP){
            if(firstBlock >63 || (firstBlock << 2) + dataLength > 256)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[6] = 0x0C;      //TagType
        }else if(tagType==TAG_IT_HFISTD){
            if(firstBlock >10 || (firstBlock << 2) + dataLength > 44)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[6] = 0x0D;      //TagType
        }else if(tagType==TAG_IT_HFIPRO){
            if(firstBlock >11 || (firstBlock << 2) + dataLength > 48)
                return -2;

            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[6] = 0x0E;      //TagType
        }else if(tagType==TAG_LRI64){
            if(firstBlock >13 || firstBlock + dataLength > 14)
                return -2;
            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[6] = 0x10;      //TagType
        }else if(tagType==TAG_LRI2K){
            if(firstBlock >63 || (firstBlock << 2) + dataLength > 256)
                return -2;
            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x04;      //Command Code
            frameBuffer[6] = 0x14;      //TagType
        }else if(tagType==TAG_MIFARE_ULTRALIGHT_C){
            // Ultralight C is written in 4-byte pages 0..43, so 44 × 4 = 176 bytes. For example,
            // firstBlock 40 allows 16 bytes.
            if(firstBlock >43 || (firstBlock << 2) + dataLength > 176)
                return -2;
            frameBuffer[4] = (byte)0x00;//Reader Address
            frameBuffer[5] = 0x01;      //Command Code
            frameBuffer[6] = 0x15;      //TagType
        }
        else return -1;

        frameBuffer[0] = 0x02;
        frameBuffer[1] = (byte)0xF4;
        // The length counts the bytes after the 4-byte header: 6 fixed bytes at indices 4..9 plus
        // the data. For example, 16 data bytes give 22 and 26 bytes sent.
        frameBuffer[2] = (byte)((dataLength+6) / 256);
        frameBuffer[3] = (byte)((dataLength+6) % 256);

        frameBuffer[7] = firstBlock;
        frameBuffer[8] = (byte)(dataLength / 256);
        frameBuffer[9] = (byte)(dataLength % 256);
        // data must hold at least dataLength bytes for this copy to succeed.
        System.arraycopy(data, 0, frameBuffer, 10, dataLength); //Fill the rest with data
        try {
            readerService.setRawMode(true);
        } catch (RemoteException e) {
            return -100;
        }
        // The acknowledgement must be 02 F4 00 01 01, a 4-byte header with length 1 followed by
        // one byte.
        if(writeRaw(frameBuffer, 10+dataLength)>=0 && ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000)==5
                && frameBuffer[0] == 0x02 && frameBuffer[1] == (byte)0xF4 && frameBuffer[2] == 0x00 && frameBuffer[3] == 0x01 && frameBuffer[4] == 0x01)
            status= 0;
        else status=-3;

        try {
            readerService.setRawMode(false);
            return status;
        } catch (RemoteException e) {
            return -101;
        }
    }

    /**
     * Reads ICODE SLIS blocks 0..39 from a 0xDE reader. It returns 0 or a negative stage code,
     * leaving the header field in readData[0..N] and 4 bytes per block after it. The caller
     * handles raw mode and the initial drain.
     */
    private int readTagSlis(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 39 && (lastBlock <=39 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 39 : lastBlock;
            frameBuffer[0] = (byte)0xDE;
            frameBuffer[1] = 0x00;
            frameBuffer[2] = 0x07;
            frameBuffer[3] = (byte)0x81;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x00;
            frameBuffer[7] = 0x09;
            frameBuffer[8] = 0x00;
            frameBuffer[9] = (byte)0xFF;
            // The request asks from block 0 through 0xFF with type 0x09, so the reply covers all
            // 40 blocks and the wanted ones are picked by absolute index.
            if(writeRaw(frameBuffer, 10)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                if (status != 3 || frameBuffer[0] != 0x00 || frameBuffer[1] != 0x04)
                    status = -3;
                else {
                    int dataLength = frameBuffer[2];
                    readData[0] = (byte) dataLength;
                    status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                    if (status != dataLength)
                        status = -4;
                    else {
                        status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                        if (status != 1 || frameBuffer[0] != 0x09)
                            status = -5;
                        else {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                            // If the first 5-byte chunk equals DE 00 02 81 00, the result is -6.
                            // Otherwise the chunk is record data.
                            if (status != 5 || frameBuffer[0] == (byte)0xDE && frameBuffer[1] == 0x00 && frameBuffer[2] == 0x02 && frameBuffer[3] == (byte)0x81 && frameBuffer[4] == 0x00) {
                                status = -6;
                            } else {
                                // 5 + 195 = 200 = 40 × 5 bytes in the 5-byte layout, with data at
                                // offset 1 of each record.
                                status = ReceiveDataFromBuffer(frameBuffer, 5, 195, 1000);
                                if (status != 195)
                                    status = -7;
                                else {
                                    status = ReceiveDataFromBuffer(frameBuffer, 200, 5, 3000);
                                    // If the trailer DE 00 02 81 01 follows, blocks are copied
                                    // from i*5 + 1. Otherwise 35 more bytes complete 240 = 40 × 6
                                    // bytes of 6-byte records, copied from i*6 + 2, and the
                                    // trailer after them is dropped.
                                    if (status == 5 && frameBuffer[200] == (byte)0xDE && frameBuffer[201] == 0x00 && frameBuffer[202] == 0x02 && frameBuffer[203] == (byte)0x81 && frameBuffer[204] == 0x01) {
                                        for (int i = firstBlock; i <= lastBlock; i++) {
                                            System.arraycopy(frameBuffer, i * 5 + 1, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                        }
                                        status = 0;
                                    } else {
                                        status = ReceiveDataFromBuffer(frameBuffer, 205, 35, 1000);
                                        if (status != 35)
                                            status = -8;
                                        else {
                                            for (int i = firstBlock; i <= lastBlock; i++) {
                                                System.arraycopy(frameBuffer, i * 6 + 2, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                            }
                                            ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
                                            status = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * Reads Tag-it HF-I Plus inlay blocks 0..63 from a 0xDE reader. The request uses type 0x0B,
     * and the reply is parsed like readTagSlis but sized for 64 blocks.
     */
    private int readItHfiPlusInlay(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 63 && (lastBlock <=63 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 63 : lastBlock;
            frameBuffer[0] = (byte)0xDE;
            frameBuffer[1] = 0x00;
            frameBuffer[2] = 0x07;
            frameBuffer[3] = (byte)0x81;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x00;
            frameBuffer[7] = 0x0B;
            frameBuffer[8] = 0x00;
            frameBuffer[9] = (byte)0xFF;
            if(writeRaw(frameBuffer, 10)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                if (status != 3 || frameBuffer[0] != 0x00 || frameBuffer[1] != 0x04)
                    status = -3;
                else {
                    int dataLength = frameBuffer[2];
                    readData[0] = (byte) dataLength;
                    status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                    if (status != dataLength)
                        status = -4;
                    else {
                        status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                        if (status != 1 || frameBuffer[0] != 0x0B)
                            status = -5;
                        else {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                            if (status != 5 || frameBuffer[0] == (byte)0xDE && frameBuffer[1] == 0x00 && frameBuffer[2] == 0x02 && frameBuffer[3] == (byte)0x81 && frameBuffer[4] == 0x00) {
                                status = -6;
                            } else {
                                // 5 + 315 = 320 = 64 × 5 bytes. The optional 59 extra bytes make
                                // 384 = 64 × 6 for the 6-byte layout.
                                status = ReceiveDataFromBuffer(frameBuffer, 5, 315, 1000);
                                if (status != 315)
                                    status = -7;
                                else {
                                    status = ReceiveDataFromBuffer(frameBuffer, 320, 5, 3000);
                                    if (status == 5 && frameBuffer[320] == (byte)0xDE && frameBuffer[321] == 0x00 && frameBuffer[322] == 0x02 && frameBuffer[323] == (byte)0x81 && frameBuffer[324] == 0x01) {
                                        for (int i = firstBlock; i <= lastBlock; i++) {
                                            System.arraycopy(frameBuffer, i * 5 + 1, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                        }
                                        status = 0;
                                    } else {
                                        status = ReceiveDataFromBuffer(frameBuffer, 325, 59, 1000);
                                        if (status != 59)
                                            status = -8;
                                        else {
                                            for (int i = firstBlock; i <= lastBlock; i++) {
                                                System.arraycopy(frameBuffer, i * 6 + 2, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                            }
                                            ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
                                            status = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * Reads Tag-it HF-I Plus inlay blocks 0..63 from a ReaderModel.ORKAN reader. It uses a
     * length-framed reply that must start 00 04 0B, with 5-byte block records after the header
     * field.
     */
    private int readItHfiPlusInlayV2(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 63 && (lastBlock <=63 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 63 : lastBlock;
            frameBuffer[0] = 0x02;
            frameBuffer[1] = (byte)0xF2;
            frameBuffer[2] = 0x00;
            frameBuffer[3] = 0x05;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x0B;
            frameBuffer[7] = 0x00;
            frameBuffer[8] = (byte)0xFF;

            if(writeRaw(frameBuffer, 9)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                if (status != 4 || frameBuffer[2] ==0x00 && frameBuffer[3]==0x01 )
                    status = -3;
                else {
                    // Big-endian frame length from the 4-byte header. The variable is reused
                    // afterwards as the offset of the last header-field byte.
                    int dataLength = toUnsigned(frameBuffer[2]);
                    dataLength = (dataLength << 8) + toUnsigned(frameBuffer[3]);
                    status = ReceiveDataFromBuffer(frameBuffer, 0, dataLength, 2000);
                    if (status != dataLength)
                        status = -4;
                    else if (frameBuffer[0] != 0x00 || frameBuffer[1] !=0x04 || frameBuffer[2] !=0x0B)
                        status=-5;
                    else {
                        System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                        dataLength = frameBuffer[3] + 4;
                        for (int i = firstBlock; i <= lastBlock; i++) {
                            // Absolute indexing: block i's 4 bytes are at i*5 + size + 1 and are
                            // packed after readData's header field in request order.
                            System.arraycopy(frameBuffer, i * 5 + dataLength + 1, readData, readData[0] + 1 + (i - firstBlock << 2), 4);
                        }
                        status = 0;
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * Same exchange as readItHfiPlusInlay but with tag type 0x0C in the request and in the echoed
     * type byte.
     */
    private int readItHfiPlusChip(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 63 && (lastBlock <=63 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 63 : lastBlock;
            frameBuffer[0] = (byte)0xDE;
            frameBuffer[1] = 0x00;
            frameBuffer[2] = 0x07;
            frameBuffer[3] = (byte)0x81;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x00;
            frameBuffer[7] = 0x0C;
            frameBuffer[8] = 0x00;
            frameBuffer[9] = (byte)0xFF;
            if(writeRaw(frameBuffer, 10)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                if (status != 3 || frameBuffer[0] != 0x00 || frameBuffer[1] != 0x04)
                    status = -3;
                else {
                    int dataLength = frameBuffer[2];
                    readData[0] = (byte) dataLength;
                    status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                    if (status != dataLength)
                        status = -4;
                    else {
                        status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                        if (status != 1 || frameBuffer[0] != 0x0C)
                            status = -5;
                        else {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                            if (status != 5 || frameBuffer[0] == (byte)0xDE && frameBuffer[1] == 0x00 && frameBuffer[2] == 0x02 && frameBuffer[3] == (byte)0x81 && frameBuffer[4] == 0x00) {
                                status = -6;
                            } else {
                                // 320 = 64 × 5 bytes in the 5-byte layout, or 384 = 64 × 6 once
                                // the optional 59 bytes are read.
                                status = ReceiveDataFromBuffer(frameBuffer, 5, 315, 1000);
                                if (status != 315)
                                    status = -7;
                                else {
                                    status = ReceiveDataFromBuffer(frameBuffer, 320, 5, 3000);
                                    if (status == 5 && frameBuffer[320] == (byte)0xDE && frameBuffer[321] == 0x00 && frameBuffer[322] == 0x02 && frameBuffer[323] == (byte)0x81 && frameBuffer[324] == 0x01) {
                                        for (int i = firstBlock; i <= lastBlock; i++) {
                                            System.arraycopy(frameBuffer, i * 5 + 1, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                        }
                                        status = 0;
                                    } else {
                                        status = ReceiveDataFromBuffer(frameBuffer, 325, 59, 1000);
                                        if (status != 59)
                                            status = -8;
                                        else {
                                            for (int i = firstBlock; i <= lastBlock; i++) {
                                                System.arraycopy(frameBuffer, i * 6 + 2, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                            }
                                            ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
                                            status = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * 0x02-framed read of Tag-it HF-I Plus chip blocks 0..63. The reply must start 00 04 0C and is
     * otherwise parsed as in readItHfiPlusInlayV2.
     */
    private int readItHfiPlusChipV2(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 63 && (lastBlock <=63 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 63 : lastBlock;
            frameBuffer[0] = 0x02;
            frameBuffer[1] = (byte)0xF2;
            frameBuffer[2] = 0x00;
            frameBuffer[3] = 0x05;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x0C;
            frameBuffer[7] = 0x00;
            frameBuffer[8] = (byte)0xFF;

            if(writeRaw(frameBuffer, 9)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                if (status != 4 || frameBuffer[2] ==0x00 && frameBuffer[3]==0x01 )
                    status = -3;
                else {
                    int dataLength = toUnsigned(frameBuffer[2]);
                    dataLength = (dataLength << 8) + toUnsigned(frameBuffer[3]);
                    status = ReceiveDataFromBuffer(frameBuffer, 0, dataLength, 2000);
                    if (status != dataLength)
                        status = -4;
                    else if (frameBuffer[0] != 0x00 || frameBuffer[1] !=0x04 || frameBuffer[2] !=0x0C)
                        status=-5;
                    else {
                        System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                        dataLength = frameBuffer[3] + 4;
                        for (int i = firstBlock; i <= lastBlock; i++)
                            System.arraycopy(frameBuffer, i * 5 + dataLength + 1, readData, readData[0] + 1 + (i - firstBlock << 2), 4);
                        status = 0;
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * Reads Tag-it HF-I standard blocks 0..10 from a 0xDE reader, with tag type 0x0D.
     */
    private int readItHfiStd(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 10 && (lastBlock <=10 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 10 : lastBlock;
            frameBuffer[0] = (byte)0xDE;
            frameBuffer[1] = 0x00;
            frameBuffer[2] = 0x07;
            frameBuffer[3] = (byte)0x81;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x00;
            frameBuffer[7] = 0x0D;
            frameBuffer[8] = 0x00;
            frameBuffer[9] = (byte)0xFF;
            if(writeRaw(frameBuffer, 10)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                if (status != 3 || frameBuffer[0] != 0x00 || frameBuffer[1] != 0x04)
                    status = -3;
                else {
                    int dataLength = frameBuffer[2];
                    readData[0] = (byte) dataLength;
                    status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                    if (status != dataLength)
                        status = -4;
                    else {
                        status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                        if (status != 1 || frameBuffer[0] != 0x0D)
                            status = -5;
                        else {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                            if (status != 5 || frameBuffer[0] == (byte)0xDE && frameBuffer[1] == 0x00 && frameBuffer[2] == 0x02 && frameBuffer[3] == (byte)0x81 && frameBuffer[4] == 0x00) {
                                status = -6;
                            } else {
                                // 5 + 50 = 55 = 11 × 5 bytes. If no trailer follows, 6 more bytes
                                // give 66 = 11 × 6 for the 6-byte layout.
                                status = ReceiveDataFromBuffer(frameBuffer, 5, 50, 1000);
                                if (status != 50)
                                    status = -7;
                                else {
                                    status = ReceiveDataFromBuffer(frameBuffer, 55, 5, 3000);
                                    if (status == 5 && frameBuffer[55] == (byte)0xDE && frameBuffer[56] == 0x00 && frameBuffer[57] == 0x02 && frameBuffer[58] == (byte)0x81 && frameBuffer[59] == 0x01) {
                                        for (int i = firstBlock; i <= lastBlock; i++) {
                                            System.arraycopy(frameBuffer, i * 5 + 1, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                        }
                                        status = 0;
                                    } else {
                                        status = ReceiveDataFromBuffer(frameBuffer, 60, 6, 1000);
                                        if (status != 6)
                                            status = -8;
                                        else {
                                            for (int i = firstBlock; i <= lastBlock; i++) {
                                                System.arraycopy(frameBuffer, i * 6 + 2, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                            }
                                            ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
                                            status = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * 0x02-framed read of Tag-it HF-I standard blocks 0..10. The reply must start 00 04 0D.
     */
    private int readItHfiStdV2(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 10 && (lastBlock <=10 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 10 : lastBlock;
            frameBuffer[0] = 0x02;
            frameBuffer[1] = (byte)0xF2;
            frameBuffer[2] = 0x00;
            frameBuffer[3] = 0x05;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x0D;
            frameBuffer[7] = 0x00;
            frameBuffer[8] = (byte)0xFF;
            if(writeRaw(frameBuffer, 9)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                if (status != 4 || frameBuffer[2] ==0x00 && frameBuffer[3]==0x01 )
                    status = -3;
                else {
                    int dataLength = toUnsigned(frameBuffer[2]);
                    dataLength = (dataLength << 8) + toUnsigned(frameBuffer[3]);
                    status = ReceiveDataFromBuffer(frameBuffer, 0, dataLength, 2000);
                    if (status != dataLength)
                        status = -4;
                    else if (frameBuffer[0] != 0x00 || frameBuffer[1] !=0x04 || frameBuffer[2] !=0x0D)
                        status=-5;
                    else {
                        System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                        dataLength = frameBuffer[3] + 4;
                        for (int i = firstBlock; i <= lastBlock; i++) {
                            System.arraycopy(frameBuffer, i * 5 + dataLength + 1, readData, readData[0] + 1 + (i - firstBlock << 2), 4);
                        }
                        status = 0;
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * Reads Tag-it HF-I pro blocks 0..11 from a 0xDE reader, with tag type 0x0E.
     */
    private int readItHfiPro(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 11 && (lastBlock <=11 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 11 : lastBlock;
            frameBuffer[0] = (byte) 0xDE;
            frameBuffer[1] = 0x00;
            frameBuffer[2] = 0x07;
            frameBuffer[3] = (byte) 0x81;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x00;
            frameBuffer[7] = 0x0E;
            frameBuffer[8] = 0x00;
            frameBuffer[9] = (byte) 0xFF;
            if (writeRaw(frameBuffer, 10) < 0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                if (status != 3 || frameBuffer[0] != 0x00 || frameBuffer[1] != 0x04)
                    status = -3;
                else {
                    int dataLength = frameBuffer[2];
                    readData[0] = (byte) dataLength;
                    status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                    if (status != dataLength)
                        status = -4;
                    else {
                        status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                        if (status != 1 || frameBuffer[0] != 0x0E)
                            status = -5;
                        else {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                            if (status != 5 || frameBuffer[0] == (byte) 0xDE && frameBuffer[1] == 0x00 && frameBuffer[2] == 0x02 && frameBuffer[3] == (byte) 0x81 && frameBuffer[4] == 0x00) {
                                status = -6;
                            } else {
                                // 5 + 55 = 60 = 12 × 5 bytes. If no trailer follows, 7 more bytes
                                // give 72 = 12 × 6 for the 6-byte layout.
                                status = ReceiveDataFromBuffer(frameBuffer, 5, 55, 1000);
                                if (status != 55)
                                    status = -7;
                                else {
                                    status = ReceiveDataFromBuffer(frameBuffer, 60, 5, 3000);
                                    if (status == 5 && frameBuffer[60] == (byte) 0xDE && frameBuffer[61] == 0x00 && frameBuffer[62] == 0x02 && frameBuffer[63] == (byte) 0x81 && frameBuffer[64] == 0x01) {
                                        for (int i = firstBlock; i <= lastBlock; i++) {
                                            System.arraycopy(frameBuffer, i * 5 + 1, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                        }
                                        status = 0;
                                    } else {
                                        status = ReceiveDataFromBuffer(frameBuffer, 65, 7, 1000);
                                        if (status != 7)
                                            status = -8;
                                        else {
                                            for (int i = firstBlock; i <= lastBlock; i++) {
                                                System.arraycopy(frameBuffer, i * 6 + 2, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                            }
                                            ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
                                            status = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * 0x02-framed read of Tag-it HF-I pro blocks 0..11. The reply must start 00 04 0E.
     */
    private int readItHfiProV2(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 11 && (lastBlock <=11 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 11 : lastBlock;
            frameBuffer[0] = 0x02;
            frameBuffer[1] = (byte)0xF2;
            frameBuffer[2] = 0x00;
            frameBuffer[3] = 0x05;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x0E;
            frameBuffer[7] = 0x00;
            frameBuffer[8] = (byte)0xFF;

            if(writeRaw(frameBuffer, 9)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                if (status != 4 || frameBuffer[2] ==0x00 && frameBuffer[3]==0x01 )
                    status = -3;
                else {
                    int dataLength = toUnsigned(frameBuffer[2]);
                    dataLength = (dataLength << 8) + toUnsigned(frameBuffer[3]);
                    status = ReceiveDataFromBuffer(frameBuffer, 0, dataLength, 2000);
                    if (status != dataLength)
                        status = -4;
                    else if (frameBuffer[0] != 0x00 || frameBuffer[1] !=0x04 || frameBuffer[2] !=0x0E)
                        status=-5;
                    else {
                        System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                        dataLength = frameBuffer[3] + 4;
                        for (int i = firstBlock; i <= lastBlock; i++) {
                            System.arraycopy(frameBuffer, i * 5 + dataLength + 1, readData, readData[0] + 1 + (i - firstBlock << 2), 4);
                        }
                        status = 0;
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    //Methods for LRI64 tag
    private int readLri64(byte firstBlock, byte lastBlock, byte[] readData){
        // Reads LRI64 blocks 0..13 from a 0xDE reader, with one data byte per block in readData
        // after the header field.
        int status;

        if (firstBlock <= 13 && (lastBlock <=13 || (lastBlock) == -1)) {
            lastBlock = (lastBlock == -1) ? 13 : lastBlock;
            frameBuffer[0] = (byte)0xDE;
            frameBuffer[1] = 0x00;
            frameBuffer[2] = 0x07;
            frameBuffer[3] = (byte)0x81;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x00;
            // Indices 5..6 carry 0x00 0x1E here, where the other 0xDE block reads send 0x04 0x00.
            // The reply header is still required to start 00 04.
            frameBuffer[6] = (byte)0x1E;
            frameBuffer[7] = (byte)0x10;
            frameBuffer[8] = 0x00;
            frameBuffer[9] = (byte)0xFF;
            if (writeRaw(frameBuffer, 10) < 0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                if (status != 3 || frameBuffer[0] != 0x00 || frameBuffer[1] != 0x04)
                    status = -3;
                else {
                    int dataLength = frameBuffer[2];
                    readData[0] = (byte) dataLength;
                    status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                    if (status != dataLength)
                        status = -4;
                    else {
                        status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                        if (status != 1 || frameBuffer[0] != 0x10)
                            status = -5;
                        else {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                            if (status != 5 || frameBuffer[0] == (byte)0xDE && frameBuffer[1] == 0x00 && frameBuffer[2] == 0x02 && frameBuffer[3] == (byte)0x81 && frameBuffer[4] == 0x00) {
                                status = -6;
                            } else {
                                // 5 + 23 = 28 = 14 × 2 bytes, two per block with the data byte
                                // second. Block i is therefore at 2*i + 1, and readData receives
                                // one byte per block.
                                status = ReceiveDataFromBuffer(frameBuffer, 5, 23, 30000);
                                if(status!=23)
                                    status = -7;
                                else {
                                    for (int i = firstBlock; i <= lastBlock; i++)
                                        readData[dataLength + 1 + i - firstBlock] = frameBuffer[(i << 1) + 1];
                                    // The 5 bytes queued after the block data are read and dropped
                                    // without being checked.
                                    ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
                                    status = 0;
                                }
                            }
                        }
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * 0x02-framed read of LRI64 blocks 0..13. The reply must start 00 04 10, and block i's single
     * data byte is at 2*i + size + 1.
     */
    private int readLri64V2(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if (firstBlock <= 13 && (lastBlock <=13 || (lastBlock) == -1)) {
            lastBlock = (lastBlock == -1) ? 13 : lastBlock;
            frameBuffer[0] = 0x02;
            frameBuffer[1] = (byte)0xF2;
            frameBuffer[2] = 0x00;
            frameBuffer[3] = 0x05;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x10;
            frameBuffer[7] = 0x00;
            frameBuffer[8] = (byte)0xFF;

            if(writeRaw(frameBuffer, 9)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                if (status != 4 || frameBuffer[2] ==0x00 && frameBuffer[3]==0x01 )
                    status = -3;
                else {
                    int dataLength = toUnsigned(frameBuffer[2]);
                    dataLength = (dataLength << 8) + toUnsigned(frameBuffer[3]);
                    status = ReceiveDataFromBuffer(frameBuffer, 0, dataLength, 2000);
                    if (status != dataLength)
                        status = -4;
                    else if (frameBuffer[0] != 0x00 || frameBuffer[1] !=0x04 || frameBuffer[2] !=0x10)
                        status=-5;
                    else {
                        System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                        dataLength = frameBuffer[3] + 4;
                        for (int i = firstBlock; i <= lastBlock; i++) {
                            // For example, size 11 and block 3 take frameBuffer[18] into
                            // readData[readData[0] + 1 + 3 - firstBlock].
                            readData[readData[0] + 1 +(i - firstBlock)] = frameBuffer[(i << 1) + dataLength + 1];
                        }
                        status = 0;
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    //Methods for LRI2K tag
    private int readLri2k(byte firstBlock, byte lastBlock, byte[] readData){
        // Reads LRI2K blocks 0..63 from a 0xDE reader, with tag type 0x14. Only the 5-byte record
        // layout is handled.
        int status;

        if(firstBlock <= 63 && (lastBlock <=63 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 63 : lastBlock;
            frameBuffer[0] = (byte)0xDE;
            frameBuffer[1] = 0x00;
            frameBuffer[2] = 0x07;
            frameBuffer[3] = (byte)0x81;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x00;
            frameBuffer[7] = 0x14;
            frameBuffer[8] = 0x00;
            frameBuffer[9] = (byte)0xFF;
            if(writeRaw(frameBuffer, 10)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 3, DEFAULT_TIMEOUT_TAG);
                if (status != 3 || frameBuffer[0] != 0x00 || frameBuffer[1] != 0x04)
                    status = -3;
                else {
                    int dataLength = frameBuffer[2];
                    readData[0] = (byte) dataLength;
                    status = ReceiveDataFromBuffer(readData, 1, dataLength, 30000);
                    if (status != dataLength)
                        status = -4;
                    else {
                        status = ReceiveDataFromBuffer(frameBuffer, 0, 1, 30000);
                        if (status != 1 || frameBuffer[0] != 0x14)
                            status = -5;
                        else {
                            status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 30000);
                            if (status != 5 || frameBuffer[0] == (byte)0xDE && frameBuffer[1] == 0x00 && frameBuffer[2] == 0x02 && frameBuffer[3] == (byte)0x81 && frameBuffer[4] == 0x00) {
                                status = -6;
                            } else {
                                // 5 + 315 = 320 = 64 × 5 bytes. No trailer check is made, and the
                                // 5 bytes that follow are read and dropped after copying.
                                status = ReceiveDataFromBuffer(frameBuffer, 5, 315, 1000);
                                if(status!=315)
                                    status = -7;
                                else {
                                    for (int i = firstBlock; i <= lastBlock; i++) {
                                        System.arraycopy(frameBuffer, i * 5 + 1, readData, dataLength + 1 + (i - firstBlock << 2), 4);
                                    }
                                    ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
                                    status = 0;
                                }
                            }
                        }
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    /**
     * 0x02-framed read of LRI2K blocks 0..63. The reply must start 00 04 14, and blocks are copied
     * by absolute index from 5-byte records.
     */
    private int readLri2kV2(byte firstBlock, byte lastBlock, byte[] readData){
        int status;

        if(firstBlock <= 63 && (lastBlock <=63 || lastBlock == -1)) {
            lastBlock = (lastBlock == -1) ? 63 : lastBlock;
            frameBuffer[0] = 0x02;
            frameBuffer[1] = (byte)0xF2;
            frameBuffer[2] = 0x00;
            frameBuffer[3] = 0x05;
            frameBuffer[4] = 0x00;
            frameBuffer[5] = 0x04;
            frameBuffer[6] = 0x14;
            frameBuffer[7] = 0x00;
            frameBuffer[8] = (byte)0xFF;

            if(writeRaw(frameBuffer, 9)<0)
                status = -2;
            else {
                status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                if (status != 4 || frameBuffer[2] ==0x00 && frameBuffer[3]==0x01 )
                    status = -3;
                else {
                    int dataLength = toUnsigned(frameBuffer[2]);
                    dataLength = (dataLength << 8) + toUnsigned(frameBuffer[3]);
                    status = ReceiveDataFromBuffer(frameBuffer, 0, dataLength, 2000);
                    if (status != dataLength)
                        status = -4;
                    else if (frameBuffer[0] != 0x00 || frameBuffer[1] !=0x04 || frameBuffer[2] !=0x14)
                        status=-5;
                    else {
                        System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                        dataLength = frameBuffer[3] + 4;
                        for (int i = firstBlock; i <= lastBlock; i++) {
                            System.arraycopy(frameBuffer, i * 5 + dataLength + 1, readData, readData[0] + 1 + (i - firstBlock << 2), 4);
                        }
                        status = 0;
                    }
                }
            }
        } else
            status = -1;

        return status;
    }

    //Method for reading MIFARE Ultralight C tag
    private int readMifareUltralightC(byte firstPage,byte lastPage, byte[] readData){
        // Reads MIFARE Ultralight C pages 0..43 from a ReaderModel.ORKAN reader. The requested
        // range is sent as given, so the reply holds only those pages and they are copied in
        // order.
        int status;
        int readLength;
        int dataLength ;
            if (firstPage <= 43 && (lastPage <=43 || lastPage== -1)) {

                //prepare command to be send
                frameBuffer[0] = 0x02;
                frameBuffer[1] = (byte) 0xF2;
                frameBuffer[2] = 0x00;
                frameBuffer[3] = 0x05;
                frameBuffer[4] = 0x00;
                frameBuffer[5] = 0x01;
                frameBuffer[6] = 0x15;
                frameBuffer[7] =firstPage;
                frameBuffer[8] =lastPage;
                // For example, firstPage 40 with -1 gives 44 - 40 = 4 pages, and 2..5 gives 4
                // pages.
                byte totalBlocks =(byte) ((lastPage == -1) ?  44 - firstPage /* pages firstPage to 0x2B */
                        : (lastPage - firstPage) + 1);

                if (writeRaw(frameBuffer,9) < 0) {
                    status = -2;
                } else {
                    //reading the header with data frame length
                 readLength = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
                    // A short header, or a length field equal to 1, gives -3, as in the other 0x02
                    // reads.
                    if (readLength != 4 || (frameBuffer[2] == 0x00 && frameBuffer[3] == 0x01)) {
                        status = -3;
                    } else {
                        //read actual data frame length
                        dataLength =(((frameBuffer[2] & 0xFF) << 8) + (frameBuffer[3] & 0xFF));
                        //read the frame and load into buffer for further parsing
                        readLength = ReceiveDataFromBuffer(frameBuffer,0,dataLength,2000);
                        //check if frame was fully received
                        if(readLength != dataLength) {
                            status = -4;
                        }
                        else{
                            //verify command outcome
                            if(frameBuffer[0]!=0x00 || frameBuffer[1]!= 0x01 || frameBuffer[2]!=0x15) {
                                // The frame must start 00 01 15, which is command code 0x01 and
                                // the Ultralight C type value used by writeTagCommand.
                                status = -5;
                            }
                            else {
                                System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                                int size = frameBuffer[3] + 4;

                                // Page i of the reply is at i*5 + size + 1 and is packed 4 bytes
                                // apart after readData's header field.
                                for (byte i = 0; i<totalBlocks; i++){
                                    System.arraycopy(frameBuffer,i*5 + size + 1,readData,readData[0] + 1 + (i << 2),4);
                                }
                                status = 0;
                            }
                        }

                    }

                }

            } else {
                status = -1;

            }
        return status;

    }

    /**
     * Reads a DESFire file over the 0x02 framing. It copies the reply's length-prefixed header
     * field into readData, followed by a 2-byte big-endian length and that many data bytes. It
     * returns 0 on success, -1 for an oversized dataLength, -2 to -5 for send or reply failures,
     * and -100 or -101 for raw-mode RemoteExceptions. cryptoCode 0x02 sends 24 key bytes, 0x01 and
     * 0x03 send 16, and any other value sends none.
     */
    public int ReadDesfireData(int offset, byte keyNumber,byte fileNumber, byte cryptoCode, byte[] cryptoKey, byte[] readData, int dataLength, int packageOffset){
        int status;
        // Lengths above 2048 are rejected before anything is sent, except the value 0xFFFF.
        if(dataLength>2048 && dataLength != 0xFFFF) return -1;

        while(ReceiveDataFromBuffer(frameBuffer, 0, 100, 300)>0);
        for(int j=0; j<MAX_RECEIVE_BUFFER_SIZE; j++) frameBuffer[j]=0;
        try {
            readerService.setRawMode(true);
        } catch (RemoteException e) {
            return -100;
        }

        frameBuffer[0] = 0x02;
        frameBuffer[1] = (byte) 0xF2;
        frameBuffer[2] = 0x00;
        // The length byte counts the bytes after the 4-byte header: 18 fixed bytes plus the key.
        // That gives 42 (0x2A) with a 24-byte key, 34 (0x22) with 16 and 18 (0x12) with none. The
        // send below uses this byte + 4, so 46, 38 or 22 bytes.
        if(cryptoCode == 0x02) frameBuffer[3] = 0x2A;
        else if(cryptoCode == 0x01 || cryptoCode == 0x03)frameBuffer[3] = 0x22;
        else frameBuffer[3] = 0x12;
        frameBuffer[4] = 0x00;
        frameBuffer[5] = 0x01;
        frameBuffer[6] = 0x04;
        // offset is sent as four big-endian bytes. For example, 0x00012345 becomes 00 01 23 45.
        frameBuffer[7] = (byte)((offset >> 24) % 256);
        frameBuffer[8] = (byte)((offset >> 16) % 256);
        frameBuffer[9] = (byte)((offset >> 8) % 256);
        frameBuffer[10] = (byte)((offset % 256));
        frameBuffer[11] = keyNumber;
        frameBuffer[12] = (byte)0x00;//NotUsed
        frameBuffer[13] = (byte)0x00;//NotUsed
        frameBuffer[14] = (byte)((packageOffset/256));
        frameBuffer[15] = (byte)((packageOffset%256));
        // With 0xFFFF, indices 16..19 all become 0xFF. For any other length, 16..17 are zero and
        // 18..19 hold dataLength big-endian.
        frameBuffer[16] = dataLength == 0xFFFF ? (byte)0xFF : 0;
        frameBuffer[17] = dataLength == 0xFFFF ? (byte)0xFF : 0;
        frameBuffer[18] = (byte)((dataLength/256));
        frameBuffer[19] = (byte)((dataLength%256));
        frameBuffer[20] = fileNumber;
        frameBuffer[21] = cryptoCode;
        if(cryptoCode == 0x02)
        {
            // cryptoKey must hold at least as many bytes as the chosen code copies (24 or 16). The
            // key ends exactly where the length byte says the frame ends.
            System.arraycopy(cryptoKey,0,frameBuffer,22,24);
        } else if(cryptoCode == 0x01 || cryptoCode == 0x03)

        {
            System.arraycopy(cryptoKey, 0, frameBuffer, 22, 16);
        }
        if(writeRaw(frameBuffer, frameBuffer[3]+4)>=0){
            status = ReceiveDataFromBuffer(frameBuffer, 0, 4, 5000);
            if(status != 4 || frameBuffer[2] == 0x00 && frameBuffer[3] == (byte)0x01)
                status = -3;
            else{
                // dataLength is reused for the reply's frame length from the 4-byte header.
                dataLength = toUnsigned(frameBuffer[2]);
                dataLength = (dataLength << 8) + toUnsigned(frameBuffer[3]);
                status = ReceiveDataFromBuffer(frameBuffer, 0, dataLength, 2000);
                if(status != dataLength)
                    status=-4;
                else if(frameBuffer[0] != 0x00 || frameBuffer[1] != 0x01 || frameBuffer[2] !=0x04)
                    status = -5;
                else{
                    try {
                        System.arraycopy(frameBuffer, 3, readData, 0, frameBuffer[3] + 1);
                        int size = frameBuffer[3]+4;
                        // size points at the last byte of the header field. The 2-byte data length
                        // is at size+6..size+7, and the copy includes those two bytes. For
                        // example, a length of 10 copies 12 bytes to readData just after the
                        // header field.
                        int length = ((frameBuffer[size+6] & 0xFF) << 8) + (frameBuffer[size+7] & 0xFF);
                        System.arraycopy(frameBuffer, size+6, readData, readData[0]+1, length+2);
                        status = 0;
                    } catch (IndexOutOfBoundsException e) {
                        // A data length that points past frameBuffer or readData ends in -5 rather
                        // than an exception.
                        status = -5;
                    }
                }
            }
        } else status = -2;

        try {
            readerService.setRawMode(false);
            return status;
        } catch (RemoteException e) {
            return -101;
        }
    }

    /**
     * Writes dataLength bytes to a DESFire file over the 0x02 framing, with the key handling and
     * field layout of ReadDesfireData. It returns 0 when the 02 F4 00 01 01 acknowledgement
     * arrives, -1 for more than 2048 bytes, -2 if the send fails, -3 for a missing or different
     * acknowledgement, and -100 or -101 for raw-mode RemoteExceptions.
     */
    public int WriteDesfireData(int offset, byte keyNumber,byte fileNumber, byte cryptoCode, byte[] cryptoKey, byte[] writeData, int dataLength, int packageOffset){
        int status;
        if(dataLength>2048) return -1;

        while(ReceiveDataFromBuffer(frameBuffer, 0, 100, 300)>0);
        for(int j=0; j<MAX_RECEIVE_BUFFER_SIZE; j++) frameBuffer[j]=0;
        try {
            readerService.setRawMode(true);
        } catch (RemoteException e) {
            return -100;
        }

        frameBuffer[0] = 0x02;
        frameBuffer[1] = (byte) 0xF4;
        // The length covers the 18 fixed bytes plus the key plus the data. For example, a 16-byte
        // key and 100 data bytes give 134, sent as 0x00 0x86.
        if(cryptoCode == 0x02) frameBuffer[2] = (byte)((42+dataLength)/256);
        else if(cryptoCode == 0x01 || cryptoCode == 0x03)frameBuffer[2] = (byte)((34+dataLength)/256);
        else frameBuffer[2] = (byte)((18+dataLength)/256);
        if(cryptoCode == 0x02) frameBuffer[3] = (byte)((42+dataLength)%256);
        else if(cryptoCode == 0x01 || cryptoCode == 0x03)frameBuffer[3] = (byte)((34+dataLength)%256);
        else frameBuffer[3] = (byte)((18+dataLength)%256);
        frameBuffer[4] = 0x00;
        frameBuffer[5] = 0x01;
        frameBuffer[6] = 0x04;
        frameBuffer[7] = (byte)((offset >> 24) % 256);
        frameBuffer[8] = (byte)((offset >> 16) % 256);
        frameBuffer[9] = (byte)((offset >> 8) % 256);
        frameBuffer[10] = (byte)((offset % 256));
        frameBuffer[11] = keyNumber;
        frameBuffer[12] = (byte)0x00;//NotUsed
        frameBuffer[13] = (byte)0x00;//NotUsed
        frameBuffer[14] = (byte)((packageOffset/256));
        frameBuffer[15] = (byte)((packageOffset%256));
        // Indices 16 and 17 stay zero here; the 0xFFFF form used by reads is not produced.
        frameBuffer[16] = (byte)0;
        frameBuffer[17] = (byte)0;
        frameBuffer[18] = (byte)((dataLength/256));
        frameBuffer[19] = (byte)((dataLength%256));
        frameBuffer[20] = fileNumber;
        frameBuffer[21] = cryptoCode;
        // The data follows the key directly: from 46 after a 24-byte key, 38 after a 16-byte key,
        // or 22 without a key.
        if(cryptoCode == 0x02)
        {
            System.arraycopy(cryptoKey,0,frameBuffer,22,24);
            System.arraycopy(writeData, 0, frameBuffer, 46, dataLength);

        } else if(cryptoCode == 0x01 || cryptoCode == 0x03)

        {
            System.arraycopy(cryptoKey, 0, frameBuffer, 22, 16);
            System.arraycopy(writeData, 0, frameBuffer, 38, dataLength);
        }
        else
        {
            System.arraycopy(writeData, 0, frameBuffer, 22, dataLength);
        }

        // Sends the 4-byte header plus the length just encoded, recomputed from indices 2..3. For
        // example, a length of 134 gives 138 bytes.
        if(writeRaw(frameBuffer, ((toUnsigned(frameBuffer[2]) << 8) + toUnsigned(frameBuffer[3]))+4)>=0)
        {
            status = ReceiveDataFromBuffer(frameBuffer, 0, 5, 5000);
            if(status != 5 || frameBuffer[0] != (byte)0x02 || frameBuffer[1] != (byte)0xF4 || frameBuffer[2] != (byte)0x00 || frameBuffer[3] != (byte)0x01 || frameBuffer[4] != (byte)0x01)
                status= -3;
            else status = 0;

        }
        else status= -2;

        try {
            readerService.setRawMode(false);
            return status;
        } catch (RemoteException e) {
            return -101;
        }

    }
    /**
     * Called with each chunk of incoming bytes and appends it to the queue under the instance
     * lock. A chunk that does not fit in the remaining space is dropped whole, leaving the queue
     * unchanged.
     */
    public void onReceivedData(byte[] buff) {
        synchronized(this){
            int length = buff.length;
            if(length<=receiveBuffer.length-receivedCount){
                System.arraycopy(buff, 0, receiveBuffer, receivedCount, length);
                receivedCount += length;
            }
        }
    }

    /**
     * Waits until at least length bytes are queued or timeout milliseconds pass, polling every 200
     * ms. It then moves up to length bytes from the front of the queue into data at inputByteTag
     * and returns how many were moved, or -1 if nothing was queued. For example, with 10 queued
     * and length 4, it copies 4, shifts 6 to the front and returns 4. For length 0 it returns 0
     * without waiting if bytes are queued.
     */
    private int ReceiveDataFromBuffer(byte[] data, int inputByteTag, int length, int timeout) {
        int l;
        long currentMillis=System.currentTimeMillis();

        // An interrupt during the sleep is swallowed and polling continues until the deadline. The
        // wait can overrun the timeout by up to one 200 ms step.
        while(receivedCount<length && System.currentTimeMillis()<timeout+currentMillis){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e){}
        }

        synchronized(this){
            if(receivedCount==0) return -1;
            // A timeout leaves fewer bytes than requested. Callers detect this by comparing the
            // return value with the count they asked for.
            l=Math.min(receivedCount, length);
            if(l>1){
                System.arraycopy(receiveBuffer, 0, data, inputByteTag, l);
                receivedCount-=l;
                // The remaining bytes are shifted to index 0, so the oldest pending byte is always
                // receiveBuffer[0].
                System.arraycopy(receiveBuffer, l, receiveBuffer, 0, receivedCount);
            }
            else if(l==1){
                byte b=receiveBuffer[0];
                receivedCount--;
                System.arraycopy(receiveBuffer, 1, receiveBuffer, 0, receivedCount);
                data[inputByteTag]=b;
            }
            return l;
        }
    }

    /**
     * Sends the first length bytes of data through the service and passes on its result. A
     * RemoteException becomes -3. Callers treat any negative result as a failed send.
     */
    private int writeRaw(byte[] data,int length) {
        try {
            return readerService.rawWrite(data, 0, length);
        } catch (RemoteException e) {
            return -3;
        }
    }

    /**
     * Unsigned value of a byte
     *
     * @param b byte
     * @return integer
     */
    private static int toUnsigned(byte b) {
        // Masking maps byte values -128..-1 to 128..255. For example, (byte)0x90, which is -112,
        // gives 144, so length fields above 0x7F stay positive.
        return (b & (int)0xFF);
    }

}
