/*
 * Extends Ranger's base plugin, passing service type and app id straight to its constructor.
 */
package io.lornelix.ranger.client;

import org.apache.ranger.plugin.service.RangerBasePlugin;

public class RangerIndeximaPlugin extends RangerBasePlugin {

    public RangerIndeximaPlugin(String serviceType, String appId) {
        super(serviceType, appId);
    }
}
