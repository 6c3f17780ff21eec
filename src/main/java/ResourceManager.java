import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loads resources from the jar. currentSet selects a tile set whose patches (tileCounts) apply.
 */
public final class ResourceManager {
    public static int currentSet = -1;
    /** per set, per tile: the number of the ".tij" patch, 0 for none */
    public static int[][] tileCounts = {{1}};

    /** the bytes of a resource; empty when it is missing */
    public static byte[] loadResource(String name) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            InputStream in = ResourceManager.class.getResourceAsStream(name);
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            in.close();
        } catch (Exception e) {
        }
        return buf.toByteArray();
    }
}
