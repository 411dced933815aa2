/*
 * Pins the validation code for one registration, checks which input changes alter it, that main
 * prints the same code, and that empty or null input is refused.
 */
package com.dorlera.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ValidationCodeGeneratorTest {

    @Test
    public void sameInputSameCode() {
        String code = ValidationCodeGenerator.getValidationCode(new String[] {"12345", "88", "PASS"});
        assertEquals("916557622", code);
        // Case in the last value must not change the code.
        assertEquals(code, ValidationCodeGenerator.getValidationCode(new String[] {"12345", "88", "pass"}));
        // The numeric overload with 87.6 must give the same code as the string "88".
        assertEquals(code, ValidationCodeGenerator.getValidationCode(12345, 87.6, "PASS"));
        assertNotEquals(code, ValidationCodeGenerator.getValidationCode(new String[] {"12345", "88", "FAIL"}));
        // Integer.toHexString(916557622) is 36a18f36, which holds no 0, so here the expected text
        // equals the plain hex form.
        assertEquals(Integer.toHexString(916557622).replace('0', '9'), ValidationCodeGenerator.convertToHex(code));
    }

    @Test
    public void programPrintsTheCode() {
        PrintStream out = System.out;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(baos, true));
        try {
            ValidationCodeGenerator.main(new String[] {"12345", "88", "PASS"});
        } finally {
            System.setOut(out);
        }
        // trim drops any line break around the printed code.
        assertEquals("916557622", baos.toString().trim());
    }

    @Test
    public void emptyInputIsRefused() {
        // An empty array, an array of empty strings and a null array must all be refused.
        for (String[] args : new String[][] {{}, {"", ""}, null}) {
            try {
                ValidationCodeGenerator.getValidationCode(args);
                fail();
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
        try {
            ValidationCodeGenerator.getValidationCode(null, 1.0, "PASS");
            fail();
        } catch (IllegalArgumentException expected) {
            // The null registration ID is reported by name.
            assertEquals("Null: registrationID", expected.getMessage());
        }
    }
}
