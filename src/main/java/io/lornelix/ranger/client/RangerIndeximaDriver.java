/*
 * Answers privilege checks by turning a numeric privilege and a warehouse, schema, table or column
 * target into Apache Ranger access requests, which the Ranger plugin then evaluates. The
 * constructor starts the plugin, puts back the subject-creds-only system property, and then checks
 * that the JAAS login file can be read. Each isGranted overload builds its request through a
 * buildRequest overload: the privilege goes through OP_MAPPING, prepareRequest fills in the user,
 * groups and host IP, and the resource keys are set. Access is granted only on a determined allow.
 * The role and privilege-listing methods just log a warning, and some also return an empty list.
 */
package io.lornelix.ranger.client;

import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.admin.privilege.api.PrivilegeAPI;
import io.lornelix.conf.UserPrivilegeConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.ranger.plugin.audit.RangerDefaultAuditHandler;
import org.apache.ranger.plugin.policyengine.RangerAccessRequest;
import org.apache.ranger.plugin.policyengine.RangerAccessRequestImpl;
import org.apache.ranger.plugin.policyengine.RangerAccessResourceImpl;
import org.apache.ranger.plugin.policyengine.RangerAccessResult;

public class RangerIndeximaDriver implements PrivilegeAPI {

    private static final String WAREHOUSE_KEY = "warehouse";
    private static final String SCHEMA_KEY = "schema";
    private final static String DATABASE_KEY = "database";
    private final static String TABLE_KEY = "table";
    private final static String COLUMN_KEY = "column";
    /**
     * Maps single privilege values to Ranger access type names. A value not in the map, such as 3
     * (SELECT plus INSERT) or 32, gives a null access type.
     */
    private final static Map<Integer, String> OP_MAPPING = new HashMap<>();

    private final static String SERVICE_TYPE = "servicetype";
    private final static String APPID = "appid";
    private final static String HOSTIP = "hostip";

    /**
     * Fixed warehouse name used as the resource for checks made without a schema or table.
     */
    private final static String WAREHOUSE_VALUE = "default";

    private final static String JAVA_SECURITY_AUTH_LOGIN = "java.security.auth.login.config";
    private final static String JAVA_USE_SUBJECTCREDSONLY = "javax.security.auth.useSubjectCredsOnly";

    static {
        OP_MAPPING.put(1, "SELECT");
        OP_MAPPING.put(2, "INSERT");
        OP_MAPPING.put(4, "DELETE");
        OP_MAPPING.put(8, "UPDATE");
        OP_MAPPING.put(16, "OWNER");
        OP_MAPPING.put(64, "MONITOR_QUERIES");
        OP_MAPPING.put(128, "MONITOR_ADMIN");
        OP_MAPPING.put(256, "MONITOR_ANALYZER");
    }

    private static final Logger LOGGER = Logger.getLogger(RangerIndeximaDriver.class);

    private final RangerIndeximaPlugin plugin;
    private final String hostip;

    /**
     * Reads the servicetype, appid and hostip properties, and any of them that is missing becomes
     * null. The order matters: the property value is captured, the plugin is initialized, the
     * property is restored, and only then is the JAAS file checked.
     */
    public RangerIndeximaDriver(Properties properties) throws Exception {
        this.hostip = properties.getProperty(HOSTIP);
        this.plugin = new RangerIndeximaPlugin(properties.getProperty(SERVICE_TYPE), properties.getProperty(APPID));
        // Captured before init so that cleanKerberosEnv can put the earlier value back afterwards.
        String subjectCredsOnlyValue = System.getProperty(JAVA_USE_SUBJECTCREDSONLY);

        this.plugin.init();
        cleanKerberosEnv(subjectCredsOnlyValue);
        // This can throw after the plugin has already been initialized.
        checkConfiguration();
    }

    /**
     * A null argument means the property was absent, so it is removed rather than set to some
     * value.
     */
    private void cleanKerberosEnv(String subjectCredsOnlyValue) {
        // Restore the value the property had before the plugin was initialized
        if (subjectCredsOnlyValue == null) {
            System.getProperties().remove(JAVA_USE_SUBJECTCREDSONLY);
        } else {
            System.setProperty(JAVA_USE_SUBJECTCREDSONLY, subjectCredsOnlyValue);
        }
    }

