/*
 * Keeps a list of remote connection settings in remote-hosts.json inside the given directory. The
 * constructor loads the file and registers the store with the SaveScheduler, which calls save to
 * write the whole list back. Hosts are identified by their id, not by object identity: adding
 * replaces any host with the same id. All access to the list is synchronized on the store.
 * AuthParams are stored polymorphically through an adapter on the store's own Gson.
 */
package com.alvero.snapshot2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvero.remote.AuthParams;
import com.alvero.remote.Credentials;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.aa.sftp.SshCredentials;
import com.alvero.component.SaveScheduler;
import com.alvero.component.Saveable;
import com.alvero.dialog.json.GsonHolder;
import com.alvero.util.FileIO;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class RemoteHostStore implements Saveable {

    @NotNull
    private final File directory;

    @NotNull
    private ArrayList<ConnectionSettings> hosts = new ArrayList<>();

    @NotNull
    private final Gson gson;

    public RemoteHostStore(@NotNull File directory, @NotNull SaveScheduler scheduler) {
        this.directory = directory;
        // The adapter must be registered before loadHosts runs, because the stored hosts contain
        // AuthParams values.
        this.gson = GsonHolder.newBuilder().registerTypeAdapter(AuthParams.class, new AuthParamsAdapter()).create();
        loadHosts();
        scheduler.addSaveable(this);
    }

    /**
     * Wraps each AuthParams value in a one-key object, such as {"pass": {...}} for Credentials or
     * {"key": {...}} for SshCredentials. The key names the concrete class to use when reading
     * back. The inner value is written with its concrete class, and registerTypeAdapter binds this
     * adapter to AuthParams exactly, so the nested toJson call does not call this adapter again.
     */
    private class AuthParamsAdapter extends TypeAdapter<AuthParams> {

        private static final String PASS_TYPE = "pass";
        private static final String KEY_TYPE = "key";

        @Override
        public void write(JsonWriter writer, AuthParams params) throws IOException {
            writeParams(writer, params);
        }

        @Override
        public AuthParams read(JsonReader reader) throws IOException {
            return readParams(reader);
        }

        public void writeParams(JsonWriter writer, AuthParams params) throws IOException {
            writer.beginObject();
            if (params instanceof Credentials) {
                writer.name(PASS_TYPE);
                gson.toJson(params, Credentials.class, writer);
            }
            else if (params instanceof SshCredentials) {
                writer.name(KEY_TYPE);
                gson.toJson(params, SshCredentials.class, writer);
            }
            else {
                // Any other AuthParams implementation cannot be saved. The exception propagates
                // out of save.
                throw new RuntimeException("unknown auth params type: " + params.getClass());
            }
            writer.endObject();
        }

        public AuthParams readParams(JsonReader reader) throws IOException {
            reader.beginObject();
            AuthParams res;
            // The object must contain exactly one name. A second name makes endObject fail.
            String typeName = reader.nextName();
            if (typeName.equals(PASS_TYPE)) {
                res = gson.fromJson(reader, Credentials.class);
            }
            else if (typeName.equals(KEY_TYPE)) {
                res = gson.fromJson(reader, SshCredentials.class);
            }
            else {
                throw new RuntimeException("unknown auth params type: " + typeName);
            }
            reader.endObject();
            return res;
        }
    }

    @NotNull
    private File hostsFile() {
        return new File(directory, "remote-hosts.json");
    }

    /**
     * Any failure, such as a missing file, bad JSON or an unknown auth type, is logged and leaves
     * the list empty. An empty file makes Gson return null, which also keeps the empty list.
     */
    private void loadHosts() {
        try {
            String string = FileUtils.readText(hostsFile());
            ConnectionSettings[] array = gson.fromJson(string, ConnectionSettings[].class);
            if (array != null) {
                this.hosts = new ArrayList<>();
                Collections.addAll(this.hosts, array);
            }
        }
        catch (Throwable e) {
            Logger2.Log.error(e);
        }
    }

    @Override
    public synchronized void save() {
        // Rewrites the whole file from the current list on every call.
        FileIO.writeText(hostsFile(), gson.toJson(hosts));
    }

    /**
     * Removing by id first keeps ids unique: re-adding a host with id 5 replaces the old entry and
     * moves it to the end.
     */
    public synchronized void addHost(@NotNull ConnectionSettings host) {
        removeHostById(host.getId());
        hosts.add(host);
    }

    @NotNull
    public synchronized ConnectionSettings[] getHosts() {
        // Returns a new array, so callers can iterate it while other threads change the store.
        return hosts.toArray(new ConnectionSettings[0]);
    }

    public synchronized void removeHost(@NotNull ConnectionSettings host) {
        removeHostById(host.getId());
    }

    private synchronized void removeHostById(int id) {
        hosts.removeIf(h -> h.getId() == id);
    }

}
