// Stand-in for the layer host's module API: the service a module registers to answer JSON calls.
package kz.gov.pki.osgi.layer.api;

import java.util.Map;

@FunctionalInterface
public interface ModuleService {

    /**
     * Answers one call {"method": name, "args": [...]} with the module's JSON response.
     */
    String process(String jsonString, Map<String, String> headers);
}
