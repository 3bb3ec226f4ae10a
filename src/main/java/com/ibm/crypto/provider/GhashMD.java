package com.ibm.crypto.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

public final class GhashMD extends MessageDigestSpi
{ 
  
   private static final byte REDUCTION = (byte)0xe1; // used for polynomial reduction
   private static final byte ONE_BIT = (byte)0x40; // used to set bit one when building the table
   private static final int BLOCK_SIZE = 16;  
   private static final int DIGEST_SIZE = 16 ; 
   private static byte[][] reductionTable;
   private byte[] hash = new byte[BLOCK_SIZE];
   private byte[] block = new byte[BLOCK_SIZE];
   
   private byte[] buffer;
   private int bufferLen;
   private byte[] hashKey = new byte[BLOCK_SIZE];
   private byte[][] multTable; // Will be 256*16 bytes
   private static final String[] strings;
   // Decodes the message strings and builds the reduction table.
   static {
      String[] encoded = { "", "" };
      String[] decoded = new String[encoded.length];
      for (int n = 0; n < encoded.length; n++) {
         char chars []=  (  encoded[n]  ).toCharArray (  )  ;  int length = chars.length;
         for (int pos = 0; length > pos; pos++) {
            chars[pos] = (char) (chars[pos] ^ ((pos % 5)  == 1  ? 86   : ((pos % 5)  == 2  ? 93   : ((pos % 5)  == 0  ? 14   : ((pos % 5)  == 3  ? 95   : 55     )  )  )  )   )  ;
         }
         decoded[n] = new String (chars).intern (  )  ;
      }
      strings = decoded;
      reductionTable = new byte[256][2];
      for (int value = 0; value < 256; value++) {
         byte[] shifted = new byte[BLOCK_SIZE];
         shifted[0] = (byte)value;
         System.arraycopy(gfMultiply(shifted, REDUCTION ), 0, reductionTable[value], 0, 2);
      }
   }

   public GhashMD() 
   { 
      reset();
   }
   
   private void reset() {
     hash = new byte[BLOCK_SIZE];
     buffer = new byte[BLOCK_SIZE];
     bufferLen = 0;
   }


   protected int engineGetDigestLength() 
   { 
      return DIGEST_SIZE;
   }
   protected byte[] engineDigest() 
   {
      byte[] resBuf = new byte[DIGEST_SIZE];

      try {
         engineDigest(resBuf, 0, DIGEST_SIZE);
      }
      catch (DigestException de) {
         de.printStackTrace();
      }

      return resBuf;  
   }
   
   protected int engineDigest(byte[] buffer, int offset, int len)
      throws DigestException 
   {
      try {
         if ( len < DIGEST_SIZE){
            throw new DigestException(strings[0]); 
         }
      }
      catch (DigestException de) {
         throw de;
      }
      try {
         if ( (buffer.length - offset ) < DIGEST_SIZE ) {
            throw new DigestException(strings[1]);
         }
      }
      catch (DigestException de) {
         throw de;
      }
      
      if (bufferLen != 0) { 
        processBlock(this.buffer);
      }  
      
      System.arraycopy(hash,0,buffer,offset, DIGEST_SIZE);
      reset();
      
      return DIGEST_SIZE;
   }
   
   protected void engineReset() 
   {
      reset();
   }

   protected void engineUpdate(byte target)
   { 
      engineUpdate(new byte[]{target}, 0, 1); 
   }

   protected void engineUpdate(byte[] src, int pos, int len) 
   {
      int bytesProcessed = 0; 
      int bytesLeft = BLOCK_SIZE - bufferLen; 
      
      while (bytesProcessed < len) { 
         if (bytesLeft <= len-bytesProcessed) { 
            System.arraycopy(src, bytesProcessed+pos, buffer, bufferLen, bytesLeft);  
            processBlock(buffer);  
            for (int i=0; i<BLOCK_SIZE; i++) {
              buffer[i] = 0x00; 
            }
            bytesProcessed += bytesLeft; 
            bufferLen = 0;  
            bytesLeft = BLOCK_SIZE;  
         }       
         else { 
            System.arraycopy(src, bytesProcessed+pos, buffer, bufferLen, len-bytesProcessed);  
            bufferLen += (len-bytesProcessed);  
            bytesLeft = BLOCK_SIZE - bufferLen;  
            bytesProcessed = len; 
         }
      }
	    
    } 
   
