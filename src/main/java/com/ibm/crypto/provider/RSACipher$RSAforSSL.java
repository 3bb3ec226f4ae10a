package com.ibm.crypto.provider;

public final class RSACipher$RSAforSSL extends RSACipher
{

    public RSACipher$RSAforSSL()
    {
        super(ALGORITHM);
    }

    static {
		char chars[] = ("").toCharArray();
		for(int pos = 0; pos < chars.length; pos++)
		{
			int mask;
			switch(pos % 5)
			{
			case 0:
				mask = 63;
				break;
			case 1:
				mask = 32;
				break;
			case 2:
				mask = 89;
				break;
			case 3:
				mask = 51;
				break;
			default:
				mask = 54;
				break;
			}
			chars[pos] = (char)(chars[pos] ^ mask);
		}
		ALGORITHM = new String(chars).intern();
	}

    private static final String ALGORITHM;
}
