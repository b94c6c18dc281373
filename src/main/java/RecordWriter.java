/*
 * Buffers writes in memory, and on close copies the buffered bytes into a caller-supplied array at
 * a given offset and saves that whole array as one record of the "jms" record store.
 * ResourceLoader uses it for record 1, the header, and record 2, the body.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordWriter extends DataOutputStream
{

    public int recordId;
    public byte[] data;
    public int offset;
    public ByteArrayOutputStream buffer;

    public static DataOutputStream create(int recordId, byte data[], int offset)
    {
        return new RecordWriter(new ByteArrayOutputStream(), recordId, data, offset);
    }

    public final void close()
        throws IOException
    {
        try
        {
            byte abyte0[] = buffer.toByteArray();
            // The buffered bytes must fit the array: if offset plus their length is greater than
            // data.length, arraycopy throws and nothing is saved. Bytes outside the copied span
            // keep their earlier values and are written back unchanged.
            System.arraycopy(abyte0, 0, data, offset, abyte0.length);
            // Passing false means the store must already exist; ResourceLoader.load creates it.
            RecordStore recordstore = RecordStore.openRecordStore("jms", false);
            try
            {
                recordstore.setRecord(recordId, data, 0, data.length);
            }
            finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(RecordStoreException recordstoreexception)
        {
            // Record store failures are rethrown as IOException, so callers of close only have to
            // handle one exception type.
            throw new IOException(recordstoreexception.getMessage());
        }
    }

    private RecordWriter(ByteArrayOutputStream bytearrayoutputstream, int recordId, byte data[], int offset)
    {
        super(bytearrayoutputstream);
        buffer = bytearrayoutputstream;
        this.recordId = recordId;
        this.data = data;
        this.offset = offset;
    }
}
