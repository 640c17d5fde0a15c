package pax.util;

import com.pax.api.PosSideException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/*
 * Stand-in for pax.util.RpcClient, the terminal's client of its system RPC service shared by the
 * com.pax.api managers: one connection with one lock (mLock); each manager registers with
 * synManagersStatus(manager, true) and leaves with false; finalize() closes the connection once
 * no manager is left, and the next getInstance() opens a new one.
 */
public class RpcClient {
    private static RpcClient instance;
    private static final Set<Object> managers = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Serializes the native calls of all managers that share this connection. */
    public final Object mLock = new Object();

    private RpcClient() {
    }

    public static synchronized RpcClient getInstance() throws PosSideException {
        if (instance == null) {
            instance = new RpcClient();
        }
        return instance;
    }

    public static synchronized void synManagersStatus(Object manager, boolean alive) {
        if (alive) {
            managers.add(manager);
        } else {
            managers.remove(manager);
        }
    }

    @Override
    public void finalize() {
        synchronized (RpcClient.class) {
            if (managers.isEmpty() && instance == this) {
                instance = null;
            }
        }
    }
}
