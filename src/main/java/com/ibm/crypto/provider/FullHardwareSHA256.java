/*
 * Supplies the SHA-256 settings to AbstractFullHardwareSHA: the constructor passes the decoded
 * name, a 32-byte digest length and an empty key, and b() returns 64.
 */
package com.ibm.crypto.provider;

public final class FullHardwareSHA256 extends AbstractFullHardwareSHA
{
   private static final String algorithmName;
   // Decodes the algorithm name.
   static {{  char chars []=  (  ""  ).toCharArray (  )  ;  int length = chars.length;
for (int pos = 0; length > pos; pos++) {
chars[pos] = (char) (chars[pos] ^ ((pos % 5)  == 1  ? 84   : ((pos % 5)  == 2  ? 46   : ((pos % 5)  == 0  ? 39   : ((pos % 5)  == 3  ? 61   : 74     )  )  )  )   )  ;  }
algorithmName =   new String (chars).intern (  )  ;  }
}
   private static final byte[] emptyKey = new byte[] { };
   /**
    * 32 bytes matches the 256-bit output.
    */
   private static final int digestLength = 32;

   public FullHardwareSHA256() 
   {
      super(algorithmName, digestLength, emptyKey);
   }

   /**
    * Same fixed 64 as the SHA-224 class; only the SHA-384 class differs.
    */
   protected int b()
   {
      return 64;
   }
}
