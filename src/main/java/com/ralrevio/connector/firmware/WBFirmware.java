/*
 * Holds a firmware image parsed from a text format and turns it into a stream of fixed-size
 * transfer packets. Parsing sends each line through parseLine. Lines starting with ';' set
 * checksums, the init vector and the encrypted flag. Lines starting with '@' open a block at a hex
 * address, and lines of hex bytes fill the current block, spilling into a new block 1024 bytes
 * further on when it is full. resetCodePointer must run before sending, since it rewinds every
 * block and selects the first. Each encodeDataPacket call then writes one packet: block start,
 * data packets and block end for each block in turn, then one end-of-transfer packet carrying the
 * checksums.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.util.io.FileReader;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WBFirmware
{
    /**
     * Packet capacity in bytes; a data packet spends two of them on opcode and sequence number,
     * leaving 18 for firmware bytes.
     */
    public static final int WF_WFCP_MAX_PACKET_SIZE = 20;
    
    private static final Logger log = new Logger(WBFirmware.class);
    
    /**
     * Blocks in the order they were parsed; both the transfer order and codeSize follow this list.
     */
    private ArrayList<FirmwareBlock> blocks = new ArrayList<FirmwareBlock>(32);
    private FirmwareBlock currentBlock = null;
    /**
     * addBlock increments this during parsing, so afterwards it equals the number of blocks;
     * resetCodePointer sets it to 0, and while sending it indexes the block held in currentBlock.
     */
    private int blockIndex = 0;
    /**
     * Per-block data packet counter, restarted at 0 with every block start; each data packet
     * carries its low byte.
     */
    private char packetSequence;
    /**
     * 16-bit values read from '; a:' and '; b:' header lines, sent in the end-of-transfer packet
     * when bootloadCommandVersion is 2 or more.
     */
    private int checksumA = 0;
    private int checksumB = 0;
    private int initVector = 0;

    /**
     * Optional second 16-bit value on the '; a:' and '; b:' lines, also sent only for bootload
     * command version 2 or more.
     */
    private int extChecksumA = 0;
    private int extChecksumB = 0;
    
    /**
     * Filled from '; a_full:' and '; b_full:' lines and sent instead of the plain checksums when
     * the bootload command version is below 2.
     */
    private int fullAddressA;
    private int fullAddressB;
    private int fullChecksumA;
    private int fullChecksumB;

    private boolean encrypted;
    
    /**
     * Set once the end-of-transfer packet is produced; this makes hasDataToSend return false, and
     * only resetCodePointer clears it.
     */
    private boolean transferEnded;

    /**
     * Selects the end-of-transfer layout and stays 0, the older layout, unless
     * setBootloadCommandVersion is called.
     */
    private int bootloadCommandVersion = 0;
    
    /**
     * Empty lines are skipped, and an empty list returns false. Parsing stops at the first line
     * parseLine rejects and returns false, while blocks filled before that line are kept.
     */
    boolean parseLines(List<String> lines) {
        boolean retVal = lines.size() > 0;
        if( retVal ) {
            Iterator<String> iterator = lines.iterator();
            while( iterator.hasNext() ) {
                String line = iterator.next();
                if( line.length() == 0 )
                    continue;
                retVal = parseLine(line);
                if( !retVal )
                    break;
            }
        }
        return retVal;
    }
    
    public int blockPercent(){
        // Integer percentage of blocks reached, for example blockIndex 3 of 8 blocks gives 300 / 8
        // = 37; at least one block must exist.
        return ( blockIndex * 100 ) / blocks.size();
    }
    

    public int codeSize(){
        // Total firmware bytes over all blocks, independent of how far the transfer has
        // progressed.
        int retval = 0;
        Iterator<FirmwareBlock> iterator = blocks.iterator();
        while( iterator.hasNext() ) {
            FirmwareBlock block = iterator.next();
            retval += block.size();
        }
        return retval;
    }
    
    /**
     * Return true if there is data to send 
     */
    public boolean hasDataToSend() {
    	// False when nothing was parsed, and false once encodeDataPacket has produced the
    	// end-of-transfer packet.
    	return ( blocks.size() > 0 && !transferEnded );
    }
    
    /**
     * Get the base address of the first block
     * @return 0 if no blocks found
     */
    public long ulBaseAddress() {
        long retVal = 0;
        if( blocks.size() > 0 ) 
            retVal = blocks.get(0).getBaseAddress();
        return retVal;
    }
    
    /**
     * Besides appending, this makes the new block current, which appendByte and parseLine rely on.
     */
    private FirmwareBlock addBlock( long baseAddress ) {
        FirmwareBlock newBlock = new FirmwareBlock( baseAddress );
        blocks.add(newBlock);
        blockIndex++;
        currentBlock = newBlock;
        return currentBlock;
    }
    
    private void appendByte( byte b ){
        // A full block overflows into a contiguous one: with base 0x8000, the 1025th byte lands in
        // a new block at 0x8400.
        if( currentBlock.hasFreeSpace() ) {
            currentBlock.addByte(b);
        }
        else {
            addBlock( currentBlock.getBaseAddress() + 1024 );
            currentBlock.addByte(b);
        }
    }

    private long parseAddress( String line ){
        long address = 0;
        // Drops the leading '@' and reads the rest as hex, so '@8000' yields 32768; a remainder
        // that is not hex throws NumberFormatException.
        String sAddress = line.substring(1, line.length());
        address = Long.parseLong( sAddress, 16 );
        return address;
    }
    
    private boolean parseHeader( String line ){
        boolean retVal = true;
        
        
        // Expected form is '; tag: LL HH', optionally followed by two more hex bytes; splitting on
        // single spaces puts ';' in tmp[0] and the tag in tmp[1].
        String tmp[] = line.split(" ");
        if( tmp.length > 3 && tmp[2].length() == 2 &&  tmp[3].length() == 2 ) {
            char csbLow = (char)Integer.parseInt(tmp[2], 16);
            char csbHigh = (char)Integer.parseInt(tmp[3], 16);
            char cs = 0;
            // Assembles a little-endian 16-bit value: '; a: 34 12' gives csbLow 0x34, csbHigh 0x12
            // and cs 0x1234.
            cs = (char)( cs | (csbHigh << 8 ));
            cs = (char)( cs | csbLow );
            String tag = tmp[1];
            if( tag.equals("a:") ) {
                checksumA = (int)cs;
                if( tmp.length > 5 && tmp[4].length() == 2 && tmp[5].length() == 2 ){
                    char tmpLow = (char)Integer.parseInt( tmp[4], 16 );
                    char tmpHigh = (char)Integer.parseInt( tmp[5], 16 );
                    // The extended value uses the same low/high order, and the char cast keeps
                    // only 16 bits of the shifted high byte.
                    extChecksumA = ((int) ((char)(tmpHigh << 8 ))) | tmpLow;
                }   
            }
            else if( tag.equals("b:") ) {
                checksumB = (int)cs;
                if( tmp.length > 5 && tmp[4].length() == 2 && tmp[5].length() == 2 ){
                    char tmpLow = (char)Integer.parseInt( tmp[4], 16 );
                    char tmpHigh = (char)Integer.parseInt( tmp[5], 16 );
                    extChecksumB = ((int) ((char)(tmpHigh << 8 ))) | tmpLow;
                }   
            }
            else if( tag.equals("i:") || tag.equals("v:") ) {
                
                // Both 'i:' and 'v:' tags set the init vector from the same two bytes.
                initVector = (int)cs;
            }
            else if( tag.equals("a_enc:") ) {
                // Only the presence of the tag matters; its byte fields go into cs but are not
                // stored.
                encrypted = true;
            }
            
            
            else if( tag.equals("b_enc:") ) {
                encrypted = true;
            }

            else if( tag.equals("a_full:") ) {
                // With this tag the first byte pair is an address, and tmp[4] and tmp[5] must also
                // be present, because they are read as the full checksum.
                fullAddressA = (int)cs;
                char tmpLow = (char)Integer.parseInt( tmp[4], 16 );
                char tmpHigh = (char)Integer.parseInt( tmp[5], 16 );
                fullChecksumA = ((int) ((char)(tmpHigh << 8 ))) | tmpLow;
            }
            else if( tag.equals("b_full:") ) {
                fullAddressB = (int)cs;
                char tmpLow = (char)Integer.parseInt( tmp[4], 16 );
                char tmpHigh = (char)Integer.parseInt( tmp[5], 16 );
                fullChecksumB = ((int) ((char)(tmpHigh << 8 ))) | tmpLow;
            }
            else
                retVal = false;
        }
        else
            retVal = false;            
        return retVal;
    
    }
    
    private boolean parseDataLine( String line ){
        boolean retVal = false;
        
        // Every token of exactly two characters is read as one hex byte and other tokens are
        // skipped, so any non-empty line is accepted; a two-character token that is not hex throws
        // NumberFormatException.
        String bytes[] = line.split(" ");
        if( bytes.length > 0  ) {
            retVal = true;
            for(String datum : bytes) {
                if( datum.length() == 2 ) {
                    byte b = (byte)Integer.parseInt(datum, 16);
                    appendByte(b);
                }
            }
        }
        return retVal;
    }
    
    private boolean parseLine( String line ){
        boolean retVal = false;
        int l = line.length();
        if( l > 0 ) {
            retVal = true;
            char c = line.charAt(0);
            // The first character selects the line type; the result is true unless a data line or
            // an '@' line is rejected.
            switch( c ) {
            case ';':
                // header and version lines do not affect the parse result
                if( line.startsWith("; v:") ) {
                    isVersionComment(line);
                }
                else
                    parseHeader(line);
                break;
            case '@': {
                long baseAddress = parseAddress(line);
                // Because addBlock also sets currentBlock, the data lines that follow fill this
                // block.
                currentBlock = addBlock( baseAddress );
                if( currentBlock.getBaseAddress() != baseAddress )
                    retVal = false;
                break;
            }
            case 'q':
                // A 'q' line is accepted with nothing read from it, and parseLines goes on to any
                // later lines.
                retVal = true;  // end of file terminator
                break;
            default:
                // Any other leading character, digits included, makes the line a list of hex
                // bytes.
                retVal = parseDataLine(line);
                break;
            }
        }
        return retVal;
    } 
    
    private boolean isVersionComment( String line ){
        boolean retVal = false;
        String toks[] = line.split(" ");
        if( toks.length > 2 )
            retVal = toks[2].split("\\.").length > 3;
        return retVal;
    }
    
    public boolean resetCodePointer(){
        // With no blocks, nothing is changed and false is returned.
        boolean retVal = blocks.size() > 0;
        if( retVal ) {
            Iterator<FirmwareBlock> iterator = blocks.iterator();
            while( iterator.hasNext() ) {
                FirmwareBlock block = iterator.next();
                // addByte advances the read position as it stores, so after parsing every block
                // reports nothing pending until this rewinds it and clears its start and end
                // flags.
                block.reset();
            }
            currentBlock = blocks.get(0);
            blockIndex = 0;
            packetSequence = 0;
            transferEnded = false;
        }
        return retVal;
    }
    
    /**
     * Writes at most one packet per call, chosen by the current block's state. A block with
     * pending bytes gets DATA_BLOCK_START if not yet started, otherwise DATA_PACKET. An emptied
     * block gets DATA_BLOCK_END, then the next block's start, and after the last block one
     * END_TRANSFER. After that, NULL is returned with length 0. The returned byte is the opcode
     * written.
     */
    public byte encodeDataPacket( ByteBuffer out ) {
        byte retVal = FCP_Packet.FCP_OpCode.NULL.getCode();
        int length = 0;
        byte arr[] = new byte[WF_WFCP_MAX_PACKET_SIZE];
        if( currentBlock.hasPending() ) {
            if( !currentBlock.isStarted() ) {
                // need to send a start message for this block because this is the first packet of this block to be sent
                log.v("encodeDataPacket block start", currentBlock.getBaseAddress());
                // A start packet is 5 bytes: the opcode, then the block's base address as four
                // little-endian bytes.
                length = currentBlock.encodeStartBlock(arr);
                packetSequence = 0;
                retVal = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
            }
            else {
                // send normal data message
                log.v("encodeDataPacket packet", (int)packetSequence);
                arr[0] = FCP_Packet.FCP_OpCode.DATA_PACKET.getCode();
                arr[1] = (byte)packetSequence++;
                
                // Up to 18 firmware bytes follow the two header bytes, so a 1024-byte block takes
                // 57 data packets, the last carrying 16 bytes for a length of 18.
                length = currentBlock.readInto( WF_WFCP_MAX_PACKET_SIZE-2, arr, 2 ) + 2;
                retVal = FCP_Packet.FCP_OpCode.DATA_PACKET.getCode();
            }
        }
        else if( !currentBlock.isEnded() ){
            // if no pending data, that must mean we just dumped the last of the current
            // block.  End the block if that's the case.
            log.v("encodeDataPacket end of block", blockIndex, currentBlock.size());
            // An end packet is 3 bytes: the opcode, then the block's byte count as two
            // little-endian bytes, so 1024 is written as 0x00 0x04.
            length = currentBlock.encodeEndBlock(arr);
            retVal = FCP_Packet.FCP_OpCode.DATA_BLOCK_END.getCode();
        }
        else {
            // current transfer block ended. see if more blocks to send, if so send a
            // start message, otherwise say transfer ended.
            if( blockIndex < blocks.size() - 1 ) {
                // more blocks to send.  send a start message
                blockIndex++;
                // Later blocks get their start packet here rather than in the first branch, which
                // sets their started flag before any of their data is read.
                currentBlock = blocks.get(blockIndex);
                packetSequence = 0;
                log.v("encodeDataPacket new block", blockIndex, currentBlock.getBaseAddress());
                length = currentBlock.encodeStartBlock(arr);
                packetSequence = 0;
                retVal = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
            }
            else if( !transferEnded ) {
                // dump that end packet
                log.v("encodeDataPacket end of transfer");
                length = encodeEndOfTransfer( arr );
                retVal = FCP_Packet.FCP_OpCode.END_TRANSFER.getCode();
                // Later calls fall through to the nothing-to-load branch, and hasDataToSend turns
                // false.
                transferEnded = true;
            }
            else {
                log.v("encodeDataPacket nothing to load", blocks.size(), blockIndex);
                length = 0;
            }
        }
        if( length > 0 ) {
            // The whole 20-byte array is written, unused bytes staying zero, so every non-empty
            // packet puts the same number of bytes into out.
            for(int i = 0; i < arr.length; i++) {
                out.put(arr[i]);
            }
        }
        ((Buffer) out).position(length);
        return retVal;
    }
    
    
    
    /**
     * Always 11 bytes: the opcode, then five 16-bit little-endian values.
     */
    private int encodeEndOfTransfer( byte[] arr ){
        log.v("encodeEndOfTransferMessage" + bootloadCommandVersion + " csa: " + checksumA + ", csb: " + checksumB + ", civ: " + initVector);
        int length;
        arr[0] = FCP_Packet.FCP_OpCode.END_TRANSFER.getCode();
        
        if ( bootloadCommandVersion >= 2) {
            // Layout for version 2 or more: checksum A, checksum B, init vector, extended checksum
            // A, extended checksum B.
            arr[1] = (byte)(checksumA);
            arr[2] = (byte)(checksumA >> 8);
            
            arr[3] = (byte)(checksumB);
            arr[4] = (byte)(checksumB >> 8);
            
            arr[5] = (byte)(initVector);
            arr[6] = (byte)(initVector >> 8);
            
            arr[7] = (byte)(extChecksumA);
            arr[8] = (byte)(extChecksumA >> 8);
            
            arr[9] = (byte)(extChecksumB);
            arr[10] = (byte)(extChecksumB >> 8);
        } 
        else {
            // Older layout: full address A, full address B, init vector, full checksum A, full
            // checksum B.
            arr[1] = (byte)(fullAddressA);
            arr[2] = (byte)(fullAddressA >> 8);
            
            arr[3] = (byte)(fullAddressB);
            arr[4] = (byte)(fullAddressB >> 8);
            
            arr[5] = (byte)(initVector);
            arr[6] = (byte)(initVector >> 8);
            
            arr[7] = (byte)(fullChecksumA);
            arr[8] = (byte)(fullChecksumA >> 8);
            
            arr[9] = (byte)(fullChecksumB);
            arr[10] = (byte)(fullChecksumB >> 8);
        }
        
        length = 11;
        return length;
    }
    
    public byte getEncryptedByte() {
        // 0x01 when any '; a_enc:' or '; b_enc:' header was parsed, otherwise 0x00.
        return encrypted ? (byte)0x01 : (byte)0x00;
    }
    
    public boolean isEncrypted() {
        return encrypted;
    } 
    
    public void setBootloadCommandVersion( byte bcv ){
        log.d("setBootloadCommandVersion", bcv);
        // The byte is sign-extended, so values from 0x80 up become negative and select the older
        // end-of-transfer layout.
        bootloadCommandVersion = bcv;
    }

    /**
     * This is just a struct to be passed around
     */
    public static class WBFirmwareVersionDescriptor {
    	
    	public String firmwareName;
    	public String firmwareVendor;
    	public String firmwareVersion;
    	public String firmwareVersionComment;
    	
    	public boolean currentVersion = false;
    	public long firmwareFileCRC32;
    }
    
    public static WBFirmware fromFile( File file ) {
    	// Null when the file cannot be read or an exception is thrown while reading or parsing,
    	// such as a two-character token that is not hex. Otherwise the firmware is returned
    	// whatever parseLines reports, holding the blocks read up to any rejected line.
    	WBFirmware retVal = null;
        
        try {
            List<String> lines = new ArrayList<String>();
            FileReader.ReadLinesResult read = FileReader.readLines(file, lines);
            if( read != FileReader.ReadLinesResult.SUCCESS ) {
                log.e("fromFile reading file FAILED", file, read);
                retVal = null;
            }
            else {
                WBFirmware fw = new WBFirmware();
                fw.parseLines(lines);
                retVal = fw;                
            }
        }
        catch(Exception ex ) {
            log.e("fromFile", ex.getMessage());
            ex.printStackTrace();
            retVal = null;
        }
        return retVal;
    }
    
}
