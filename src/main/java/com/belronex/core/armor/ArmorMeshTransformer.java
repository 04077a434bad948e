/*
 * Validates a mesh JSON tree, rescales its UV array from the given source texture size to the
 * 64×32 reference, and reports the outcome as a Result instead of throwing. transform drives the
 * path: parse, validateMesh, size check, skip when no scaling is needed, rescale a deep copy,
 * serialize with Gson, then reparse and run validateMesh plus a UV range check on the output.
 * validateMesh uses checkNumericArray for each array holder and checkMultiple for length rules,
 * and both rely on earlier checks having proved that the keys and types exist.
 */
package com.belronex.core.armor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * 盔甲网格 JSON → 64×32 兼容布局的纯 JVM 变换器。
 *
 * 本变换器只做最小处理：在原始纹理尺寸 (srcW × srcH) → 64×32 之间对 UV 应用一次缩放，
 * 其它内容一律拷贝不动。
 *
 * 变换内容：
 *   • 对 {@code vertices.uvs.array} 应用 64/srcW 与 32/srcH 缩放。
 *   • 若 {@code vertices.uvs.count} 为数字，则更新为缩放后的 UV 对数量。
 *   • 其它内容保持不变。
 *
 * 自校验规则：输出会被重新解析并再次校验网格结构，缩放后的 UV 必须是有限数且位于 [0, 1]
 * （含容差）内，否则视为失败。
 */
public final class ArmorMeshTransformer {

    /** 参考纹理尺寸（UV 缩放的目标）。 */
    public static final int REFERENCE_TEXTURE_WIDTH = 64;
    public static final int REFERENCE_TEXTURE_HEIGHT = 32;

    /** 当且仅当原始纹理已经为 64×32 时（此时无需缩放），返回该 skip 原因。 */
    public static final String SKIP_ALREADY_COMPATIBLE = "texture is already 64x32-compatible";

    /**
     * 网格 {@code vertices} 对象中必须存在的键名。未列出的键不参与校验。
     */
    private static final String[] REQUIRED_VERTEX_KEYS = {
            "positions", "normals", "uvs", "vcounts", "weights", "vindices", "parts"
    };

    /**
     * The six vertex entries that must be objects holding a numeric "array"; "parts" is required
     * too but holds named part objects instead, so validateMesh checks it separately.
     */
    private static final String[] ARRAY_HOLDER_KEYS = { "positions", "normals", "uvs", "vcounts", "weights", "vindices" };

    /** UV 诊断的浮点容差。 */
    private static final double UV_EPSILON = 1e-3;

    /**
     * Shared default Gson instance, used only to serialize the transformed tree back to text.
     */
    private static final Gson GSON = new Gson();

    private ArmorMeshTransformer() {
    }

    /**
     * 变换结果。{@link #isSuccess()} 为 {@code true} 表示 {@code json} 为可用的输出；
     * 否则 {@code reason} 包含原因。{@link #isSkip()} 为 {@code true}
     * 表示纹理已是 64×32，无需改写。
     */
    public static final class Result {
        /**
         * Non-null exactly for a success; skip and fail results carry a reason instead.
         */
        private final String json;
        private final String reason;
        private final boolean skip;

        private Result(String json, String reason, boolean skip) {
            this.json = json;
            this.reason = reason;
            this.skip = skip;
        }

        /**
         * Success depends on json alone, so a skip reports false here and callers must check
         * isSkip to tell it apart from a failure.
         */
        public boolean isSuccess() { return json != null; }
        public boolean isSkip() { return skip; }
        public String json() { return json; }
        public String reason() { return reason; }

        @Override
        public String toString() {
            if (isSuccess()) return "Result[success, " + json.length() + " chars]";
            if (skip) return "Result[skip: " + reason + "]";
            return "Result[fail: " + reason + "]";
        }
    }

    private static Result ok(String json) { return new Result(json, null, false); }
    private static Result skip(String reason) { return new Result(null, reason, true); }
    private static Result fail(String reason) { return new Result(null, reason, false); }

