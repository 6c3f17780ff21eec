/*
 * Holds one ranking list read from a byte buffer of NUL-terminated UTF-8 fields. The buffer has
 * four header fields (title, refresh url, version, note) followed by three fields per entry.
 * parseRecords fills the header and the entries, tracks the smallest and largest entry time, and
 * keeps only the last maxEntries entries. toBytes writes the same layout back, so its output can
 * be parsed again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RankingData {
    public String note;            // 备注

    public int version;            // 版本号
    public String title;           // 标题
    public String url;             // 刷新地址
    public Vector entries;         // 群排行信息
    public boolean loaded;         // 数据是否加载

    /**
     * Extremes of each entry's first field. parseRecords compares against them but does not reset
     * them.
     */
    public long minTime = Long.MAX_VALUE;
    public long maxTime;
    public int maxEntries;      // 最大数量

    public int index;

    public RankingData() {
        this.note = "";
        this.maxEntries = 22;
    }

    /**
     * 解析排行数据
     */
    public final boolean parseRecords(byte[] data, int ranking) throws Exception {
        this.index = ranking;

        // reset
        this.entries = new Vector();

        int i = 0;
        int begin = 0;
        int count = 0;
        String line;
        String[] item = null;
        long time;
        // Only bytes up to the last NUL form fields, and anything after it is ignored. Example:
        // T\0U\03\0N\0100\0a\0b\0 gives title T, url U, version 3, note N and one entry {100, a,
        // b}.
        for (i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                // 取出一行
                byte[] field = new byte[i - begin];
                System.arraycopy(data, begin, field, 0, field.length);
                line = new String(field, "UTF-8");

                if (count >= 4) {
                    if (count % 3 == 0) {
                        // The previous item is added only when the next one starts. The last item
                        // is added after the loop.
                        if (item != null) {
                            entries.addElement(item);
                        }
                        item = new String[3];
                    }
                    item[count % 3] = line;
                    // The time is parsed as soon as slot 0 is filled, so a non-numeric first field
                    // throws NumberFormatException out of the method, just as a bad version does.
                    if (count % 3 == 0) {
                        time = Long.parseLong(item[0]);
                        if (time > maxTime) {
                            maxTime = time;
                        }
                        if (time < minTime) {
                            minTime = time;
                        }
                    }
                } else if (count == 0) {
                    title = line;
                } else if (count == 1) {
                    url = line;
                } else if (count == 2) {
                    version = Integer.parseInt(line);
                } else if (count == 3) {
                    note = line;
                    // Jumping to 5, which becomes 6 after the increment, makes the first entry
                    // field land on a count divisible by 3, which is slot 0 of a new item.
                    count = 5;
                }
                begin = i + 1;
                count++;
            }
        }

        if (item != null) {     // 添加尾数据
            entries.addElement(item);
        }

        // The first entries are removed until at most maxEntries remain.
        while (entries.size() > maxEntries) {
            entries.removeElementAt(0);
        }

        loaded = true;
        return true;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream buf = null;
        try {
            buf = new ByteArrayOutputStream();
            buf.write(title.getBytes("UTF-8"));
            buf.write(0);
            buf.write(url.getBytes("UTF-8"));
            buf.write(0);
            buf.write(String.valueOf(version).getBytes("UTF-8"));
            buf.write(0);
            buf.write(note.getBytes("UTF-8"));
            buf.write(0);
            String[] entry;
            for (int i = 0; i < entries.size(); i++) {
                entry = (String[]) entries.elementAt(i);
                for (int k = 0; k < entry.length; k++) {
                    buf.write(entry[k].getBytes("UTF-8"));
                    buf.write(0);
                }
            }
            return buf.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
