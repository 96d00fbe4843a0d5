package src;

import javax.microedition.rms.RecordStore;

/**
 * One record store, opened by open() and closed by close(). Record ids start at 1.
 */
final class RecordStorage {

    private final String name;
    private RecordStore store;

    RecordStorage(String name) {
        this.name = name;
    }

    final void open() {
        try {
            if (this.store == null) {
                this.store = RecordStore.openRecordStore(this.name, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void close() {
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.store = null;
    }

    /**
     * The number of records, 0 when the store is not open.
     */
    final int size() {
        try {
            return this.store == null ? 0 : this.store.getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    final void addRecord(byte[] data) {
        try {
            this.store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing record reads as empty, never as null.
     */
    final byte[] read(int id) {
        try {
            byte[] data = this.store.getRecord(id);
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    final void write(int id, byte[] data) {
        try {
            this.store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