    /**
     * Warehouse-level check against the resource warehouse=default. The mapped access type is sent
     * as is, with no "_any" substitution.
     */
    public boolean isGranted(String user, Set<String> groups, int privilege) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isGranted: (" + user + ") + (" + privilege + ")");
        }

        // A new audit handler is created for every call, so no audit state is shared between
        // checks.
        RangerDefaultAuditHandler audit = new RangerDefaultAuditHandler();
        RangerAccessRequest req = buildRequest(user, groups, privilege);

        RangerAccessResult result = plugin.isAccessAllowed(req, audit);

        // Only an explicit, determined allow grants access. A request with no matching policy is
        // refused, and so is every request while no policies are loaded.
        if (result != null && result.getIsAccessDetermined() && result.getIsAllowed()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("isGranted: (" + user + ") + (" + privilege + ") " + true);
            }

            return true;
        }

        return false;
    }

    /**
     * Schema-level check. A plain SELECT is sent as "_any" on the schema resource, and other
     * privileges only get the direct check.
     */
    public boolean isGranted(String user, Set<String> groups, int privilege, Schema schema) {
        RangerDefaultAuditHandler audit = new RangerDefaultAuditHandler();
        RangerAccessRequest req = buildRequest(user, groups, privilege, schema);
        RangerAccessResult result = plugin.isAccessAllowed(req, audit);

        if (result != null && result.getIsAccessDetermined() && result.getIsAllowed()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("isGranted: (" + user + ") + (" + privilege + ") " + true);
            }

            return true;
        }

        // SELECT on a schema is granted when at least one of its tables can be selected
        if (privilege == 1) {
            // Each table is checked with an empty column set, so it goes through the whole-table
            // path. A schema with no tables is refused here.
            for (VTable t : schema.getTables()) {
                if (this.isGranted(user, groups, privilege, t, new HashSet<String>())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With no columns, one table-level request decides. Otherwise every column must be allowed:
     * for columns {a, b} with a allowed and b refused, the result is false.
     */
    public boolean isGranted(String user, Set<String> groups, int privilege, VTable vtable, Set<String> columns) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isGranted: (" + user + ") + (" + privilege + ")  on (" + (vtable!=null?vtable.getName():"") + " " + columns);
        }

        RangerDefaultAuditHandler audit = new RangerDefaultAuditHandler();

        // The columns set must not be null, and an empty set means the whole table.
        if (columns.isEmpty()) {
            RangerAccessRequest req = buildRequest(user, groups, privilege, vtable);
            RangerAccessResult result = plugin.isAccessAllowed(req, audit);

            if (result != null && result.getIsAccessDetermined() && result.getIsAllowed()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("isGranted: (" + user + ") + (" + privilege + ") " + true);
                }

                return true;
            }

            return false;
        }

        for (String column : columns) {
            // The schema comes from vtable, so vtable must be non-null on the column path.
            RangerAccessRequest req = buildRequest(user, groups, privilege, vtable.getSchema(), vtable, column);
            try{
                RangerAccessResult result = plugin.isAccessAllowed(req, audit);
                // A null result throws inside the try, and the catch turns that into a refusal.
                if (result.getIsAccessDetermined() && result.getIsAllowed()) {
                    continue;
                }

                return false;
            }catch(Exception e){
                LOGGER.fatal("Unable to retrieve privilege", e);
                return false;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isGranted: (" + user + ") + (" + privilege + ") " + true);
        }

        // Reached only when every requested column passed.
        return true;
    }

    /**
     * No user is treated as an admin by this driver.
     */
    @Override
    public boolean isAdmin(String user) {
        return false;
    }

    @Override
    public void grantUserRole(String user, String[] roles) throws IOException {
        LOGGER.warn("grantUserRole: use the ranger interface");
    }

    @Override
    public void revokeUserRole(String user, String[] roles) throws IOException {
        LOGGER.warn("revokeUserRole: use the ranger interface");
    }

    public List<String> getUserRoles(String user) {
        LOGGER.warn("getUserRoles: use the ranger interface");
        // Returns the raw shared empty list, so callers cannot add to it.
        return Collections.EMPTY_LIST;
    }

    public List<String> getRoleUsers(String role) {
        LOGGER.warn("getRoleUsers: use the ranger interface");
        return Collections.EMPTY_LIST;
    }

    public List<String> getAllRoles() {
        LOGGER.warn("getAllRoles: use the ranger interface");
        return Collections.EMPTY_LIST;
    }

    @Override
    public boolean isLimited(String user) {
        // Delegates to the static configuration instead of Ranger.
        return UserPrivilegeConfiguration.isUserLimited(user);
    }

    @Override
    public void getPrivileges(VTable vtable, List<Object[]> res, String currentUser) {
        LOGGER.warn("getPrivileges: use the ranger interface");
    }

    @Override
    public void getPrivileges(Schema schema, List<Object[]> res, String currentUser) {
        LOGGER.warn("getPrivileges on schema: use the ranger interface");
    }

    @Override
    public void getPrivileges(List<Object[]> res, String currentUser) {
        LOGGER.warn("getPrivileges on warehouse: use the ranger interface");
    }

    /**
     * Does nothing, since admin roles are not kept here.
     */
    @Override
    public void clearUsersInAdminRole() {

    }

    @Override
    public void addUserInAdminRole(String user) {

    }

    /**
     * Uses the table's own schema and sends no column, so a table-level SELECT becomes "_any".
     */
    private RangerAccessRequest buildRequest(String user, Set<String> groups, int privilege, VTable vtable) {
        return buildRequest(user, groups, privilege, vtable.getSchema(), vtable, null);
    }

    private RangerAccessRequest buildRequest(String user, Set<String> groups, int privilege, Schema schema) {
        return buildRequest(user, groups, privilege, schema, null, null);
    }

    /**
     * A SELECT with no column, on a schema or a table, is sent as "_any". A column-level SELECT
     * and every other type use the mapped name.
     */
    private RangerAccessRequest buildRequest(String user, Set<String> groups, int privilege, Schema schema, VTable vtable, String column) {
        RangerAccessRequestImpl request = new RangerAccessRequestImpl();
        String accessType = OP_MAPPING.get(privilege);
        if ("SELECT".equals(accessType) && column == null) {
            request.setAccessType("_any");
        } else {
            request.setAccessType(accessType);
        }
        prepareRequest(request, user, groups);
        // The request data carries the column name, or an empty string when the request is for a
        // schema or table.
        request.setRequestData((column == null) ? "" : column);

        RangerAccessResourceImpl resource = new RangerAccessResourceImpl();

        // A schema-only resource uses the "schema" key. A table resource puts the schema name
        // under "database", adds the table, and adds the column when one is given.
        if (vtable == null) {
            resource.setValue(SCHEMA_KEY, schema.getName());
        } else {
            resource.setValue(DATABASE_KEY, schema.getName());
            resource.setValue(TABLE_KEY, vtable.getName());
            if (column != null) {
                resource.setValue(COLUMN_KEY, column);
            }
        }

        // The resource gets its service definition from the plugin, which was initialized in the
        // constructor.
        resource.setServiceDef(plugin.getServiceDef());
        request.setResource(resource);

        return request;
    }

    /**
     * Warehouse requests carry no request data and keep the mapped access type, even for SELECT.
     */
    private RangerAccessRequest buildRequest(String user, Set<String> groups, int privilege) {
        RangerAccessRequestImpl request = new RangerAccessRequestImpl();
        String accessType = OP_MAPPING.get(privilege);
        request.setAccessType(accessType);
        prepareRequest(request, user, groups);

        RangerAccessResourceImpl resource = new RangerAccessResourceImpl();

        resource.setValue(WAREHOUSE_KEY, WAREHOUSE_VALUE);

        resource.setServiceDef(plugin.getServiceDef());
        request.setResource(resource);

        return request;
    }

    /**
     * The action is copied from the access type, so this must run after setAccessType.
     */
    private void prepareRequest(RangerAccessRequestImpl request, String user, Set<String> groups) {
        request.setUser(user);
        request.setUserGroups(groups);
        request.setClientIPAddress(hostip);
        // For example, a schema SELECT gets the action "_any", while privilege 2 gets "INSERT".
        request.setAction(request.getAccessType());
    }

    /**
     * Passes when the property is unset. Throws only when a path is given that does not exist or
     * cannot be read.
     */
    private void checkConfiguration() throws Exception {
        String property = System.getProperty(JAVA_SECURITY_AUTH_LOGIN);
        if (property != null) {
            File file = new File(property);

            if (!file.exists() || !file.canRead()) {
                throw new Exception("Unable to read file (" + property + ") specified by property (" + JAVA_SECURITY_AUTH_LOGIN + ")");
            }
        }
    }

    /**
     * Always true, so callers pass group membership in with each request.
     */
    public boolean handleGroup() {
        return true;
    }
}
