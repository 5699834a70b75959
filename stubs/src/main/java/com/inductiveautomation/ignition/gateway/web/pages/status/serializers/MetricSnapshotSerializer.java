// Stand-in for the Ignition 8.1 SDK, not its code. Gson is relocated to com.inductiveautomation.ignition.common.gson in this build.
package com.inductiveautomation.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Snapshot;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricSnapshotSerializer implements JsonSerializer<Snapshot> {
    @Override
    public JsonElement serialize(Snapshot snapshot, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("size", snapshot.size());
        json.addProperty("min", snapshot.getMin());
        json.addProperty("max", snapshot.getMax());
        json.addProperty("mean", snapshot.getMean());
        json.addProperty("stdDev", snapshot.getStdDev());
        json.addProperty("median", snapshot.getMedian());
        json.addProperty("p75", snapshot.get75thPercentile());
        json.addProperty("p95", snapshot.get95thPercentile());
        json.addProperty("p99", snapshot.get99thPercentile());
        json.addProperty("p999", snapshot.get999thPercentile());
        return json;
    }
}
