package pl.meldetro.securephone.protect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AesPasswordTest {

    @Test
    public void protectedPinAcceptsTheSamePinAndRefusesAnother() throws Exception {
        byte[] stored = new AesPassword(new Password("1234")).encrypt();

        assertFalse(Arrays.equals(new Password("1234").encrypt(), stored));
        assertArrayEquals(stored, new AesPassword(new Password("1234")).encrypt());
        assertFalse(Arrays.equals(stored, new AesPassword(new Password("1235")).encrypt()));
        assertTrue(stored.length > 32);
    }
}
