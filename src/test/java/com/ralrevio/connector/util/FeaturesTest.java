/*
 * Checks the static feature flags. A flag is switched on by passing its UUID string to enable, and
 * the firmware check and upgrade queries for a product need both a flag shared by all products and
 * one for that product. The flag set is reached by reflection, emptied before each test and
 * refilled afterwards. Flags the tests describe as on by default still read as on after the set is
 * emptied.
 */
package com.ralrevio.connector.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.conn.connections.params.ProductType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    /**
     * This is the live set inside Features, not a copy, so clearing it or adding to it here
     * changes what Features sees.
     */
    private Set<Features.Type> enabled;
    private Set<Features.Type> before;

    /** The flags are static and can't be switched off: put them back as they were for the other tests. */
    @Before
    @SuppressWarnings("unchecked")
    public void keep() throws ReflectiveOperationException {
        Field field = Features.class.getDeclaredField("enabledTypes");
        field.setAccessible(true);
        enabled = (Set<Features.Type>) field.get(null);
        // EnumSet.copyOf throws IllegalArgumentException when given an empty collection that is
        // not itself an EnumSet.
        before = EnumSet.copyOf(enabled);
        // Emptied so that each test starts with no flags turned on by earlier enable calls.
        enabled.clear();
    }

    @After
    public void restore() {
        // Clearing first removes the flags this test switched on; the saved ones are then put
        // back.
        enabled.clear();
        enabled.addAll(before);
    }

    @Test
    public void flagsAreSwitchedOnByTheirUuidStrings() {
        assertFalse(Features.isEnabled(Features.Type.DISABLE_GOOGLE_ANALYTICS));
        // A leading space doesn't stop the string from matching its flag.
        assertTrue(Features.enable(" b0c50008-88b0-4fcf-9ca6-dac54f0813ee"));
        assertTrue(Features.isEnabled(Features.Type.DISABLE_GOOGLE_ANALYTICS));
        assertTrue(Features.isEnabled(Features.Type.FIRMWARE_CHECK_POST_SDK18)); // on by default

        // A well-formed UUID that names no flag, and the first part of a known one, both give
        // false.
        assertFalse(Features.enable("00000000-0000-0000-0000-000000000000"));
        assertFalse(Features.enable("b0c50008"));
    }

    @Test
    public void firmwareCheckAndUpgradeNeedTheSdkFlagAndTheProductsOwn() {
        assertTrue(Features.isFirmwareCheckEnabled(ProductType.MAGELLAN_ECHO)); // both of its flags are on by default
        // Without its own flag this product's check stays off, even though the shared flag is on.
        assertFalse(Features.isFirmwareCheckEnabled(ProductType.STAGES_POWER));
        assertTrue(Features.enable("46626f53-a3cd-4461-91a7-259dca95c703")); // FIRMWARE_CHECK_STAGES
        assertTrue(Features.isFirmwareCheckEnabled(ProductType.STAGES_POWER));
        // UNKNOWN stays off even after the enable above.
        assertFalse(Features.isFirmwareCheckEnabled(ProductType.UNKNOWN));

        assertTrue(Features.enable("15088c8b-d717-4785-b98e-ef17b4c49be2")); // FIRMWARE_UPGRADE_ECHO
        // The product's upgrade flag alone is not enough; the shared upgrade flag is needed too.
        assertFalse(Features.isFirmwareUpgradeEnabled(ProductType.MAGELLAN_ECHO));
        assertTrue(Features.enable("261116d1-2edb-42a4-94aa-dfcf0326bf62")); // FIRMWARE_UPGRADE_POST_SDK18
        assertTrue(Features.isFirmwareUpgradeEnabled(ProductType.MAGELLAN_ECHO));
        // The flags switched on here leave another product's upgrade off.
        assertFalse(Features.isFirmwareUpgradeEnabled(ProductType.MAGELLAN_BOISE));
    }
}
