/*
 * Wraps a named record store. readRecord loads its first enumerated record into reader as a data
 * stream. writer appends bytes to the in-memory buffer.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordBuffer {
    public DataInputStream reader;
    public DataOutputStream writer;
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public String storeName;

    public RecordBuffer(String storeName) {
        reader = null;
        this.storeName = storeName;
        // writer only fills the byte buffer; this class never saves it to the store.
        writer = new DataOutputStream(buffer);
    }

    // Opens the first record of the store for reading; false if the store or record is missing.
    public final boolean readRecord() {
        // Cleared first, so a failed read leaves reader null rather than still holding the
        // previous stream.
        reader = null;
        try {
            // With the create flag false, a missing store throws and the catch returns false.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            byte[] data = enumeration.nextRecord();
            enumeration.destroy();
            // The record bytes are already in data, so the store can be closed before parsing.
            store.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            reader = new DataInputStream(bais);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
