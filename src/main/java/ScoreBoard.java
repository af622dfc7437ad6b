import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The ranking table: ten names and scores, best first, kept as one record in the store "rank".
 * A new board already holds the stored table. An entry added before load() stays in the table.
 */
public final class ScoreBoard {
	// 名字
	public String[] names = new String[10];
	// 分数
	public int[] values = new int[10];
	// 尚未保存的新记录
	private String addedName;
	private int addedValue;

	public ScoreBoard() {
		load();
	}

	// 按名次插入，第十名之后的记录被挤出
	public void add(String name, int value) {
		addedName = name;
		addedValue = value;
		insert(name, value);
	}

	private void insert(String name, int value) {
		// Equal scores keep the older entry ahead of the new one.
		int rank = 0;
		while (rank < 10 && values[rank] >= value) {
			rank++;
		}
		if (rank < 10) {
			System.arraycopy(names, rank, names, rank + 1, 9 - rank);
			System.arraycopy(values, rank, values, rank + 1, 9 - rank);
			names[rank] = name;
			values[rank] = value;
		}
	}

	public void load() {
		// Rows that were never stored are placeholders with score 0.
		for (int i = 0; i < 10; i++) {
			names[i] = "---";
			values[i] = 0;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("rank", true);
			if (store.getNumRecords() > 0) {
				DataInputStream dataIn = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < 10; i++) {
					names[i] = dataIn.readUTF();
					values[i] = dataIn.readInt();
				}
				dataIn.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (addedName != null) {
			insert(addedName, addedValue);
		}
	}

	public void save() {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < 10; i++) {
				dataOut.writeUTF(names[i]);
				dataOut.writeInt(values[i]);
			}
			byte[] data = byteOut.toByteArray();
			dataOut.close();
			RecordStore store = RecordStore.openRecordStore("rank", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			addedName = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
