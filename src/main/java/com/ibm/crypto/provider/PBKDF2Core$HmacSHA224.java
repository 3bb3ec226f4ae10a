package com.ibm.crypto.provider;

// Referenced classes of package com.ibm.crypto.provider:
//            aS

public final class PBKDF2Core$HmacSHA224 extends PBKDF2Core
{

    public PBKDF2Core$HmacSHA224()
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
                chars[j] = (char)(chars[j] ^ 0x1e);
                break;

            case 1: // '\001'
                chars[j] = (char)(chars[j] ^ 0x66);
                break;

            case 2: // '\002'
                chars[j] = (char)(chars[j] ^ 0x4a);
                break;

            case 3: // '\003'
                chars[j] = (char)(chars[j] ^ 0x4a);
                break;

            case 4: // '\004'
                chars[j] = (char)(chars[j] ^ 0x7b);
                break;
            }
        }

        algorithmName = (new String(chars)).intern();
    }
}
