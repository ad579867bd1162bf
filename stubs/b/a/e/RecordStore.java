// Stands in for the phone Java (MIDP) RecordStore: each store keeps its records, numbered from 1,
// in a file under the Activity's files folder, so they last from one launch to the next.
package b.a.e;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.microemu.device.DeviceFactory;

public final class RecordStore {
   private final File file;
   private final Vector records = new Vector();

   private RecordStore(File file) {
      this.file = file;
   }

   private static File fileOf(String name) {
      File folder = new File(DeviceFactory.getDevice().view.getContext().getFilesDir(), "rms");
      folder.mkdirs();
      return new File(folder, name);
   }

   public static void deleteRecordStore(String name) throws IOException {
      if (!fileOf(name).delete()) {
         // A missing store throws FileNotFoundException here, where MIDP throws
         // RecordStoreNotFoundException.
         throw new FileNotFoundException(name);
      }
   }

   // openRecordStore(name, createIfNecessary)
   public static RecordStore openRecordStore(String name, boolean create) throws IOException {
      RecordStore store = new RecordStore(fileOf(name));
      if (store.file.exists()) {
         DataInputStream in = new DataInputStream(new FileInputStream(store.file));
         try {
            for (int count = in.readInt(); count > 0; --count) {
               byte[] data = new byte[in.readInt()];
               in.readFully(data);
               store.records.addElement(data);
            }
         } finally {
            in.close();
         }
      } else if (create) {
         store.save();
      } else {
         throw new FileNotFoundException(name);
      }
      return store;
   }

   // addRecord(data, 0, length): the new record's id is its position from 1.
   public void addRecord(byte[] data, int length) throws IOException {
      byte[] copy = new byte[length];
      System.arraycopy(data, 0, copy, 0, length);
      this.records.addElement(copy);
      save();
   }

   public byte[] getRecord(int id) {
      // An id outside 1..size throws ArrayIndexOutOfBoundsException from Vector here, where MIDP
      // throws InvalidRecordIDException.
      return (byte[])this.records.elementAt(id - 1);
   }

   // Every change is already in the file.
   public void closeRecordStore() {
   }

   private void save() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(this.records.size());
      for (int i = 0; i < this.records.size(); ++i) {
         byte[] data = (byte[])this.records.elementAt(i);
         out.writeInt(data.length);
         out.write(data);
      }
      FileOutputStream file = new FileOutputStream(this.file);
      try {
         file.write(bytes.toByteArray());
      } finally {
         file.close();
      }
   }
}