    /**
     * 将盔甲网格 JSON 变换至 64×32 兼容布局。
     *
     * @param sourceMeshJson 原始模型 JSON 的文本形式。
     * @param srcWidth       纹理的原始宽度（必须 &ge; 1）。
     * @param srcHeight      纹理的原始高度（必须 &ge; 1）。
     * @return 确定性结果：成功、跳过（当前已兼容）或失败。
     */
    public static Result transform(String sourceMeshJson, int srcWidth, int srcHeight) {
        try {
            if (sourceMeshJson == null) {
                return fail("input mesh JSON was null");
            }
            // Malformed text makes the parser throw, and the outer catch turns that into a fail
            // result.
            JsonElement rootEl = JsonParser.parseString(sourceMeshJson);
            if (rootEl == null || !rootEl.isJsonObject()) {
                return fail("top-level JSON must be an object");
            }
            JsonObject root = rootEl.getAsJsonObject();

            // 1. 保守校验：确认网格结构合法，否则本变换器无法安全应用。
            String validation = validateMesh(root);
            // Structure is checked before the texture size, so a broken mesh fails even when the
            // size alone would have produced a skip.
            if (validation != null) {
                return fail(validation);
            }

            // 2. 校验纹理尺寸并计算缩放比例。
            if (srcWidth < 1 || srcHeight < 1) {
                return fail("texture size must be positive (was " + srcWidth + "x" + srcHeight + ")");
            }
            // Example: a 32×16 source gives scaleU = 64/32 = 2.0 and scaleV = 32/16 = 2.0, so a u
            // of 0.3 becomes 0.6.
            double scaleU = (double) REFERENCE_TEXTURE_WIDTH / srcWidth;
            double scaleV = (double) REFERENCE_TEXTURE_HEIGHT / srcHeight;
            // Both ratios equal 1.0 exactly only for a 64×32 source, since 64.0 / w is 1.0 only
            // when w is 64, and likewise for the height.
            if (scaleU == 1.0 && scaleV == 1.0) {
                return skip(SKIP_ALREADY_COMPATIBLE);
            }

            // 3. 在深拷贝上应用 UV 缩放，其它内容保持不变。
            JsonObject copy = root.deepCopy();
            // validateMesh has already proved that vertices, uvs and its array exist with the
            // right types, so these lookups cannot fail here.
            JsonObject uvs = copy.getAsJsonObject("vertices").getAsJsonObject("uvs");
            JsonArray uvArray = uvs.getAsJsonArray("array");
            JsonArray scaled = new JsonArray();
            for (int i = 0; i < uvArray.size(); i++) {
                // Every element was checked to be a finite number, so this conversion does not
                // throw.
                double v = uvArray.get(i).getAsDouble();
                // 第 0, 2, 4, … 个值是 u 坐标；第 1, 3, 5, … 个值是 v 坐标。
                double s = (i % 2 == 0) ? scaleU : scaleV;
                scaled.add(new JsonPrimitive(v * s));
            }
            uvs.add("array", scaled);
            // count is rewritten only when it is already present as a number; it becomes the array
            // length halved, so 10 values give 5, whatever count held before.
            if (uvs.has("count") && isNumber(uvs.get("count"))) {
                uvs.add("count", new JsonPrimitive(scaled.size() / 2));
            }

            // 4、自验证输出。如果变换后的结果在结构上有任何偏离，则表明
            //    输出有误，不应返回给上游。
            String out = GSON.toJson(copy);
            JsonElement reparsedEl;
            // The inner catch gives a parse failure of the output its own message instead of the
            // generic one from the outer catch.
            try {
                reparsedEl = JsonParser.parseString(out);
            } catch (Exception ex) {
                return fail("self-verify failed: output is not parseable JSON: " + ex.getMessage());
            }
            if (reparsedEl == null || !reparsedEl.isJsonObject()) {
                return fail("self-verify failed: output is not a JSON object");
            }
            JsonObject reparsed = reparsedEl.getAsJsonObject();
            // Applies the same structural rules as the input check, including the uv-index range,
            // which still holds because scaling keeps the array length.
            String verifyError = validateMesh(reparsed);
            if (verifyError != null) {
                return fail("self-verify failed: " + verifyError);
            }
            // 5、重新缩放后的 UV 必须是有限数，且在 [0, 1]（含容差）内。
            JsonArray verifyUvs = reparsed.getAsJsonObject("vertices").getAsJsonObject("uvs").getAsJsonArray("array");
            for (int i = 0; i < verifyUvs.size(); i++) {
                double v = verifyUvs.get(i).getAsDouble();
                if (Double.isNaN(v) || Double.isInfinite(v)) {
                    return fail("self-verify failed: uvs.array[" + i + "] is not finite");
                }
                // The accepted band is [-0.001, 1.001], so a scaled 1.0005 passes; with scale 2.0,
                // an input u of 0.6 becomes 1.2 and fails.
                if (v < -UV_EPSILON || v > 1 + UV_EPSILON) {
                    return fail("self-verify failed: uvs.array[" + i + "] = " + v + " is outside [0, 1]");
                }
            }

            return ok(out);
        } catch (Throwable t) {
            return fail("failed to transform mesh JSON: " + t);
        }
    }

