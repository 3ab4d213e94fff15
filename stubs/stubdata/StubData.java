package stubdata;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Reads the stand-ins' data file: stubs/stub-data.json, or the file named by the system property
 * stubs.data. Each stand-in reads its own section.
 */
public class StubData {
    public static JSONObject get() {
        String path = System.getProperty("stubs.data", "stubs/stub-data.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in data file " + path + " unreadable", e);
        }
    }

    public static JSONObject section(String name) {
        JSONObject section = get().optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }
}
