/*
 * Turns text between readable form and a stored form. decrypt and decryptFolder return their input
 * unchanged. encodeString moves every char up by 7, then writes the default-charset bytes as hex
 * digits, and decodeString undoes that by reading the hex back into bytes and moving every char
 * down by 7. hexToString and hexToBytes pass null through, so decodeString returns null for null
 * input.
 */
package com.raltetra.bible;

import org.apache.commons.codec.binary.Hex;

public class Decryptor {

    /**
     * Hands the text on unchanged: the data this build ships is plain (the hidden transform of
     * chapter texts, book, file and folder names is not written here).
     */
    public static String decrypt(String s) {
        return s;
    }

    /** The audio folder name, handed on unchanged like {@link #decrypt}. */
    public static String decryptFolder(String s) {
        return s;
    }

    /**
     * Example: "48" reads as byte 0x48, which is the String "H" (char 72), and unshifting gives
     * "A" (char 65).
     */
    public static String decodeString(String str){
        String newStr ;
        newStr = hexToString(str);
        if(newStr!=null){
            newStr = unshiftChars(newStr);

        }else{
            return null;
        }
        return newStr;
    }

    public static String hexToString(String str){
        String newStr;
        byte[] bytes = hexToBytes(str);
        if(bytes!=null){
            newStr= new String(bytes);
        }else{
            return null;
        }
        return newStr;
    }

    public static String unshiftChars(String str){
        char[] newStr = new char[str.length()];
        for(int i=0 ; i< str.length();i++){
            char current = str.charAt(i);
            // The subtraction is done on int and cast back, so a char below 7 wraps to the top of
            // the 16-bit range; shiftChars wraps the same way at the top.
            newStr[i]=(char)(current-7);
        }
        return String.valueOf(newStr);
    }

    public static String encodeString(String str) {
        String newStr = str;

        newStr = shiftChars(newStr);
        newStr = base64Encode(newStr);
        return newStr;
    }

    public static String base64Encode(String str) {
        String newStr;
        // encodeHex gives lowercase hex, two digits per byte of the default-charset encoding,
        // which is the form hexToBytes reads back.
        newStr = String.valueOf(Hex.encodeHex(str.getBytes()));
        return newStr;
    }

    public static String shiftChars(String str) {
        char[] newStr = new char[str.length()];
        for(int i=0 ; i<str.length() ; i++){
            char current = str.charAt(i);
            newStr[i] = (char) (current + 7);
        }
        return String.valueOf(newStr);
    }

    public static byte[] hexToBytes(String str){
        if (str == null) {
            return null;
        } else {
            // Length is halved rounding down and the loop stops before the final char, so an odd
            // trailing digit is dropped: "ABC" yields the single byte 0xAB.
            byte[] byteStr = new byte[str.length() / 2];
            for (int i = 0; i < str.length() - 1; i = i + 2) {
                byte converted = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                        + Character.digit(str.charAt(i + 1), 16));
                byteStr[i / 2] = converted;
            }
            return byteStr;
        }
    }
}
