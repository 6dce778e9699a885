/*
 * Parses snapshot JSON with Gson into flat arrays: nodes as nodeCount groups of nodeFieldCount
 * ints, edges as edge_count groups of three ints, and the string table. The node width is the
 * length of meta.node_fields rather than a constant. Each int array's length is checked against
 * the header counts before the loader indexes into it.
 */
package com.alvero.heapsnapshot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jetbrains.annotations.NotNull;

public class SnapshotJsonReader {
  final int nodeCount;
  /**
   * Ints per node, as meta.node_fields lists them.
   */
  final int nodeFieldCount;
  final int[] nodeFields;
  final int[] edgeFields;
  final String[] strings;

  public SnapshotJsonReader(@NotNull String json) throws SnapshotParseException {
    JsonObject object = JsonParser.parseString(json).getAsJsonObject();
    JsonObject snapshotJsonObject = object.get("snapshot").getAsJsonObject();

    nodeCount = snapshotJsonObject.get("node_count").getAsInt();
    // For example, six names in meta.node_fields give nodeFieldCount 6, so node k's fields start
    // at nodes[6k].
    nodeFieldCount = snapshotJsonObject.get("meta").getAsJsonObject().get("node_fields").getAsJsonArray().size();
    int edgeCount = snapshotJsonObject.get("edge_count").getAsInt();

    nodeFields = readIntArray(object, "nodes", nodeFieldCount * nodeCount);
    // The edge width is the fixed constant three, not read from meta.
    edgeFields = readIntArray(object, "edges", HeapSnapshotLoader.EDGE_FIELD_COUNT * edgeCount);
    strings = readStringArray(object, "strings");
  }

  private int[] readIntArray(@NotNull JsonObject obj, @NotNull String name, int expLength) throws SnapshotParseException {
    JsonArray arr = obj.get(name).getAsJsonArray();
    int len = arr.size();
    // A length mismatch throws before any element is converted.
    if (len != expLength) {
      throw new SnapshotParseException("array '" + name + "' length mismatch: found " + len + " but expected " + expLength);
    }
    int[] result = new int[len];
    for (int idx = 0; idx < len; idx++) {
      result[idx] = arr.get(idx).getAsInt();
    }
    return result;
  }

  private String[] readStringArray(@NotNull JsonObject obj, @NotNull String name) {
    JsonArray arr = obj.get(name).getAsJsonArray();
    int len = arr.size();
    String[] result = new String[len];
    for (int idx = 0; idx < len; idx++) {
      // getAsString converts each element, so the table holds one entry per array element, in
      // order.
      result[idx] = arr.get(idx).getAsString();
    }
    return result;
  }
}
