/*
 * Computes a decimal validation code from strings that are upper-cased and joined with no
 * separator, so "12","88" and "1288" give the same code. Each character is folded into a running
 * multiply-and-XOR value. The three-value overload turns its inputs into such strings first, and
 * convertToHex rewrites a code in hex.
 */
package com.dorlera.security;

/**
 * A class that generates a validation code for the value registration id, final percentage, and pass/fail string.
 *
 */
public class ValidationCodeGenerator {


    public static void main(String[] args) {
        System.out.println(getValidationCode(args));
    }

    private ValidationCodeGenerator() {
    }

    public static String getValidationCode(String[] args) {
        if (args == null) {
            throw new IllegalArgumentException("Null: args");
        }
        if (args.length == 0) {
            throw new IllegalArgumentException("Empty Array: args");
        }
        // t starts at 78537. Before each character, a t above 0x1ffffff is XORed into result and
        // reset. Products wrap on int overflow, and a negative t never triggers that reset. For
        // "A": ch is 33, t becomes 2591721 ^ 33 = 2591688, so the method returns "2591688".
        int C = 78537;
        int t = C;
        int result = 0;
        String str = "";
        for (String arg : args) {
            str += arg.toUpperCase();
        }
        if ( str.length() == 0 ) {
            throw new IllegalArgumentException("Zero Length: args");
        }
        for (int i = 0; i < str.length(); i++) {
            int ch = str.charAt(i) - 32; /* offset so that a space maps to 0 */
            if (t > 0x1ffffff) {
                result = result ^ t;
                t = C;
            }
            t = t * ch;
            t = t ^ ch;
        }
        return String.valueOf(result ^ t);
    }

    public static String getValidationCode(Integer registrationID, Double score, String grade) {
        if (registrationID == null) {
            throw new IllegalArgumentException("Null: registrationID");
        }
        if (score == null) {
            throw new IllegalArgumentException("Null: score");
        }
        if (grade == null) {
            throw new IllegalArgumentException("Null: grade");
        }
        // The score is rounded as a float, so 87.5 becomes "88".
        return getValidationCode(new String[]{registrationID.toString(), String.valueOf(Math.round(score.floatValue())), grade});
    }

    /**
     * A negative code gives eight two's-complement hex digits. Every '0' becomes '9', so 256 turns
     * into "100" and then "199".
     */
    public static String convertToHex(String hash){
        int j = Integer.parseInt(hash);
        String hex = Integer.toHexString(j);
        hex = hex.replace('0', '9');
        return hex;
    }
}
