/*
 * Takes one message from the engine: its number and JSON body.
 */
package pl.beltavia.babymonitor;

import org.json.JSONObject;

public interface MessageListener {
    void onMessage(int processId, JSONObject data);
}
