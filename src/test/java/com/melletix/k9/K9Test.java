package com.melletix.k9;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class K9Test {

    @Test
    public void programStartsWithItsApplication() {
        assertSame(RuntimeEnvironment.getApplication(), K9.app);
    }
}
