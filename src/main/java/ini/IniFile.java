package ini;

import org.ini4j.Ini;

import java.io.File;
import java.io.IOException;

/**
 * An INI file such as the game's settings.ini. A missing file opens empty, and save writes it,
 * making its folders.
 */
public class IniFile {
    private final File file;
    private final Ini ini = new Ini();

    public IniFile(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            ini.load(file);
        }
    }

    public String get(String section, String key) {
        return ini.get(section, key);
    }

    public <T> T get(String section, String key, Class<T> type) {
        return ini.get(section, key, type);
    }

    public void set(String section, String key, Object value) {
        ini.put(section, key, value);
    }

    public void save() throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        ini.store(file);
    }

    public void close() {
        ini.clear();
    }
}
