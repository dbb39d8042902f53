/*
 * Implements Operation by packing each Java argument into a StructValue named after the
 * operation's input definition. Each field is converted by the shared TypeConverter against that
 * definition's declared field type. The stub then passes the operation name, the input, the output
 * type and the error list to the inherited invoke. The service id given to the Stub constructor
 * directs both list and get to the operation introspection service.
 */
package introspection;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.Stub;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.std.errors.StructDefinitions;
import com.vmware.vapi.std.introspection.OperationDefinitions;
import com.vmware.vapi.std.introspection.OperationTypes;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The stub of {@link Operation}, made by the StubFactory.
 */
public class OperationStub extends Stub implements Operation {
    /**
     * The single error type that both list and get declare, passed to invoke with each call; both
     * operations share this one immutable list.
     */
    private static final List<Type> ERRORS =
            Collections.<Type>singletonList(StructDefinitions.notFound);

    public OperationStub(ApiProvider provider, TypeConverter converter,
            StubConfigurationBase config) {
        super(provider, converter, config, "com.vmware.vapi.std.introspection.operation");
    }

    @Override
    public Set<String> list(String serviceId) {
        StructValue input = new StructValue(OperationDefinitions.__listInput.getName());
        // The field name must be one that __listInput declares, because getField returns that
        // field's type for the conversion and returns null for an unknown name.
        input.setField("service_id", converter.convertToVapi(serviceId,
                OperationDefinitions.__listInput.getField("service_id")));
        return invoke("list", input, OperationDefinitions.__listOutput, ERRORS);
    }

    @Override
    public OperationTypes.Info get(String serviceId, String operationId) {
        StructValue input = new StructValue(OperationDefinitions.__getInput.getName());
        input.setField("service_id", converter.convertToVapi(serviceId,
                OperationDefinitions.__getInput.getField("service_id")));
        // get needs both ids; for example, main passes the first service id and "get".
        input.setField("operation_id", converter.convertToVapi(operationId,
                OperationDefinitions.__getInput.getField("operation_id")));
        return invoke("get", input, OperationDefinitions.__getOutput, ERRORS);
    }
}
