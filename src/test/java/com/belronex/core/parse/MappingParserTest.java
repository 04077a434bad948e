package com.belronex.core.parse;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.EntityMapping;
import com.belronex.core.model.MappingFile;
import com.belronex.core.model.TrailMode;
import com.belronex.core.model.WeaponMapping;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MappingParserTest {

    private static final String SRC = "packs/demo/mapping.json";

    private static MappingFile parseOk(String json) {
        ParseResult r = MappingParser.parse(json, SRC);
        assertTrue(r.isSuccess(), () -> "expected success, got: " + r.error());
        return r.file();
    }

    @Test
    void fullValidFileParsesToExpectedMappingFile() {
        String json = "{\"format\": 1,"
                + " \"entities\": [{\"target\": \"mod:*\", \"preset\": \"biped\", \"priority\": 2},"
                + "               {\"target\": \"mod:golem\", \"preset\": \"golem\"}],"
                + " \"weapons\": [{\"target\": \"mod:blade\", \"preset\": \"sword\", \"priority\": 4,"
                + "               \"params\": {\"speed\": 1.5, \"hits\": 3, \"style\": \"fast\"},"
                + "               \"trail\": {\"color\": \"red\", \"length\": 4}}],"
                + " \"armors\": [{\"target\": \"mod:*_helmet\", \"texture_width\": 128,"
                + "               \"texture_height\": 64, \"priority\": 7},"
                + "              {\"target\": \"mod:cap\"}]}";
        MappingFile f = parseOk(json);

        assertEquals(1, f.format());
        assertEquals(MappingParser.DEFAULT_BACKEND, f.backend());
        assertEquals("epicfight", f.backend());
        assertEquals(2, f.entities().size());
        assertEquals(new EntityMapping("mod:*", "biped", 2), f.entities().get(0));
        assertEquals(new EntityMapping("mod:golem", "golem", 0), f.entities().get(1));

        assertEquals(1, f.weapons().size());
        WeaponMapping w = f.weapons().get(0);
        assertEquals("mod:blade", w.target());
        assertEquals("sword", w.preset());
        assertEquals(4, w.priority());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("speed", "1.5");
        params.put("hits", "3");
        params.put("style", "fast");
        assertEquals(params, w.params());
        assertEquals(TrailMode.CUSTOM, w.trailMode());
        assertEquals("{\"color\":\"red\",\"length\":4}", w.trailJson());

        assertEquals(2, f.armors().size());
        ArmorMapping a = f.armors().get(0);
        assertEquals("mod:*_helmet", a.target());
        assertEquals(128, a.textureWidth());
        assertEquals(64, a.textureHeight());
        assertEquals(7, a.priority());
        ArmorMapping bare = f.armors().get(1);
        assertNull(bare.textureWidth());
        assertNull(bare.textureHeight());
        assertEquals(0, bare.priority());

        assertEquals("other", parseOk("{\"format\": 1, \"backend\": \"other\"}").backend());
    }

    @Test
    void rejectionsSayWhatIsWrongAndCarryTheSource() {
        String[][] cases = {
            {"{not json", "failed to parse JSON"},
            {"[1, 2]", "top-level JSON must be an object"},
            {"{}", "missing/unsupported format, expected 1"},
            {"{\"format\": 2}", "expected 1 (was 2)"},
            {"{\"format\": \"1\"}", "missing/unsupported format, expected 1"},
            {"{\"format\": 1.5}", "missing/unsupported format, expected 1"},
            {"{\"format\": 1, \"entities\": [{\"target\": \"a\", \"preset\": \"p\", \"priority\": 0.5}]}",
                "expected a whole number (was 0.5)"},
            {"{\"format\": 1, \"armors\": [{\"target\": \"a\", \"texture_width\": 128.5}]}",
                "expected a whole number (was 128.5)"},
            {"{\"format\": 1, \"backend\": 3}", "\"backend\" must be a string"},
            {"{\"format\": 1, \"entities\": {}}", "\"entities\" must be an array"},
            {"{\"format\": 1, \"weapons\": \"x\"}", "\"weapons\" must be an array"},
            {"{\"format\": 1, \"armors\": 5}", "\"armors\" must be an array"},
            {"{\"format\": 1, \"entities\": [{\"target\": \"a\", \"preset\": \"p\"}, 1]}",
                "entities[1] must be an object"},
            {"{\"format\": 1, \"entities\": [{\"preset\": \"p\"}]}", "entities[0] missing/invalid \"target\""},
            {"{\"format\": 1, \"weapons\": [{\"target\": \"a\"}]}", "weapons[0] missing/invalid \"preset\""},
            {"{\"format\": 1, \"armors\": [{\"texture_width\": 64}]}", "armors[0] missing/invalid \"target\""},
            {"{\"format\": 1, \"weapons\": [{\"target\": \"a\", \"preset\": \"p\", \"params\": [1]}]}",
                "weapons[0] \"params\" must be an object"},
            {"{\"format\": 1, \"weapons\": [{\"target\": \"a\", \"preset\": \"p\", \"params\": {\"k\": [1]}}]}",
                "weapons[0] params[\"k\"] must be a string or number"},
            {"{\"format\": 1, \"weapons\": [{\"target\": \"a\", \"preset\": \"p\", \"trail\": \"sparkly\"}]}",
                "weapons[0] \"trail\" must be an object, \"none\", or false"},
            {"{\"format\": 1, \"weapons\": [{\"target\": \"a\", \"preset\": \"p\", \"trail\": []}]}",
                "weapons[0] \"trail\" must be an object, \"none\", or false"},
            {"{\"format\": 1, \"armors\": [{\"target\": \"a\", \"texture_height\": 48}]}",
                "armors[0] \"texture_height\" must be a positive multiple of 32"},
            {"{\"format\": 1, \"armors\": [{\"target\": \"a\", \"texture_width\": 96}]}",
                "armors[0] \"texture_width\" must be a positive multiple of 64"},
            {"{\"format\": 1, \"armors\": [{\"target\": \"a\", \"texture_width\": \"128\"}]}",
                "armors[0] \"texture_width\" must be a number"},
        };
        for (String[] c : cases) {
            ParseResult r = MappingParser.parse(c[0], SRC);
            assertFalse(r.isSuccess(), () -> "expected failure for " + c[0]);
            assertNull(r.file(), c[0]);
            assertEquals(SRC, r.source(), c[0]);
            assertTrue(r.error().contains(c[1]), () -> c[0] + " -> '" + r.error() + "' lacks '" + c[1] + "'");
        }
    }

    @Test
    void trailFormsMapToModes() {
        Object[][] cases = {
            {"\"none\"", TrailMode.DISABLED},
            {"\"NONE\"", TrailMode.DISABLED},
            {"false", TrailMode.DISABLED},
            {"true", TrailMode.NONE},
            {null, TrailMode.NONE},
        };
        for (Object[] c : cases) {
            String trail = c[0] == null ? "" : ", \"trail\": " + c[0];
            String json = "{\"format\": 1, \"weapons\": [{\"target\": \"a\", \"preset\": \"p\"" + trail + "}]}";
            WeaponMapping w = parseOk(json).weapons().get(0);
            assertEquals(c[1], w.trailMode(), json);
            assertNull(w.trailJson(), json);
        }
    }
}
