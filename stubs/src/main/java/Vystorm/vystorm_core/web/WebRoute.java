/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.web;

/** One route of a module with its limits. */
public record WebRoute(String method, String path, Handler handler, String permission, int rateLimit, boolean requiresOnline, int maxBody) {
    @FunctionalInterface
    public interface Handler {
        WebResponse handle(WebRequest request);
    }

    public static Builder get(String path, Handler handler) { return new Builder("GET", path, handler); }
    public static Builder post(String path, Handler handler) { return new Builder("POST", path, handler); }

    public static final class Builder {
        private final String method;
        private final String path;
        private final Handler handler;
        private String permission;
        private int rateLimit;
        private boolean requiresOnline;
        private int maxBody = 4096;

        Builder(String method, String path, Handler handler) { this.method = method; this.path = path; this.handler = handler; }

        public Builder permission(String permission) { this.permission = permission; return this; }
        public Builder rateLimit(int perMinute) { this.rateLimit = perMinute; return this; }
        public Builder requiresOnline() { this.requiresOnline = true; return this; }
        public Builder maxBody(int bytes) { this.maxBody = bytes; return this; }
        public WebRoute build() { return new WebRoute(method, path, handler, permission, rateLimit, requiresOnline, maxBody); }
    }
}
