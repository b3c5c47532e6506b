// Stand-in for the host engine's privilege interface: the methods the driver overrides.
package io.lornelix.admin.privilege.api;

import io.lornelix.Schema;
import io.lornelix.VTable;

import java.io.IOException;
import java.util.List;

public interface PrivilegeAPI {

    boolean isAdmin(String user);

    void grantUserRole(String user, String[] roles) throws IOException;

    void revokeUserRole(String user, String[] roles) throws IOException;

    boolean isLimited(String user);

    void getPrivileges(VTable vtable, List<Object[]> res, String currentUser);

    void getPrivileges(Schema schema, List<Object[]> res, String currentUser);

    void getPrivileges(List<Object[]> res, String currentUser);

    void clearUsersInAdminRole();

    void addUserInAdminRole(String user);
}
