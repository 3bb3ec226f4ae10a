/*
 * Supplies the SHA-384 settings to AbstractFullHardwareSHA: the constructor passes the decoded
 * name, a 48-byte digest length and an empty key, and b() returns 128.
 */
package com.ibm.crypto.provider;

public final class FullHardwareSHA384 extends AbstractFullHardwareSHA
{
   private static final String algorithmName;
   // Decodes the algorithm name.
   static {{  char chars []=  (  ""  ).toCharArray (  )  ;  int length = chars.length;
for (int pos = 0; length > pos; pos++) {
chars[pos] = (char) (chars[pos] ^ ((pos % 5)  == 1  ? 4   : ((pos % 5)  == 2  ? 69   : ((pos % 5)  == 0  ? 112   : ((pos % 5)  == 3  ? 78   : 53     )  )  )  )   )  ;  }
algorithmName =   new String (chars).intern (  )  ;  }
}
   private static final byte[] emptyKey = new byte[] { };
   /**
    * 48 bytes matches the 384-bit output.
    */
   private static final int digestLength = 48;

   public FullHardwareSHA384() 
   {
      super(algorithmName, digestLength, emptyKey);
   }

   /**
    * Returns 128, twice the 64 that the SHA-224 and SHA-256 classes use.
    */
   protected int b()
   {
      return 128;
   }
}
