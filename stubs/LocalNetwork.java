// Stand-in for the gate's DNS-SD service on the local network, played under Robolectric: it calls
// the app's discovery listener (kept by ShadowNsdManager) and the resolve listener that the app
// hands in, with a service named Gate at 127.0.0.1.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

import org.robolectric.shadows.ShadowNsdManager;

public class LocalNetwork {

    static final String TYPE = "_http._tcp.";

    static NsdServiceInfo gate() {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("Gate");
        info.setServiceType(TYPE);
        return info;
    }

    static ShadowNsdManager nsd(Context context) {
        return shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
    }

    static NsdManager.DiscoveryListener discovery(Context context) {
        return nsd(context).getDiscoveryListeners(TYPE).get(0);
    }

    public static void announce(Context context) throws Exception {
        NsdServiceInfo found = gate();
        discovery(context).onServiceFound(found);
        NsdServiceInfo resolved = gate();
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(80);
        for (NsdManager.ResolveListener listener : nsd(context).getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
    }

    public static void lose(Context context) {
        discovery(context).onServiceLost(gate());
    }
}
