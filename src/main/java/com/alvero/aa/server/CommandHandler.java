/*
 * Reads one JSON request from standard input, runs the command it names, and writes one JSON reply
 * to standard output. serve parses an object with a "cmd" string and an optional "params" element.
 * dispatch answers with host properties, a list of processes from JvmEnumerator, or an attach
 * result from JvmAttacher. toResponse wraps that answer under an "out" key. An unknown command
 * throws from dispatch, so no reply is written in that case.
 */
package com.alvero.aa.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvero.remote.AttachResult;
import com.alvero.remote.IndexIterator;
import com.alvero.agent.AgentPaths;
import com.alvero.attach.JvmAttacher;
import com.alvero.attach.JvmEnumerator;
import com.alvero.util.AttachMarker;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandHandler {
    @NotNull
    private final Gson gson = new Gson();

    public static void main(String... args) throws Exception {
        new CommandHandler().serve(System.in, System.out);
    }

    /**
     * Handles exactly one request per call; the writer is flushed explicitly because
     * OutputStreamWriter buffers and nothing else flushes it before serve returns.
     */
    void serve(@NotNull InputStream in, @NotNull OutputStream out) throws Exception {
        JsonReader reader = new JsonReader(new InputStreamReader(in));
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out));
        JsonObject req = gson.fromJson(reader, JsonObject.class);
        // A request with no "cmd" member, or a non-primitive one, fails here with an exception; a
        // missing "params" reaches dispatch as null.
        Object result = dispatch(req.getAsJsonPrimitive("cmd").getAsString(), req.get("params"));
        gson.toJson(toResponse(result), writer);
        writer.flush();
    }

    @NotNull
    private Object dispatch(@NotNull String cmd, @Nullable JsonElement params) throws Exception {
        if (cmd.equals("getHostInfo")) {
            return getSystemProperties();
        } else if (cmd.equals("getVmInfos")) {
            // listProcesses is handed a list for problems, but only its return value goes into the
            // reply.
            ArrayList problems = new ArrayList<>();
            return new JvmEnumerator().listProcesses(problems);
        } else if (cmd.equals("attachToVm")) {
            AttachMarker.init(1);
            // params are decoded into IndexIterator, which supplies the pid, the agent path and
            // the agent options used below.
            IndexIterator req = gson.fromJson(params, IndexIterator.class);
            // The agent library is the one the request names; the attacher finds it through the
            // agent path property.
            if (req.getAgentPath() != null) {
                System.setProperty(AgentPaths.AGENT_PATH_PROPERTY, req.getAgentPath());
            }
            AttachResult result = JvmAttacher.attach(req.getPid(), req.getAgentOptions(), null, null, false);
            // Only a successful attach goes on to waitForMarker for the same pid, with 30 as its
            // first argument; the value it returns is stored as the result's port.
            if (!result.hasError()) {
                result.port = JvmAttacher.waitForMarker(30, req.getPid());
            }
            return result;
        } else {
            throw new Exception("Unknown command: " + cmd);
        }
    }

    /**
     * Every result, whatever its type, goes under the single key "out" through Gson's reflective
     * serialization.
     */
    JsonObject toResponse(@Nullable Object res) {
        JsonObject envelope = new JsonObject();
        envelope.add("out", gson.toJsonTree(res));
        return envelope;
    }

    /**
     * Copies the system properties into a plain map, keeping only entries whose key and value are
     * both Strings, so the reply is a flat JSON object of strings; any other entry is dropped.
     */
    @NotNull
    private Object getSystemProperties() {
        Map <String, String> props = new HashMap<String, String>();
        Properties sysProps = System.getProperties();
        for (Map.Entry<Object, Object> entry : sysProps.entrySet()) {
            Object k = entry.getKey();
            Object v = entry.getValue();
            if (k instanceof String && v instanceof String) {
                props.put((String) k, (String) v);
            }
        }
        return props;
    }
}
