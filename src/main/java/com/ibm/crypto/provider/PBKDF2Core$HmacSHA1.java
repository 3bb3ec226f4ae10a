package com.ibm.crypto.provider;

// Referenced classes of package com.ibm.crypto.provider:
//            aS

public final class PBKDF2Core$HmacSHA1 extends PBKDF2Core
{

    public PBKDF2Core$HmacSHA1()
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
                chars[j] = (char)(chars[j] ^ 0x50);
                break;

            case 1: // '\001'
                chars[j] = (char)(chars[j] ^ 0x57);
                break;

            case 2: // '\002'
                chars[j] = (char)(chars[j] ^ 0x26);
                break;

            case 3: // '\003'
                chars[j] = (char)(chars[j] ^ 0x3d);
                break;

            case 4: // '\004'
                chars[j] = (char)(chars[j] ^ 0x78);
                break;
            }
        }

        algorithmName = (new String(chars)).intern();
    }
}
