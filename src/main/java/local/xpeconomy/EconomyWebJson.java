/*
 * Builds the web UI's Gson objects from account data, reward views and leaderboard pages, and
 * reads bounded text fields out of request bodies. The level figures come from BalanceRanking's
 * static helpers, and every method is static and keeps no state. The web handlers call account,
 * top and reward to shape their responses, and call text and adminAction to validate body fields
 * before acting on them.
 */
package local.xpeconomy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;
import java.util.UUID;

/// Pure mapping from domain records to the web UI's JSON.
final class EconomyWebJson {
    private EconomyWebJson() {
    }

    /// Account JSON without a savings goal.
    static JsonObject account(String name, boolean known, boolean online, long balance,
                              long maximum, RewardView reward) {
        // A null goal makes the "goal" property JSON null in the full overload.
        return account(name, known, online, balance, maximum, reward, null);
    }

    /// Account JSON; a set goal reports target, label and the derived
    /// progress/remaining.
    static JsonObject account(String name, boolean known, boolean online, long balance,
                              long maximum, RewardView reward,
                              PersonalEconomyPrefs.Goal goal) {
        JsonObject json = new JsonObject();
        // A null name is sent as an empty string so the field is always present.
        json.addProperty("name", name == null ? "" : name);
        json.addProperty("known", known);
        json.addProperty("online", online);
        json.addProperty("balance", balance);
        json.addProperty("max", maximum);
        // The level for the balance, with the progress toward the next one.
        long[] level = BalanceRanking.levelProgress(balance);
        json.addProperty("level", level[0]);
        json.addProperty("levelXp", level[1]);
        json.addProperty("levelNeed", level[2]);
        if (goal == null) {
            // Gson stores a null value as JsonNull, so the key is present with a null value.
            json.add("goal", null);
        } else {
            JsonObject goalJson = new JsonObject();
            goalJson.addProperty("target", goal.target());
            goalJson.addProperty("label", goal.label());
            goalJson.addProperty("notify", goal.notifyOnReach());
            // Progress is capped at the target and remaining is floored at 0. For a target of 100,
            // a balance of 40 gives 40 and 60, and a balance of 150 gives 100 and 0.
            goalJson.addProperty("progress", Math.min(balance, goal.target()));
            goalJson.addProperty("remaining", Math.max(0L, goal.target() - balance));
            json.add("goal", goalJson);
        }
        json.add("reward", reward(reward));
        return json;
    }

    static JsonObject reward(RewardView reward) {
        JsonObject json = new JsonObject();
        json.addProperty("state", reward.state());
        json.addProperty("streak", reward.streak());
        // Rounded to two decimals, e.g. 3.14159 becomes 314.159, rounds to 314, and is sent as
        // 3.14.
        json.addProperty("nextXp", Math.round(reward.nextXp() * 100.0) / 100.0);
        json.addProperty("intervalSeconds", reward.intervalSeconds());
        json.addProperty("remainingSeconds", reward.remainingSeconds());
        json.addProperty("graceMinutes", reward.graceMinutes());
        return json;
    }

    /// A leaderboard page: entries with the reader's own entry highlighted,
    /// the reader's own entry and the age of the ranking.
    static JsonObject top(BalanceRanking ranking, int requestedPage, int pageSize,
                          UUID reader, long nowMillis) {
        // The ranking normalises the requested page, so the reported page can differ from the one
        // asked for.
        BalanceRanking.Page page = ranking.page(requestedPage, pageSize);
        JsonObject json = new JsonObject();
        json.addProperty("page", page.page());
        json.addProperty("pages", page.pages());
        json.addProperty("total", page.total());
        json.addProperty("pageSize", Math.max(1, pageSize));
        // Age in whole seconds, never negative: a ranking 65_400 ms old reports 65.
        json.addProperty("ageSeconds", Math.max(0, (nowMillis - ranking.createdAtMillis()) / 1000L));
        JsonArray entries = new JsonArray();
        boolean ownOnPage = false;
        for (BalanceRanking.Entry entry : page.entries()) {
            boolean own = entry.uuid().equals(reader);
            ownOnPage |= own;
            entries.add(entry(entry, own));
        }
        json.add("entries", entries);
        // The reader's entry is looked up in the whole ranking; it is null when the reader is not
        // ranked, and ownOnPage tells the page whether it is already among the entries shown.
        BalanceRanking.Entry mine = ranking.find(reader).orElse(null);
        json.add("own", mine == null ? null : entry(mine, true));
        json.addProperty("ownOnPage", ownOnPage);
        return json;
    }

    private static JsonObject entry(BalanceRanking.Entry entry, boolean own) {
        JsonObject json = new JsonObject();
        json.addProperty("rank", entry.rank());
        json.addProperty("name", entry.name());
        json.addProperty("balance", entry.balance());
        json.addProperty("level", BalanceRanking.levelForPoints(entry.balance()));
        json.addProperty("own", own);
        return json;
    }

    /// Read a field as stripped text: numbers and strings become their text,
    /// booleans, arrays, objects, over-long text and control characters give null.
    static String text(JsonElement body, String field, int maxLength) {
        // Numbers go through BigDecimal.toPlainString, so 1e3 becomes "1000". The length limit is
        // applied after stripping, so "  abc  " passes a limit of 3.
        if (body == null || !body.isJsonObject()) {
            return null;
        }
        JsonElement value = body.getAsJsonObject().get(field);
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return null;
        }
        String text = primitive.isNumber() ? primitive.getAsBigDecimal().toPlainString()
            : primitive.getAsString();
        text = text.strip();
        if (text.length() > maxLength) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            // Any ISO control character, including an inner tab or newline, rejects the whole
            // value.
            if (Character.isISOControl(text.charAt(i))) {
                return null;
            }
        }
        return text;
    }

    /// The accepted admin actions (give, take, set); anything else gives null.
    static String adminAction(String text) {
        if (text == null) {
            return null;
        }
        // Case-insensitive, and the lowercase form is returned: "GIVE" gives "give".
        String action = text.toLowerCase(Locale.ROOT);
        return action.equals("give") || action.equals("take") || action.equals("set") ? action : null;
    }
}
