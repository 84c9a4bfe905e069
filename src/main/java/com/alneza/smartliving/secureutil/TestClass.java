/*
 * Runs AESUserData from the command line. It derives a key from a fixed 12-digit hex string, first
 * without and then with a counter value. For each key it encrypts "Hello World", prints the hex
 * ciphertext and decrypts it again, but only when isEncryptedData accepts it.
 */
package com.alneza.smartliving.secureutil;

public class TestClass {

    public static void main(String args[])
    {
        // secretKey is passed as getKey's address argument and saltKey as its counter, so the
        // second key comes from "aabbccddeeff001122334455".
        final String secretKey = "aabbccddeeff",saltKey = "001122334455";

        String originalString = "Hello World";
        System.out.println("String to be encrypted : "+originalString);

        String myKey = AESUserData.getKey(secretKey,null);
        String encryptedString = AESUserData.encrypt(originalString, myKey) ;
        System.out.println(encryptedString);
        // On success the ciphertext is 32 hex characters and passes this check. A failed encrypt
        // returns "Hello World", which fails it.
        if(AESUserData.isEncryptedData(encryptedString)) {
            String decryptedString = AESUserData.decrypt(encryptedString, myKey);
            System.out.println(decryptedString);
        }
        myKey = AESUserData.getKey(secretKey,saltKey);
        encryptedString = AESUserData.encrypt(originalString, myKey) ;
        System.out.println(encryptedString);
        if(AESUserData.isEncryptedData(encryptedString)){
            String decryptedString2 = AESUserData.decrypt(encryptedString, myKey);
            System.out.println(decryptedString2);
        }
    }
}
