package com.ibm.crypto.provider;

public final class RSACipher$RSAwithNoPad extends RSACipher
{

    public RSACipher$RSAwithNoPad()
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
				mask = 35;
				break;
			case 1:
				mask = 102;
				break;
			case 2:
				mask = 56;
				break;
			case 3:
				mask = 31;
				break;
			default:
				mask = 82;
				break;
			}
			chars[pos] = (char)(chars[pos] ^ mask);
		}
		ALGORITHM = new String(chars).intern();
	}

    private static final String ALGORITHM;
}
