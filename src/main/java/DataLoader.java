/*
 * Reads a named table resource into a shared static array of three-byte rows, using a
 * count-prefixed binary stream; load("x") reads "/x.data".
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataLoader {
    public static byte  chart[][] = null;

    public DataLoader() {
        chart = null;
    }
    public final void load(String tableName) {
        try {
            DataInputStream reader = new DataInputStream(getClass().getResourceAsStream(
                    new StringBuffer("/").append(tableName).append(".data").toString()));
            // Cleared first, so a failure while reading the count leaves chart null instead of
            // holding the previous table.
            chart = null;
            int count = reader.readInt();
            chart = new byte[count][3];

            for (int i = 0; i < count; i ++) {
                for (int j = 0; j < 3; j ++)
                    chart[i][j] = reader.readByte();
            }
        } catch(IOException e) {
            System.out.println(e.getMessage());
        }
    }
}
