/*
 * Subclass of SecretKeySpec that only forwards both constructors unchanged and adds no fields or
 * behavior.
 */
package com.lorlavel.tplib.model.internal.net;

import javax.crypto.spec.SecretKeySpec;

public class APIEYekSpec extends SecretKeySpec
{
    public APIEYekSpec(byte[] key, int offset, int len, String algorithm)
    {
        super(key, offset, len, algorithm);
    }

    public APIEYekSpec(byte[] key, String algorithm)
    {
        super(key, algorithm);
    }
}
