package com.belronex.core.armor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArmorMeshTransformerTest {

    private static final double[] UVS = {0.5, 1.0, 0.25, 0.5, 1.0, 0.0};
    private static final double[] POSITIONS = {0, 0, 0, 1, 0, 0, 0, 1, 0};
    private static final int[] PART = {0, 0, 0, 1, 1, 1, 2, 2, 2};

    private static JsonObject holder(double... values) {
        JsonArray arr = new JsonArray();
        for (double v : values) {
            arr.add(v);
        }
        JsonObject o = new JsonObject();
        o.add("array", arr);
        return o;
    }

    /** A triangle mesh with three vertices; {@code dropKey} is left out of vertices when non-null. */
    private static JsonObject mesh(double[] uvs, int[] part, String dropKey) {
        JsonObject v = new JsonObject();
        v.add("positions", holder(POSITIONS));
        v.add("normals", holder(0, 0, 1, 0, 0, 1, 0, 0, 1));
        JsonObject uv = holder(uvs);
        uv.addProperty("count", uvs.length); // stale on purpose: a value count, not a pair count
        v.add("uvs", uv);
        v.add("vcounts", holder(1, 1, 1));
        v.add("weights", holder(1));
        v.add("vindices", holder(0, 0, 0, 1, 0, 0, 2, 0, 0));
        double[] p = new double[part.length];
        for (int i = 0; i < part.length; i++) {
            p[i] = part[i];
        }
        JsonObject parts = new JsonObject();
        parts.add("body", holder(p));
        v.add("parts", parts);
        if (dropKey != null) {
            v.remove(dropKey);
        }
        JsonObject root = new JsonObject();
        root.add("vertices", v);
        return root;
    }

    private static String meshJson(double[] uvs, int[] part) {
        return mesh(uvs, part, null).toString();
    }

    @Test
    void scalesUByWidthAndVByHeightAndUpdatesCount() {
        int[][] sizes = {{128, 64}, {64, 64}};
        for (int[] size : sizes) {
            ArmorMeshTransformer.Result r = ArmorMeshTransformer.transform(meshJson(UVS, PART), size[0], size[1]);
            assertTrue(r.isSuccess(), () -> "failed: " + r.reason());
            assertFalse(r.isSkip());
            JsonObject out = JsonParser.parseString(r.json()).getAsJsonObject();
            JsonObject vertices = out.getAsJsonObject("vertices");
            JsonObject uvs = vertices.getAsJsonObject("uvs");
            JsonArray arr = uvs.getAsJsonArray("array");
            assertEquals(UVS.length, arr.size());
            for (int i = 0; i < UVS.length; i++) {
                double scale = i % 2 == 0 ? 64.0 / size[0] : 32.0 / size[1];
                assertEquals(UVS[i] * scale, arr.get(i).getAsDouble(), 1e-9, size[0] + "x" + size[1] + " uv " + i);
            }
            assertEquals(UVS.length / 2, uvs.get("count").getAsInt());
            assertEquals(mesh(UVS, PART, null).getAsJsonObject("vertices").get("positions"), vertices.get("positions"));
            assertEquals(mesh(UVS, PART, null).getAsJsonObject("vertices").get("parts"), vertices.get("parts"));
        }
    }

    @Test
    void referenceSizeIsSkipped() {
        ArmorMeshTransformer.Result r = ArmorMeshTransformer.transform(meshJson(UVS, PART), 64, 32);
        assertTrue(r.isSkip());
        assertFalse(r.isSuccess());
        assertNull(r.json());
        assertEquals(ArmorMeshTransformer.SKIP_ALREADY_COMPATIBLE, r.reason());
    }

    @Test
    void failuresGiveReasons() {
        Object[][] cases = {
            {"{\"vertices\": ", 128, 64, "failed to transform mesh JSON"},
            {mesh(UVS, PART, "weights").toString(), 128, 64, "vertices is missing required key \"weights\""},
            {meshJson(UVS, new int[] {0, 0, 0, 1, 3, 1, 2, 2, 2}), 128, 64, "uv index 3 is out of range [0, 3)"},
            {meshJson(new double[] {0.6, 0.1, 0.2, 0.2, 0.3, 0.3}, PART), 32, 32, "is outside [0, 1]"},
            {meshJson(UVS, PART), 0, 64, "texture size must be positive"},
            {meshJson(UVS, PART), 128, -32, "texture size must be positive"},
        };
        for (Object[] c : cases) {
            ArmorMeshTransformer.Result r = ArmorMeshTransformer.transform((String) c[0], (Integer) c[1], (Integer) c[2]);
            assertFalse(r.isSuccess(), c[3].toString());
            assertFalse(r.isSkip(), c[3].toString());
            assertNull(r.json());
            assertTrue(r.reason().contains((String) c[3]), () -> "'" + r.reason() + "' lacks '" + c[3] + "'");
        }
    }
}
