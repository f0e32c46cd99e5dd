/*
 * Call load with a font path, then ask for its PostScript name. load clears the map and fills it
 * from the name table, keyed by name ID. When several records share an ID, such as one name in
 * several languages, the last one read wins. getPostScriptName prefers ID 6, then 4, then 1, and
 * returns an empty string when none was read, including when the file could not be read or has no
 * name table.
 */
package app.font;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

// Reads the name records from the "name" table of a TrueType/OpenType font file.
public class TtfNameReader {

    private static class TableRecord {
        String tag;
        int checksum;
        int offset;
        int length;
    }

    private static class NameTableHeader {
        int format;
        int count;
        int stringOffset;
    }

    private static class NameRecord {
        int platformId;
        int encodingId;
        int languageId;
        int nameId;
        int length;
        int offset;
    }

    public static int FAMILY_NAME_ID = 1;
    public static int FULL_NAME_ID = 4;
    public static int POSTSCRIPT_NAME_ID = 6;

    /**
     * Filled only by load, and read by the name getters and toString.
     */
    private Map<Integer, String> nameTable = new HashMap<Integer, String>();

    public TtfNameReader() {
    }

    private String getFamilyOrFullName() {
        if (nameTable.containsKey(FULL_NAME_ID))
            return nameTable.get(FULL_NAME_ID);
        if (nameTable.containsKey(FAMILY_NAME_ID))
            return nameTable.get(FAMILY_NAME_ID);
        return "";
    }

    private void parseNameTable(RandomAccessFile in) throws IOException {

        // The two shorts are the 4-byte sfnt version, and numTables follows. Seeking to 12 skips
        // the rest of the 12-byte offset table and lands on the first 16-byte table record.
        in.readShort();
        in.readShort();
        short tableCount = in.readShort();

        TableRecord tableRecord = null;
        in.seek(12);
        boolean nameTableFound = false;
        byte[] tagNameBuffer = new byte[4];
        tableRecord = new TableRecord();
        // One record object is reused, so after the loop it holds the name table's entry only when
        // nameTableFound is true.
        for (int i = 0; i < tableCount; i++) {
            in.read(tagNameBuffer);
            tableRecord.tag = new String(tagNameBuffer);
            tableRecord.checksum = in.readInt();
            tableRecord.offset = in.readInt();
            tableRecord.length = in.readInt();

            if ("name".equalsIgnoreCase(tableRecord.tag)) {
                nameTableFound = true;
                break;
            }
            if (tableRecord.tag == null || tableRecord.tag.length() == 0)
                break;
        }
        // Without a name table the map stays empty.
        if (!nameTableFound)
            return;

        in.seek(tableRecord.offset);
        NameTableHeader header = new NameTableHeader();
        // Offsets are read as unsigned shorts. String data lies at table offset + stringOffset +
        // record offset: a table at 1000 with stringOffset 54 and record offset 20 reads from
        // 1074.
        header.format = in.readShort();
        header.count = in.readUnsignedShort();
        header.stringOffset = in.readUnsignedShort();

        NameRecord nameRecord = new NameRecord();
        for (int i = 0; i < header.count; i++) {
            nameRecord.platformId = in.readShort();
            nameRecord.encodingId = in.readShort();
            nameRecord.languageId = in.readShort();
            nameRecord.nameId = in.readShort();
            nameRecord.length = in.readUnsignedShort();
            nameRecord.offset = in.readUnsignedShort();

            // The position of the next 12-byte name record is saved and restored after the string
            // read, since the strings lie elsewhere in the table.
            long currOffset = in.getFilePointer();

            byte[] nameBuffer = new byte[nameRecord.length];
            in.seek(tableRecord.offset + nameRecord.offset + header.stringOffset);
            in.read(nameBuffer);
            String name;
            // Platform 1 encoding 0 strings are decoded as MacRoman, or as ISO-8859-1 when the
            // runtime lacks that charset. All others are decoded as UTF-16, which Java reads as
            // big-endian when no byte-order mark is present.
            if (nameRecord.platformId == 1 && nameRecord.encodingId == 0)
                name = new String(nameBuffer, Charset.forName(
                        Charset.isSupported("x-MacRoman") ? "x-MacRoman" : "ISO-8859-1"));
            else
                name = new String(nameBuffer, Charset.forName("utf-16"));
            nameTable.put(nameRecord.nameId, name);

            in.seek(currOffset);
        }
    }

    public String getPostScriptName() {
        if (nameTable.containsKey(POSTSCRIPT_NAME_ID))
            return nameTable.get(POSTSCRIPT_NAME_ID);
        else
            return getFamilyOrFullName();
    }

    /**
     * Any failure is swallowed, leaving whatever records were read before it in the map.
     */
    public void load(String fontPath) {
        nameTable.clear();
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(fontPath, "r");
            parseNameTable(in);
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String toString() {
        return nameTable.toString();
    }

}
