/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A web page module: its routes and the snapshot a session starts with. */
public record WebModule(String id, String title, String description, String permission,
                        Function<WebRequest, Map<String, ?>> snapshot, List<WebRoute> routes) {
    public static Builder builder(String id, String title) { return new Builder(id, title); }

    public static final class Builder {
        private final String id;
        private final String title;
        private String description = "";
        private String permission;
        private Function<WebRequest, Map<String, ?>> snapshot = request -> Map.of();
        private final List<WebRoute> routes = new ArrayList<>();

        Builder(String id, String title) { this.id = id; this.title = title; }

        public Builder description(String description) { this.description = description; return this; }
        public Builder permission(String permission) { this.permission = permission; return this; }
        public Builder snapshot(Function<WebRequest, Map<String, ?>> snapshot) { this.snapshot = snapshot; return this; }
        public Builder route(WebRoute route) { routes.add(route); return this; }
        public WebModule build() { return new WebModule(id, title, description, permission, snapshot, List.copyOf(routes)); }
    }
}
