/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.web;

import com.google.gson.JsonElement;

public record WebResponse(int status, JsonElement body) {
    public static WebResponse json(JsonElement body) { return new WebResponse(200, body); }
}
