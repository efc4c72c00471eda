package ZenveRa;

/**
 * One parameter of a TDS RPC request: its name as sent (with the leading '@', or empty when the
 * client passes it by position) and its value read from the request.
 */
public class RpcParameter {
    public String name;
    public Object value;

    public RpcParameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
