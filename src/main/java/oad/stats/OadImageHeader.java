/*
 * Decodes the fixed layout at the front of an OAD image header from a byte array into fields and
 * one block entry. The constructor only stores the array and allocates the fixed-size id, uid and
 * signature buffers. parseHeader must then be called to fill them, moving a running offset through
 * the array. Several multi-byte fields are read only to step past them. The first block entry
 * starts at byte 44, and its type byte turns it into an OadEntryType0 or OadEntryType1, whose own
 * fields follow the eight common bytes.
 */
package oad.stats;

import java.util.ArrayList;

public class OadImageHeader {
    /**
     * This is the array handed to the constructor itself, not a copy. parseHeader reads it from
     * index 0 and needs at least 56 bytes for a type 1 block or 68 for a type 0 block; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public byte [] header;
    public byte[] imageId;
    public byte imageVersionMajor;
    public byte imageVersionMinor;
    public byte[] signature;
    public long imageLength;
    public byte[] imageUid;
    /**
     * parseHeader fills this with exactly one entry, the first block header.
     */
    public  ArrayList<OadEntry> blocks;


    public OadImageHeader(byte[] header)
    {
        this.header = header;
        imageId = new byte[8];
        imageUid = new byte[4];
        signature = new byte[4];

    }


    boolean parseTypeZeroBlock(OadEntryType0 blk, byte[] buff, int pos)
    {
        // Reads four consecutive 32-bit fields starting at pos, passing each field's bytes from
        // the highest index down. pos is a local copy, so the caller's offset does not move. The
        // method always returns true.
        blk.startAddress = ByteUtils.readUInt32(buff[pos+3], buff[pos+2], buff[pos+1], buff[pos]);
        pos += 4;
        blk.endAddress = ByteUtils.readUInt32(buff[pos+3], buff[pos+2], buff[pos+1], buff[pos]);
        pos += 4;
        blk.sizeBytes = ByteUtils.readUInt32(buff[pos+3], buff[pos+2], buff[pos+1], buff[pos]);
        pos += 4;
        blk.checksum = ByteUtils.readUInt32(buff[pos+3], buff[pos+2], buff[pos+1], buff[pos]);
        return true;
    }

    boolean parseTypeOneBlock(OadEntryType1 blk, byte[] buff, int pos)
    {
        // A type 1 block carries only a start address, read in the same four-byte form as the type
        // 0 fields.
        blk.startAddress = ByteUtils.readUInt32(buff[pos+3], buff[pos+2], buff[pos+1], buff[pos]);
        return true;
    }

    public boolean parseHeader()
    {
        // Only a null array gives false; otherwise the method returns true or throws.
        if(header == null)
        {
            return false;
        }
        // imageId takes bytes 0 to 7.
        System.arraycopy(header,0,imageId,0,imageId.length);
        int offset = 8;// skip past oadImgID_t
        // The result is discarded, so this only skips bytes 8 to 11; the same holds for every
        // unassigned read below.
        ByteUtils.readUInt32(header[offset+3],header[offset+2],header[offset+1],header[offset]);
        offset += 4;
        // The version bytes are 12 and 13; bytes 14 and 15 are skipped next.
        imageVersionMajor = header[offset++];
        imageVersionMinor = header[offset++];
        ByteUtils.readUInt16(header[offset+1],header[offset]);
        offset += 2;

        System.arraycopy(header,offset,imageUid,0,imageUid.length);
        offset += imageUid.length;
        ByteUtils.readUInt32(header[offset+3],header[offset+2],header[offset+1],header[offset]);
        offset += 4;
        // imageLength comes from bytes 24 to 27, after imageUid at 16 to 19 and a skipped field at
        // 20 to 23.
        imageLength = ByteUtils.readUInt32(header[offset+3],header[offset+2],header[offset+1],header[offset]);
        offset += 4;
        ByteUtils.readUInt32(header[offset+3],header[offset+2],header[offset+1],header[offset]);
        offset += 4;

        //oadSig struct
        System.arraycopy(header,offset,signature,0,signature.length);
        // The signature occupies bytes 32 to 35, and bytes 36 to 43 are then skipped in three
        // reads, leaving offset at 44.
        offset += signature.length;
        ByteUtils.readUInt32(header[offset+3],header[offset+2],header[offset+1],header[offset]);
        offset += 4;
        ByteUtils.readUInt16(header[offset+1],header[offset]);
        offset += 2;
        ByteUtils.readUInt16(header[offset+1],header[offset]);
        offset += 2;

        blocks = new ArrayList<>();
        //capture the first block header only
        int i = 1;// only capturing the first block

        // i starts at 1 and is decremented once per pass, so the loop body runs exactly once.
        while(i > 0)
        {
            OadEntry blk = new OadEntry();
            blk.type = header[offset++];
            blk.blockSize = ByteUtils.readUInt16(header[offset + 1], header[offset]);
            offset += 2;
            blk.flags = header[offset++];
            blk.offset = ByteUtils.readUInt32(header[offset+3], header[offset+2], header[offset+1], header[offset]);
            offset+= 4;
            i--;
            // offset now points past the eight common bytes, at byte 52, where the type-specific
            // fields begin. The common fields are copied into the subclass instance, which
            // replaces blk. A type other than 0 or 1 stays a plain OadEntry.
            switch (blk.type)
            {
                case 0x00:
                    {
                        OadEntryType0 t0 = new OadEntryType0();
                        t0.type = blk.type;
                        t0.blockSize = blk.blockSize;
                        t0.flags = blk.flags;
                        t0.offset = blk.offset;
                        parseTypeZeroBlock(t0, header, offset);
                        blk = t0;
                    }
                    break;
                case 0x01:
                    {
                        OadEntryType1 t1 = new OadEntryType1();
                        t1.type = blk.type;
                        t1.blockSize = blk.blockSize;
                        t1.flags = blk.flags;
                        t1.offset = blk.offset;
                        parseTypeOneBlock(t1, header, offset);
                        blk = t1;
                    }
                    break;
            }

            blocks.add(blk);
        }
        return true;
    }

    public static class OadEntry
    {
        public byte type;
        public int blockSize;
        public byte flags;
        public long offset;
    }

    public static class OadEntryType0 extends OadEntry
    {
        public long startAddress;
        public long endAddress;
        public long sizeBytes;
        public long checksum;
    }

    public static class OadEntryType1 extends OadEntry
    {
        public long startAddress;
    }

}
