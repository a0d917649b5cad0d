/*
 * An immutable id and name pair; fromJson builds the list in the array's order.
 */
package pl.beltavia.babymonitor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One of the baby unit's own recordings. */
public class VoiceCommand {
    public final int id;
    public final String name;

    public VoiceCommand(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The recordings as the unit reports them: [{"id": 1, "name": "…"}, …]. */
    public static List<VoiceCommand> fromJson(JSONArray array) {
        ArrayList<VoiceCommand> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // A missing id becomes 0, the value SharedConfig uses for nothing playing.
            JSONObject item = array.optJSONObject(i);
            list.add(new VoiceCommand(item.optInt("id"), item.optString("name")));
        }
        return list;
    }
}