   private void processBlock(byte[] data) { 
      System.arraycopy(data, 0, block, 0, BLOCK_SIZE);
      
      for(int i=0;i<block.length;i++) {
         hash[i] ^= block[i];
      }
      
      hash = gmul(hash); 
   }

   public void setupH(byte[] hashKey) {
     if ( this.hashKey == null )
       this.hashKey = new byte[hashKey.length];
     System.arraycopy(hashKey, 0, this.hashKey, 0, this.hashKey.length);
     buildTable();
   }
   
   private void buildTable() {
     // The entry at index 0x80 holds the hash key itself
     multTable = new byte[256][BLOCK_SIZE];
     System.arraycopy(hashKey, 0, multTable[0x80], 0, BLOCK_SIZE);
     // Each lower power-of-two entry is derived from the entry above it
     for (int index = 0x40; index > 0; index /= 2) {
      multTable[index] = gfMultiply(multTable[2 * index], ONE_BIT);
     }
    
     // The remaining entries are XOR combinations of the power-of-two entries
     for (int i = 2; i < multTable.length; i *= 2) {
       for (int j = 1; j < i; j++) {
         for (int k = 0; k < multTable[i + j].length; k++) {
           multTable[i + j][k] = (byte)((multTable[i][k] ^ multTable[j][k]) & 0xff);
         }
       }
     }
   }
   /**
    * Performs GF multiplication by the hash key one byte at a time, using multTable
    * and reductionTable to reduce the number of bitwise operations needed.
   */
   private byte[] gmul(byte[] x) { 
      byte[] res = new byte[BLOCK_SIZE];

      for (int i=res.length-1; i>0; i--) {
        for (int j = 0; j < res.length; j++) {
          res[j] ^= multTable[x[i] & 0xff][j];
        }
        int spot = (int)res[res.length - 1] & 0xff;
        // Shift the array to the right by 8 bits
        for (int k = res.length - 1; k > 0; k--) {
          res[k] = res[k - 1];
        }
        // Fold the byte shifted out back in through the reduction table
        res[0] = reductionTable[spot][0];
        res[1] ^= reductionTable[spot][1];

      }
      for (int j = 0; j < res.length; j++) {
        res[j] ^= multTable[x[0] & 0xff][j];
      }
      return res; 
   }
   
   // Bitwise multiplication, used for building the tables.
   private static byte[] gfMultiply(byte[] x, byte shifter) { 
      byte[] res = new byte[BLOCK_SIZE];
      byte[] v = new byte[BLOCK_SIZE];
      
      v[0] = shifter;
      for (int i=0; i<128; i++) { 
         if (getBit(x, i)) {
            for (int j=0; j<res.length; j++) { 
               res[j] ^= v[j];
            } 
         }
         boolean lsb = getBit(v, 127); // bit shifted out by the next shift
         shiftRight(v);
         if (lsb) {
           v[0] ^= REDUCTION;
         }
      }
    
      return res; 
   }
   
   private static boolean getBit(byte[] x, int i) { 
      int p = i/8;
      int pr = i%8;
      if( ((x[p]>>>(7-pr))&1) != 0) return true;
      else return false;
   }

   private static void shiftRight(byte[] x) { 
      byte rotate = 0;
      for (int i = 0; i<x.length; i++) {
         byte newRotate = (byte)((x[i] & 0x1) << 7); // isolate bit being shifted over and put it onto first bit
         x[i] = (byte)(((int)x[i] & 0xff) >>> 1); // >>> doesn't retain sign; shifts as if unsigned
         x[i] |= rotate; // apply the rotation value from last one 
         rotate = newRotate;
      }
   }
}
