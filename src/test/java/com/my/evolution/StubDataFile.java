package com.my.evolution;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;

/** Points the stand-ins at a temporary data file holding the given JSON. */
class StubDataFile {
    static void use(JSONObject data) throws Exception {
        File f = File.createTempFile("stub-data", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.data", f.getPath());
    }
}
