/*
 * Produces GCM parameters for the AlgorithmParameterGenerator framework. Either engineInit builds
 * an AlgorithmParameters object from the IBMJCE provider and stores it in params, which
 * engineGenerateParameters hands back, so an init call must come first or the result is null. The
 * int form makes a fresh random IV with a 128-bit tag; the spec form takes the caller's
 * GCMParameterSpec as given.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;

public class GCMParameterGenerator extends AlgorithmParameterGeneratorSpi implements AESFamily, GCMConstants
{
   /**
    * Set only by engineInit; it stays null before that and after a failed provider lookup, and the
    * same object is returned on every generate call.
    */
   private AlgorithmParameters params; 

   private static final String[] strings;
   // Decodes the algorithm names.
   static {
      String[] encoded = { "", "" };
      String[] decoded = new String[encoded.length];
      for (int n = 0; n < encoded.length; n++) {
         char chars []=  (  encoded[n]  ).toCharArray (  )  ;  int length = chars.length;
         for (int pos = 0; length > pos; pos++) {
            chars[pos] = (char) (chars[pos] ^ ((pos % 5)  == 1  ? 6   : ((pos % 5)  == 2  ? 8   : ((pos % 5)  == 0  ? 5   : ((pos % 5)  == 3  ? 4   : 88     )  )  )  )   )  ;
         }
         decoded[n] = new String (chars).intern (  )  ;
      }
      strings = decoded;
   }
   protected AlgorithmParameters
   engineGenerateParameters()
   {
      return params;
   }
   protected void
   engineInit(int randLen, SecureRandom random){

      // The requested size randLen is ignored; the IV is always 16 random bytes, drawn from the
      // caller's source or, when that is null, from a new SecureRandom.
      byte[] iv = new byte[16];

      if (random != null) {
         random.nextBytes(iv);
      }
      else {
         new SecureRandom().nextBytes(iv);
      }

      // 128 is the tag length in bits.
      GCMParameterSpec spec = new GCMParameterSpec(128, iv);

      AlgorithmParameters instance;
      try {
         instance = AlgorithmParameters.getInstance (strings[0], IBMJCE.getInstance());
      }
      catch (NoSuchAlgorithmException e) {
         // GCM parameters are not available
         params = null;
         return;
      }
      try {
         instance.init(spec);
      }
      catch (InvalidParameterSpecException e) {
         // A checked spec failure is rethrown unchecked, since this overload declares no
         // exceptions.
         throw new RuntimeException(e.getMessage());
      }
      params = instance;
   }

   protected void
   engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
      throws InvalidAlgorithmParameterException 
   {
      if (genParamSpec instanceof GCMParameterSpec) {
         
         AlgorithmParameters instance;
         try {
            instance = AlgorithmParameters.getInstance(strings[1], IBMJCE.getInstance());
         }
         catch (NoSuchAlgorithmException e) {
            // GCM parameters are not available
            params = null;
            return;
         }
         try {
            instance.init(genParamSpec);
         }
         catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException();
         }
         params = instance;
      }
      else {
         // Any other spec type, including null, is rejected with an exception that carries no
         // message.
         throw new InvalidAlgorithmParameterException();
      }
   }

}