    /**
     * 校验网格结构。返回 null 表示通过，否则返回诊断信息。
     */
    private static String validateMesh(JsonObject root) {
        // Checks run in a fixed order and only the first failure's message is returned, so later
        // problems go unreported.
        if (!root.has("vertices") || !root.get("vertices").isJsonObject()) {
            return "missing \"vertices\" object";
        }
        JsonObject vertices = root.getAsJsonObject("vertices");
        for (String key : REQUIRED_VERTEX_KEYS) {
            // A key that is present with a JSON null value counts as missing.
            if (!vertices.has(key) || vertices.get(key).isJsonNull()) {
                return "vertices is missing required key \"" + key + "\"";
            }
        }
        for (String key : ARRAY_HOLDER_KEYS) {
            JsonElement el = vertices.get(key);
            if (!el.isJsonObject()) {
                return "vertices.\"" + key + "\" must be an object";
            }
            String err = checkNumericArray(el.getAsJsonObject(), "vertices." + key);
            if (err != null) {
                return err;
            }
        }
        // UV 索引容量：三角形索引使用 uv 对索引，因此每个三角形的
        // 第二个分量必须在 [0, uv 对数量) 范围内。
        int uvLength = vertices.getAsJsonObject("uvs").getAsJsonArray("array").size();
        // positions and normals must come in triples and uvs in pairs; vcounts, weights and
        // vindices only need to be non-empty and numeric.
        String errPositions = checkMultiple(vertices, "positions", 3);
        if (errPositions != null) return errPositions;
        String errNormals = checkMultiple(vertices, "normals", 3);
        if (errNormals != null) return errNormals;
        String errUvs = checkMultiple(vertices, "uvs", 2);
        if (errUvs != null) return errUvs;
        JsonElement partsEl = vertices.get("parts");
        if (!partsEl.isJsonObject()) {
            return "vertices.parts must be an object";
        }
        JsonObject parts = partsEl.getAsJsonObject();
        if (parts.size() == 0) {
            return "vertices.parts must not be empty";
        }
        // This division is exact because the uvs length is known to be even; for example, 8 values
        // give 4 pairs and valid indices 0 to 3.
        int uvPairCount = uvLength / 2;
        for (Map.Entry<String, JsonElement> e : parts.entrySet()) {
            String partPath = "vertices.parts[\"" + e.getKey() + "\"]";
            if (!e.getValue().isJsonObject()) {
                return partPath + " must be an object";
            }
            JsonObject part = e.getValue().getAsJsonObject();
            String err = checkNumericArray(part, partPath);
            if (err != null) {
                return err;
            }
            JsonArray arr = part.getAsJsonArray("array");
            if (arr.size() % 3 != 0) {
                return partPath + ".array length must be a multiple of 3 (was " + arr.size() + ")";
            }
            // Visits indices 1, 4, 7 and so on, which is the middle entry of each triple.
            for (int i = 1; i < arr.size(); i += 3) {
                int uvIndex = arr.get(i).getAsInt();
                if (uvIndex < 0 || uvIndex >= uvPairCount) {
                    return partPath + ".array[" + i + "] uv index " + uvIndex
                            + " is out of range [0, " + uvPairCount + ")";
                }
            }
        }
        return null;
    }

    /** 校验一个包含数字 "array" 的数组封装器。 */
    private static String checkNumericArray(JsonObject holder, String path) {
        // Rejects a missing or non-array "array", an empty one, and any element that is not a
        // numeric primitive, such as a string, boolean, null or nested value.
        if (!holder.has("array") || !holder.get("array").isJsonArray()) {
            return path + " must contain an \"array\" array";
        }
        JsonArray arr = holder.getAsJsonArray("array");
        if (arr.size() == 0) {
            return path + ".array must not be empty";
        }
        for (int i = 0; i < arr.size(); i++) {
            JsonElement el = arr.get(i);
            if (!isNumber(el)) {
                return path + ".array[" + i + "] must be a number";
            }
            double v = el.getAsDouble();
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                return path + ".array[" + i + "] must be finite";
            }
        }
        return null;
    }

    /** 校验某个 "vertices" 数组的长度是否是 n 的倍数。 */
    private static String checkMultiple(JsonObject vertices, String key, int n) {
        // Assumes checkNumericArray already accepted this key, so the object and array lookups are
        // present.
        int size = vertices.getAsJsonObject(key).getAsJsonArray("array").size();
        if (size % n != 0) {
            return "vertices." + key + ".array length must be a multiple of " + n + " (was " + size + ")";
        }
        return null;
    }

    private static boolean isNumber(JsonElement el) {
        // A string holding digits, such as "3", is a primitive but not a number, so it fails this
        // test.
        return el != null && el.isJsonPrimitive() && ((JsonPrimitive) el).isNumber();
    }
}
