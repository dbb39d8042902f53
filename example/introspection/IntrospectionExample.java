/*
 * Runs the operation-introspection calls over a JSON-RPC ApiClient and a REST ApiClient against
 * one EndpointStandIn. For each client it prints the operation ids of the three services, the
 * description of the "get" operation of the first service, and the NotFound raised for an unknown
 * service. Each client makes its own Operation stub through createStub. After both clients are
 * closed and the EndpointStandIn is stopped, a new JSON-RPC client calls once more to show the
 * failure that reaches the caller.
 */
package introspection;

import com.vmware.vapi.internal.client.ApiClient;
import com.vmware.vapi.std.errors.NotFound;

import standin.EndpointStandIn;

/**
 * Lists and describes the operations of the introspection services through a JSON-RPC and a REST
 * client, against the endpoint stand-in.
 */
public final class IntrospectionExample {
    private static final String[] SERVICES = {"com.vmware.vapi.std.introspection.provider",
        "com.vmware.vapi.std.introspection.service", "com.vmware.vapi.std.introspection.operation"};

    private IntrospectionExample() {
    }

    public static void main(String[] args) throws Exception {
        EndpointStandIn standIn = new EndpointStandIn(0, EndpointStandIn.introspectionProvider());
        ApiClient jsonRpc = ApiClient.newJsonRpcApiClient(standIn.jsonRpcUrl());
        ApiClient rest = ApiClient.newRestApiClient(standIn.restUrl());
        for (ApiClient client : new ApiClient[] {jsonRpc, rest}) {
            // The loop runs over exactly these two clients, so an identity check is enough to
            // label each line of output.
            String name = client == jsonRpc ? "JSON-RPC" : "REST";
            Operation operation = client.createStub(Operation.class);
            for (String service : SERVICES) {
                System.out.println(name + ": operations of " + service + ": " + operation.list(service));
            }
            System.out.println(name + ": get of " + SERVICES[0] + ": " + operation.get(SERVICES[0], "get"));
            try {
                // Expected to raise NotFound, as declared on Operation.list; the returned set is
                // not used.
                operation.list("com.example.unknown");
            } catch (NotFound e) {
                System.out.println(name + ": unknown service: " + e);
            }
        }
        jsonRpc.close();
        rest.close();
        standIn.stop();

        // Created only after stop, so its call is expected to fail; it is caught as any
        // RuntimeException and the client is closed in finally whether or not the call throws.
        ApiClient late = ApiClient.newJsonRpcApiClient(standIn.jsonRpcUrl());
        try {
            late.createStub(Operation.class).list(SERVICES[0]);
        } catch (RuntimeException e) {
            System.out.println("Call to the stopped stand-in failed:");
            e.printStackTrace(System.out);
        } finally {
            late.close();
        }
    }
}
