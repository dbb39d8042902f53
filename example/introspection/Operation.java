package introspection;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.std.introspection.OperationTypes;

import java.util.Set;

/**
 * Client binding of the operation introspection service, as generated bindings hold it.
 */
public interface Operation extends Service {

    /**
     * @return the ids of the service's operations
     * @throws com.vmware.vapi.std.errors.NotFound when there is no such service
     */
    Set<String> list(String serviceId);

    /**
     * @return the description of the operation
     * @throws com.vmware.vapi.std.errors.NotFound when there is no such service or operation
     */
    OperationTypes.Info get(String serviceId, String operationId);
}
