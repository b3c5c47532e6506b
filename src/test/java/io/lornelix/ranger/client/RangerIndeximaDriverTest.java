/*
 * Checks the grant decisions of RangerIndeximaDriver against the policy data its properties point
 * to. Each driver reads driver.properties from the classpath and then overrides servicetype, so a
 * second service type, lornelixdown, can be built for a driver expected to refuse everything.
 * Schemas and tables come from Schema and VTable, where building a VTable adds it to its schema's
 * table list, so a schema's answer can change as tables are created. Tests that set JVM system
 * properties clear them in finally blocks so later tests see none.
 */
package io.lornelix.ranger.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.lornelix.Schema;
import io.lornelix.VTable;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class RangerIndeximaDriverTest {

    private static final Set<String> NO_GROUPS = Collections.emptySet();
    /**
     * Built once for the whole class and shared by every test, so no test may depend on a fresh
     * driver.
     */
    private static RangerIndeximaDriver driver;

    @BeforeClass
    public static void construct() throws Exception {
        driver = newDriver();
    }

    private static RangerIndeximaDriver newDriver() throws Exception {
        return newDriver("lornelix");
    }

    /**
     * The file is reloaded on each call and servicetype is set after loading, so the argument
     * always wins over any value in the file.
     */
    private static RangerIndeximaDriver newDriver(String serviceType) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = RangerIndeximaDriverTest.class.getClassLoader().getResourceAsStream("driver.properties")) {
            properties.load(in);
        }
        properties.setProperty("servicetype", serviceType);
        return new RangerIndeximaDriver(properties);
    }

    private static Set<String> names(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void warehouseIsGrantedOnlyByItsPolicy() {
        // The three-argument form names no schema or table, so only the user, groups and privilege
        // decide.
        assertTrue(driver.isGranted("alice", NO_GROUPS, 128));
        assertFalse(driver.isGranted("bob", NO_GROUPS, 128));
    }

    @Test
    public void schemaIsGrantedByGroupPolicyOrSelectOnOneOfItsTables() {
        // The schema has no tables, so this grant can only come from a policy on the analysts
        // group.
        assertTrue(driver.isGranted("carol", names("analysts"), 2, new Schema("sales")));

        Schema sales = new Schema("sales");
        new VTable(sales, "customers");
        // With customers as its only table, bob is refused on the schema.
        assertFalse(driver.isGranted("bob", NO_GROUPS, 1, sales));
        new VTable(sales, "orders");
        // Same schema object, now also holding orders: the answer flips, so the driver must read
        // the table list at call time.
        assertTrue(driver.isGranted("bob", NO_GROUPS, 1, sales));
    }

    @Test
    public void tableIsGrantedOnlyWhenEveryColumnIs() {
        VTable orders = new VTable(new Schema("sales"), "orders");
        // An empty column set counts as granted.
        assertTrue(driver.isGranted("bob", NO_GROUPS, 1, orders, names()));
        assertTrue(driver.isGranted("bob", NO_GROUPS, 1, orders, names("id", "amount")));
        // One ungranted column refuses the whole request, although id alone passed above.
        assertFalse(driver.isGranted("bob", NO_GROUPS, 1, orders, names("id", "secret")));
    }

    @Test
    public void everyRequestIsRefusedWhileNoPoliciesAreLoaded() throws Exception {
        // A separate driver, leaving the shared one untouched.
        RangerIndeximaDriver down = newDriver("lornelixdown");
        Schema sales = new Schema("sales");
        new VTable(sales, "orders");
        assertFalse(down.isGranted("alice", NO_GROUPS, 128));
        assertFalse(down.isGranted("bob", NO_GROUPS, 1, sales));
    }

    @Test
    public void constructionChecksLoginFileAndKeepsSubjectCredsOnly() throws Exception {
        // Set before construction so the assertion after the try block can show construction left
        // it as true.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
        System.setProperty("java.security.auth.login.config", "/nonexistent/jaas.conf");
        try {
            newDriver();
            fail("an unreadable login file must refuse construction");
        } catch (Exception e) {
            // The whole message is compared, so any change to its wording fails this test.
            assertEquals("Unable to read file (/nonexistent/jaas.conf) specified by property (java.security.auth.login.config)", e.getMessage());
        } finally {
            // Cleared even on failure, otherwise every later driver construction would hit the
            // same unreadable file.
            System.clearProperty("java.security.auth.login.config");
        }
        assertEquals("true", System.getProperty("javax.security.auth.useSubjectCredsOnly"));
        System.clearProperty("javax.security.auth.useSubjectCredsOnly");
    }

    @Test
    public void limitedUsersComeFromHostSetting() {
        // Set after the shared driver was built, so the driver is expected to look limited users
        // up on each call.
        System.setProperty("limited.users", "dave,erin");
        try {
            assertTrue(driver.isLimited("erin"));
            assertFalse(driver.isLimited("alice"));
        } finally {
            System.clearProperty("limited.users");
        }
    }
}
