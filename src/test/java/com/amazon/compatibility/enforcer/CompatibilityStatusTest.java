/*
 * Tests that CompatibilityStatus maps its constants to integer codes and back, and that an unused
 * code yields null.
 */
package com.amazon.compatibility.enforcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CompatibilityStatusTest {
    @Test
    public void codeMapsBackToItsConstant() {
        assertEquals(2, CompatibilityStatus.ServiceUpdateRequired.getValue());
        assertEquals(CompatibilityStatus.ServiceMissing, CompatibilityStatus.fromValue(1));
    }

    @Test
    public void unknownCodeHasNoConstant() {
        // Code 3 has no constant, so fromValue returns null rather than throwing.
        assertNull(CompatibilityStatus.fromValue(3));
    }
}
