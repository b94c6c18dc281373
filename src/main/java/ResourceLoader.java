/*
 * Keeps game state in two records of the "jms" record store and reads bundled resources from the
 * application archive. load must run first. It creates or reads a 22-byte header record, record 1,
 * that holds a start time, a last time, a sound flag and a stage, and it keeps the body record,
 * record 2, in memory. Body reads and writes then work on that in-memory array, and closing a body
 * writer saves the whole array back as record 2. The remaining methods turn archive resources into
 * byte streams, string tables, images and sound lists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceLoader
{
    public static byte[] header;
    public static byte[] body;
    public static int bodySize;
    public static long startTime;
    public static long lastTime;
    public static boolean soundFlag;
    public static int stage;

    private static void writeHeader() throws IOException
    {
        // Writes into the start of header; closing the stream is what saves it as record 1.
        DataOutputStream dataoutputstream = RecordWriter.create(1, header, 0);
        try
        {
            // The header layout is int 4 + long 8 + long 8 + boolean 1 + byte 1 = 22 bytes, which
            // is why header has 22 bytes and load reads exactly 22. The leading int is written as
            // 0 and skipped when read.
            dataoutputstream.writeInt(0);
            dataoutputstream.writeLong(startTime);
            dataoutputstream.writeLong(lastTime);
            dataoutputstream.writeBoolean(soundFlag);
            dataoutputstream.writeByte(stage);
            dataoutputstream.flush();
        }
        finally
        {
            dataoutputstream.close();
        }
    }
    //create后在recordstore1写上22个byte，然后startTime、lastTime设成现在时间,写头,create后在recordstore2写上bodysize个bytes
    //然后header等于recordstore1中的资料,body等于recordstore2中的资料,bodySize参数bodysize,读header读到startTime、lastTime、soundFlag、stage
    public static void load(int bodysize) throws IOException
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("jms", true);
            try
            {
                // Having fewer than two records is treated as a first run. Both records are then
                // added, on the assumption that they receive ids 1 and 2 in that order, because
                // writeHeader and openBodyWriter address those ids.
                if(recordstore.getNumRecords() < 2)
                {
                    header = new byte[22];
                    recordstore.addRecord(header, 0, header.length);
                    startTime = lastTime = System.currentTimeMillis();
                    // This must come after addRecord, so that record 1 exists for setRecord.
                    // writeHeader opens the store again while it is still open here.
                    writeHeader();
                    bodySize = bodysize;
                    body = new byte[bodysize];
                    recordstore.addRecord(body, 0, bodysize);
                } else
                {
                    header = recordstore.getRecord(1);
                    body = recordstore.getRecord(2);
                    // bodySize comes from the argument rather than from the stored record's
                    // length, so body reads assume the stored record holds at least that many
                    // bytes.
                    bodySize = bodysize;
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(header, 0, 22));
                    try
                    {
                        datainputstream.readInt();
                        startTime = datainputstream.readLong();
                        lastTime = datainputstream.readLong();
                        soundFlag = datainputstream.readBoolean();
                        // Read as unsigned, so the stage is between 0 and 255; writeByte in
                        // writeHeader stores only the low 8 bits of stage.
                        stage = datainputstream.readUnsignedByte();
                    }
                    finally
                    {
                        datainputstream.close();
                    }
                }
            }
            finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(RecordStoreException recordstoreexception)
        {
            throw new IOException(recordstoreexception.getMessage());
        }
    }

    /**
     * Writes from offset into body. On close the whole body array is saved as record 2.
     */
    public static DataOutputStream openBodyWriter(int offset) throws IOException
    {
        return RecordWriter.create(2, body, offset);
    }
    //读body从offset到total
    public static DataInputStream openBodyReader(int offset) throws IOException
    {
        // For example, with bodySize 100 and offset 40 the stream covers the 60 bytes from index
        // 40 onward. body must already be set by load.
        return new DataInputStream(new ByteArrayInputStream(body, offset, bodySize - offset));
    }
    //读jar内的资源
    private static DataInputStream openResource(String s) throws IOException
    {
        return new DataInputStream(Scene.midlet.getClass().getResourceAsStream("/" + s));
    }
    //读资源到resourcestream然后写出到bytearrayoutputstream，close两个stream，传bytearrayinputstream
    public static ByteArrayInputStream readResource(String s) throws IOException
    {
        InputStream inputstream = openResource(s);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            int i;
            // Copies the resource one byte at a time until the end of the stream, so the whole
            // resource is held in memory before the returned stream is created.
            while((i = inputstream.read()) != -1) 
            {
                bytearrayoutputstream.write(i);
            }
            bytearrayoutputstream.flush();
            return new ByteArrayInputStream(bytearrayoutputstream.toByteArray());
        }
        finally
        {
            inputstream.close();
            bytearrayoutputstream.close();
        }
    }

    public static String[] readStrings(String s, ProgressTracker progresstracker) throws IOException
    {
        DataInputStream datainputstream = openResource(s);
        try
        {
            // The format is an unsigned 16-bit count followed by that many modified-UTF-8 strings,
            // each with its own length prefix.
            String strings[] = new String[datainputstream.readUnsignedShort()];
            for(int i = 0; i < strings.length; i++)
            {
                strings[i] = datainputstream.readUTF();
                if(progresstracker != null)
                {
                    progresstracker.advance();
                }
            }
            return strings;
        }
        finally
        {
            datainputstream.close();
        }
    }

    public static Image loadImage(String s) throws IOException
    {
        // Adds ".png" when the name has no dot anywhere, so "tiles" loads "/tiles.png" while
        // "a.gif" is loaded as it stands.
        if(s.indexOf(".") == -1)
        {
            s = s + ".png";
        }
        return Image.createImage("/" + s);
    }

    public static SoundManager[] loadSounds(String s, ProgressTracker progresstracker) throws IOException
    {
        String names[] = readStrings(s, progresstracker);
        SoundManager soundmanagers[] = new SoundManager[names.length];
        for(int i = 0; i < names.length; i++)
        {
            try
            {
                // A sound whose load throws leaves its slot null and skips this advance. Because
                // readStrings has already advanced once per name, the tracker moves up to twice
                // for each entry.
                soundmanagers[i] = SoundManager.load(names[i]);
                if(progresstracker != null)
                {
                    progresstracker.advance();
                }
            }
            catch(Throwable throwable) { }
        }

        return soundmanagers;
    }
}
