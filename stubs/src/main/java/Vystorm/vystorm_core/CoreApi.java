/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

public final class CoreApi {
    /** The capabilities this stand-in offers. */
    private static final Set<String> CAPABILITIES = Set.of("player-picker", "panel-list-layout", "placeholder-rankings", "area-flags");
    private static volatile API api;

    private CoreApi() { }

    public static Optional<API> api() { return Optional.ofNullable(api); }

    public static boolean has(String capability) {
        boolean panels = Boolean.parseBoolean(System.getProperty("standin.panels", "true"));
        return api != null && CAPABILITIES.contains(capability) && (panels || !capability.equals("panel-list-layout"));
    }

    static void set(API registered) { api = registered; }
}
