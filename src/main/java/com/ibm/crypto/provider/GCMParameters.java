/*
 * Holds GCM parameters as an IV and tag length for the AlgorithmParameters framework. They can be
 * set only from a GCMParameterSpec and read back only as one. Both byte-decoding inits and both
 * encoders throw IOException, and the overloads taking a format or decoding method delegate to
 * those, so the parameters cannot pass through a byte form.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;

public class GCMParameters extends AlgorithmParametersSpi implements AESFamily, GCMConstants
{
   private byte[] iv;
   /**
    * -1 marks that no tag length was given; engineGetParameterSpec then reports 128 bits.
    */
   private int tagLen = -1;
   private byte[] encoded;

   private static final String[] strings;
   // Decodes the message strings.
   static {
      String[] encodedStrings = { "", "", "", "" };
      String[] decoded = new String[encodedStrings.length];
      for (int n = 0; n < encodedStrings.length; n++) {
         char chars []=  (  encodedStrings[n]  ).toCharArray (  )  ;  int length = chars.length;
         for (int pos = 0; length > pos; pos++) {
            chars[pos] = (char) (chars[pos] ^ ((pos % 5)  == 1  ? 65   : ((pos % 5)  == 2  ? 126   : ((pos % 5)  == 0  ? 53   : ((pos % 5)  == 3  ? 69   : 110     )  )  )  )   )  ;
         }
         decoded[n] = new String (chars).intern (  )  ;
      }
      strings = decoded;
   }
   
   protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
   {
      if (!(paramSpec instanceof GCMParameterSpec)) {
         throw new InvalidParameterSpecException(strings[1]);
      }

      // Cloned so later changes to the caller's array cannot alter the stored IV.
      iv = ((GCMParameterSpec)paramSpec).getIV().clone();
      tagLen = ((GCMParameterSpec)paramSpec).getTLen();
   }
   protected void
   engineInit(byte[] params, String decodingMethod)
      // the decoding method is ignored
      throws IOException
   {
      engineInit(params);
   }
   protected <T extends AlgorithmParameterSpec> T 
   engineGetParameterSpec(Class<T> paramSpec) 
         throws InvalidParameterSpecException
   {
      // Accepts GCMParameterSpec or a subtype as the requested class, and any other class throws.
      // Both branches below build the same spec from tagLen and iv; for example, tagLen -1 yields
      // a 128-bit tag.
      if (GCMParameterSpec.class.isAssignableFrom(paramSpec)) {
         if (encoded != null) {
            if (tagLen != -1) {
               return paramSpec.cast( 
                  new GCMParameterSpec (tagLen, iv));
            }
            else {
               return paramSpec.cast(
                  new GCMParameterSpec(128, iv));
            }
         }
         else {
            if (tagLen != -1) {
               return paramSpec.cast( 
                        new GCMParameterSpec (tagLen, iv));
            }
            else {
               return paramSpec.cast(
                        new GCMParameterSpec(128, iv));
            }
         }
      }      else {
         throw new InvalidParameterSpecException(strings[0]);
      }
   }
   protected void
   engineInit(byte[] encodedParams)
      throws IOException
   {
      // Decoding from bytes is not supported, so this always fails, as does the overload with a
      // decoding method that calls it.
      throw new IOException(strings[2]);
   }

   protected byte[]
   engineGetEncoded()
      throws IOException
   {
      throw new IOException(strings[3]);
   }

   protected byte[]
   engineGetEncoded(String format)
      // the format is ignored
      throws IOException
   {
      return  engineGetEncoded();
   }

   protected String
   engineToString()
   {
        // Returns null rather than a description of the parameters.
        return null;

   }
}
