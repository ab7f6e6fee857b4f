/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.web;

/** A web failure answered with its status and message as JSON. */
public class WebException extends RuntimeException {
    private final int status;

    public WebException(int status, String message) { super(message); this.status = status; }

    public static WebException forbidden(String message) { return new WebException(403, message); }
    public static WebException badRequest(String message) { return new WebException(400, message); }
    public static WebException notFound(String message) { return new WebException(404, message); }
    public static WebException conflict(String message) { return new WebException(409, message); }

    public int status() { return status; }
}
