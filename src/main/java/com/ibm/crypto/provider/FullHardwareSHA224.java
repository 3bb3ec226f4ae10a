/*
 * Supplies the SHA-224 settings to AbstractFullHardwareSHA: the constructor passes the decoded
 * name, a 28-byte digest length and an empty key, and b() returns 64.
 */
package com.ibm.crypto.provider;

public final class FullHardwareSHA224 extends AbstractFullHardwareSHA
{
   private static final String algorithmName;
   // Decodes the algorithm name.
   static {{  char chars []=  (  ""  ).toCharArray (  )  ;  int length = chars.length;
for (int pos = 0; length > pos; pos++) {
chars[pos] = (char) (chars[pos] ^ ((pos % 5)  == 1  ? 76   : ((pos % 5)  == 2  ? 82   : ((pos % 5)  == 0  ? 57   : ((pos % 5)  == 3  ? 6   : 11     )  )  )  )   )  ;  }
algorithmName =   new String (chars).intern (  )  ;  }
}
   private static final byte[] emptyKey = new byte[] { };
   /**
    * 28 bytes matches the 224-bit output.
    */
   private static final int digestLength = 28;

   public FullHardwareSHA224() 
   {
      super(algorithmName, digestLength, emptyKey);
   }

   /**
    * Fixed at 64, as in the SHA-256 class; the SHA-384 class uses 128.
    */
   protected int b()
   {
      return 64;
   }
}
