import java.io.DataInputStream;
import java.io.IOException;

public final class DataLoader {
    public static byte  table[][] = null;

    public DataLoader() {
        table = null;
    }
    public final void loadTable(String tableName) {
        try {
            DataInputStream reader = new DataInputStream(getClass().getResourceAsStream(
                    new StringBuffer("/").append(tableName).append(".data").toString()));
            table = null;
            int count;
            table = new byte[count = reader.readInt()][3];

            for (int i = 0; i < count; i ++) {
                for (int j = 0; j < 3; j ++)
                    table[i][j] = reader.readByte();
            }
        } catch(IOException e) {
            System.out.println(e.getMessage());
        }
    }
}
