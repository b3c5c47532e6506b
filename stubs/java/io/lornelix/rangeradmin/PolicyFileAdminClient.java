// Stand-in for Ranger Admin: serves the policies of policies.json on the classpath, with the
// service definition of ranger-servicedef-lornelix.json, to the plugin's policy refresher.
package io.lornelix.rangeradmin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.ranger.admin.client.AbstractRangerAdminClient;
import org.apache.ranger.plugin.model.RangerServiceDef;
import org.apache.ranger.plugin.util.ServicePolicies;

public class PolicyFileAdminClient extends AbstractRangerAdminClient {

    /**
     * Ignores lastActivationTimeInMillis, which Ranger's REST admin client sends on to Ranger
     * Admin.
     */
    @Override
    public ServicePolicies getServicePoliciesIfUpdated(long lastKnownVersion, long lastActivationTimeInMillis) throws Exception {
        ServicePolicies policies = read("policies.json", ServicePolicies.class);
        if (policies.getPolicyVersion() == lastKnownVersion) {
            return null;
        }
        policies.setServiceDef(read("ranger-servicedef-lornelix.json", RangerServiceDef.class));
        return policies;
    }

    private <T> T read(String name, Class<T> type) throws Exception {
        try (Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        }
    }
}
