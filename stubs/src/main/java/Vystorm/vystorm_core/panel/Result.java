/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.panel;

import java.util.Map;

/** The outcome of a click or submit: ok, an error, or errors by form field. */
public record Result(boolean success, String message, Map<String, String> fieldErrors) {
    public static Result ok() { return new Result(true, null, Map.of()); }
    public static Result ok(String message) { return new Result(true, message, Map.of()); }
    public static Result error(String message) { return new Result(false, message, Map.of()); }
    public static Result fieldErrors(Map<String, String> errors) { return new Result(false, null, Map.copyOf(errors)); }
}
