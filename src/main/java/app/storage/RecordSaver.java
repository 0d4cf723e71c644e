/*
 * Saves and loads one record in a named record store. Callers write fields to output before save,
 * and after a successful load they read them from input in the same order.
 */
package app.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordSaver {
    private ByteArrayOutputStream bout;
    public DataOutputStream output;
    public DataInputStream input;
    private String recordStoreName;

    public RecordSaver(String name) {
        this.bout = new ByteArrayOutputStream();
        this.output = new DataOutputStream(this.bout);
        this.input = null;
        this.recordStoreName = name;
    }

    public final void save() {
        byte[] b;
        RecordStore rs = null;
        try {
            b = this.bout.toByteArray();
            // Opens without creating, so a missing store, or a missing record 1, ends up in the
            // fallback below.
            rs = RecordStore.openRecordStore(this.recordStoreName, false);
            try {
                rs.setRecord(1, b, 0, b.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // The fallback creates the store if needed and appends the bytes; in a new store that
            // record takes id 1, which later saves overwrite.
            try {
                b = this.bout.toByteArray();
                rs = RecordStore.openRecordStore(this.recordStoreName, true);
                try {
                    rs.addRecord(b, 0, b.length);
                } finally {
                    rs.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        } finally {
            // Both streams are closed after every save, whether or not it worked.
            try {
                this.output.close();
                this.bout.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final boolean load() {
        byte[] buffer = null;
        RecordStore rs = null;
        RecordEnumeration records = null;
        // Cleared first so that after a failed load input stays null.
        this.input = null;
        try {
            rs = RecordStore.openRecordStore(this.recordStoreName, false);
            records = rs.enumerateRecords(null, null, false);
            // Takes the first record the enumeration yields; an empty store throws here and load
            // returns false.
            buffer = records.nextRecord();
            // The array returned by nextRecord is a copy, so input stays readable after the store
            // is closed.
            ByteArrayInputStream input = new ByteArrayInputStream(buffer);
            this.input = new DataInputStream(input);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (records != null) {
                    records.destroy();
                }
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
