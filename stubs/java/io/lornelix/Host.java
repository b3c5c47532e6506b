// Does the host engine's part: loads the driver as the host does and asks it one question.
// Usage: <user> <groups> <privilege> [<schema>[.<table>] [<names>]]
package io.lornelix;

import io.lornelix.ranger.client.RangerIndeximaDriver;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class Host {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("driver.properties")) {
            properties.load(in);
        }
        RangerIndeximaDriver driver = new RangerIndeximaDriver(properties);

        String user = args[0];
        Set<String> groups = names(args[1]);
        int privilege = Integer.parseInt(args[2]);
        Set<String> names = names(args.length > 4 ? args[4] : "-");
        boolean granted;
        if (args.length < 4) {
            granted = driver.isGranted(user, groups, privilege);
        } else if (!args[3].contains(".")) {
            Schema schema = new Schema(args[3]);
            for (String table : names) {
                new VTable(schema, table);
            }
            granted = driver.isGranted(user, groups, privilege, schema);
        } else {
            String[] parts = args[3].split("\\.", 2);
            granted = driver.isGranted(user, groups, privilege, new VTable(new Schema(parts[0]), parts[1]), names);
        }
        System.out.println(granted ? "granted" : "refused");
        System.out.println("limited: " + driver.isLimited(user));
    }

    private static Set<String> names(String list) {
        return "-".equals(list) ? new HashSet<String>() : new HashSet<>(Arrays.asList(list.split(",")));
    }
}
