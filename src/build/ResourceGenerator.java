import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.StreamUtil;

/**
 * Build-time generator of the binary resources the MIDlet reads: /res/tables.bin for FixedMath
 * (CLDC has no Math.atan) and each /res/i18n/<locale>/strings.table from its readable source
 * src/main/strings/<locale>.txt (one string per line, index = line number).
 * Run as: java -cp target/classes src/build/ResourceGenerator.java src/main/strings target/classes
 */
public class ResourceGenerator {
    public static void main(String[] args) throws Exception {
        File out = new File(args[1], "res");
        out.mkdirs();
        int[] atan = new int[512];
        int[] sin = new int[512];
        for (int i = 0; i < 512; i++) {
            atan[i] = (int) Math.round(Math.atan(i / 512.0) * (1 << 20));
            sin[i] = (int) Math.round(Math.sin(2 * Math.PI * i / 512) * (1 << 20));
        }
        try (OutputStream os = new FileOutputStream(new File(out, "tables.bin"))) {
            StreamUtil.writeIntArray(atan, os);
            StreamUtil.writeIntArray(sin, os);
        }
        File[] sources = new File(args[0]).listFiles();
        for (int i = 0; sources != null && i < sources.length; i++) {
            String name = sources[i].getName();
            if (!name.endsWith(".txt")) {
                continue;
            }
            List<String> lines = new ArrayList<String>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(sources[i]), "UTF-8"))) {
                for (String line; (line = r.readLine()) != null; ) {
                    lines.add(line.replace("\\n", "\n"));
                }
            }
            File dir = new File(out, "i18n/" + name.substring(0, name.length() - 4));
            dir.mkdirs();
            try (OutputStream os = new FileOutputStream(new File(dir, "strings.table"))) {
                StreamUtil.writeStringArray(lines.toArray(new String[0]), os);
            }
        }
    }
}
