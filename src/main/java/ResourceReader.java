/*
 * Holds one resource file in memory and reads typed values from it at a moving position, readPos.
 * Byte ranges of the embedded entries come from SampleTable.sampleValues, where entry i+1 minus
 * entry i is the length of entry i. readImage reloads the file if release dropped it, then leaves
 * readPos just after the image. Calls to readShortArray and readShortMatrix must therefore follow
 * the order in which the data was written.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ResourceReader {
   private int expectedSize;
   private int readPos;
   private byte[] data = null;
   private String resourcePath;

   /**
    * Stores the path and length, drops any loaded buffer and reads the file again; exceptions stop
    * here, so a failed load leaves data null.
    */
   final void open(String path, int expectedSize) {
      try {
         this.expectedSize = expectedSize;
         data = null;
         this.release();
         this.resourcePath = path;
         this.readResource();
      } catch (Exception ex) {
      }

   }

   final void seek(int sampleIndex) {
      // Moves readPos to the start of entry sampleIndex.
      readPos = SampleTable.sampleValues[sampleIndex];
   }

   /**
    * Big-endian 16-bit value: bytes 0x01 and 0x02 give 258.
    */
   static int readUnsignedShort(byte[] data, int offset) {
      return (data[offset + 1] & 255) | (data[offset] & 255) << 8;
   }

   /**
    * Length prefix is 16 bits, and a zero count returns null rather than an empty array. Type 1
    * stores each element as one signed byte; other types store 16 bits cast to short, so 0xFFFF
    * reads as -1.
    */
   final short[] readShortArray(int type) {
      short[] arr = null;
      int count = readUnsignedShort(data, readPos);
      readPos += 2;
      if (count > 0) {
         arr = new short[count];
      }

      if (type == 1) {
         for (int i = 0; i < count; i++) {
            arr[i] = data[readPos];
            readPos++;
         }
      } else {
         for (int i = 0; i < count; i++) {
            arr[i] = (short) readUnsignedShort(data, readPos);
            readPos += 2;
         }
      }

      return arr;
   }

   final byte[][] readByteMatrix(int type) {
      // Rows are always read as byte elements and narrowed; the matrix needs at least one row
      // because temp.length is read.
      short[][] temp = readShortMatrix(1);
      byte[][] result = new byte[temp.length][];
      for (int i = 0; i < temp.length; i++) {
         result[i] = new byte[temp[i].length];
         for (int j = 0; j < temp[i].length; j++) {
            result[i][j] = (byte) temp[i][j];
         }
      }
      return result;
   }

   final short[][] readShortMatrix(int type) {
      short[][] result = null;
      // Row count is one signed byte, so at most 127 rows; a count of zero or less returns null.
      byte count = data[readPos];
      readPos++;
      if (count > 0) {
         result = new short[count][];
      }

      for (int i = 0; i < count; i++) {
         result[i] = readShortArray(type);
      }

      return result;
   }

   private void readResource() {
      DataInputStream dis;
      try {
         // File is read only when no buffer is held, but each call still resets readPos to 0.
         if (data == null) {
            dis = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePath));
            data = this.readStream(this.expectedSize, dis);
            dis.close();
         }

         Game.refreshCache();
         readPos = 0;
      } catch (Throwable t) {
         throw ResourceReader.<RuntimeException>rethrow(t);
      }
   }

   final void release() {
      this.data = null;
      Game.refreshCache();
   }

   private byte[] readStream(int size, InputStream is) throws IOException {
      byte[] data = null;
      data = new byte[size];

      int offset = 0;
      int val;
      // Reads until size bytes arrive or the stream ends (read returns -1); bytes past an early
      // end stay 0.
      for (val = 0; offset < size && val >= 0; val = is.read(data, offset, size - offset)) {
         offset += val;
      }

      this.readPos += size;
      return data;
   }

   /**
    * Copies entry index without moving readPos.
    */
   final byte[] readBytes(int index) {
      int size = SampleTable.sampleValues[index + 1] - SampleTable.sampleValues[index];
      int offset = SampleTable.sampleValues[index];
      byte[] result = new byte[size];
      System.arraycopy(this.data, offset, result, 0, size);
      return result;
   }

   final Image readImage(int index) {
      readResource();

      int size = SampleTable.sampleValues[index + 1] - SampleTable.sampleValues[index];
      int offset = SampleTable.sampleValues[index];
      Image img = Image.createImage(data, offset, size);
      // readPos moves to the end of the image, so the next reads take the data stored right after
      // it.
      readPos = offset + size;

      return img;
   }

   // rethrows any throwable, checked or not, without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
