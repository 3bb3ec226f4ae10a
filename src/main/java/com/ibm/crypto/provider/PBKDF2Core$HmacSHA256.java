package com.ibm.crypto.provider;

// Referenced classes of package com.ibm.crypto.provider:
//            aS

public final class PBKDF2Core$HmacSHA256 extends PBKDF2Core
{

    public PBKDF2Core$HmacSHA256()
    {
        super(algorithmName);
    }

    private static final String algorithmName;

    static 
    {
        char chars[] = "".toCharArray();
        int i = chars.length;
        for(int j = 0; j < i; j++)
        {
            switch(j % 5)
            {
            case 0: // '\0'
                chars[j] = (char)(chars[j] ^ 0x6a);
                break;

            case 1: // '\001'
                chars[j] = (char)(chars[j] ^ 0x36);
                break;

            case 2: // '\002'
                chars[j] = (char)(chars[j] ^ 0x69);
                break;

            case 3: // '\003'
                chars[j] = (char)(chars[j] ^ 1);
                break;

            case 4: // '\004'
                chars[j] = (char)(chars[j] ^ 0x57);
                break;
            }
        }

        algorithmName = (new String(chars)).intern();
    }
}
