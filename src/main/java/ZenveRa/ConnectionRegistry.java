package ZenveRa;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The providers a script connected while it ran; close releases those still open when it ends.
 */
public class ConnectionRegistry {
    private final List<Provider> providers = new ArrayList<>();

    public void register(Provider provider) {
        providers.add(provider);
    }

    public void close() throws SQLException {
        for (Provider provider : providers) {
            provider.release();
        }
        providers.clear();
    }
}
