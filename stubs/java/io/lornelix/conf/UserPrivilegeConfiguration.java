// Stand-in for the host engine's user configuration: the users listed, comma-separated,
// in the host setting limited.users (a system property) are limited.
package io.lornelix.conf;

import java.util.Arrays;

public class UserPrivilegeConfiguration {

    public static boolean isUserLimited(String user) {
        return Arrays.asList(System.getProperty("limited.users", "").split("\\s*,\\s*")).contains(user);
    }
}
