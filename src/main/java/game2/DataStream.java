/*
 * Wraps either a reader over a slice of a byte array or a writer into a growing byte buffer,
 * depending on which factory built it; the reading flag records which. Writes are dropped on a
 * reader. Every read returns zero or false instead of throwing when the input runs out or fails,
 * so a truncated stream yields zeros for its remaining fields.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DataStream
{

    public static DataStream createWriter(){
        DataStream stream=new DataStream();
        stream.output=new ByteArrayOutputStream();
        stream.writer=new DataOutputStream(stream.output);
        stream.reading=false;
        return stream;
    }
    /**
     * buffer, offset and length record the slice the reader was built over, and the reader only
     * sees bytes from offset up to offset plus length.
     */
    public static DataStream createReader(byte data[], int offset, int length){
        DataStream stream=new DataStream();
        ByteArrayInputStream in=new ByteArrayInputStream(data, offset, length);
        stream.input=new DataInputStream(in);
        stream.buffer=data;
        stream.length=length;
        stream.offset=offset;
        stream.reading=true;
        return stream;
    }
    public final void writeByte(int i){
        if(!reading)
            try{
                writer.writeByte(i);
            }catch(IOException e){}
    }
    public final void writeBoolean(boolean value){
        if(!reading)
            try{
                writer.writeBoolean(value);
            }catch(IOException e){}
    }
    /**
     * On a reader this is the slice length, not the bytes still unread; on a writer it is the
     * number of bytes written so far.
     */
    public final int size(){return reading?length:output.size();}
    public final void writeInt(int i){
        if(!reading)
            try{
                writer.writeInt(i);
            }catch(IOException e){}
    }
    public final boolean readBoolean(){
        boolean value=false;
        try{
            value=input.readBoolean();
        }catch(EOFException e){
        }catch(IOException e){}
        return value;
    }
    public final byte readByte(){
        byte value=0;
        try{
            value=input.readByte();
        }catch(EOFException e){
        }catch(IOException e){}
        return value;
    }
    public final int readUnsignedByte(){
        int i=0;
        try{
            i=input.readUnsignedByte();
        }catch(EOFException e){
        }catch(IOException e){}
        return i;
    }
    public final short readShort(){
        short value=0;
        try{
            value=input.readShort();

        }catch(EOFException e){
        }catch(IOException e){}
        return value;
    }
    public final int readInt(){
        int i=0;
        try{
            i=input.readInt();

        }catch(EOFException e){
        }catch(IOException e){}
        return i;
    }

    private DataStream(){}

    boolean reading;
    int length;

    int offset;

    DataInputStream input;

    byte buffer[];

    ByteArrayOutputStream output;

    private DataOutputStream writer;
}
