/*
 * Keeps every setting in a Hashtable keyed by its group and key packed into one Integer, and a
 * second table holds the record id of each. Reads therefore never touch the record store, and each
 * write updates the memory copy first and then the single record for that setting. Int and boolean
 * values are stored as longs, booleans as 1 or 0.
 */
package solmetix.flu.util;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings is a store of typed values, each under a group and a key, kept in
 * a record store. Every value is written to the record store as soon as it is
 * set, so it is there at the next start however the program ends.
 */
public class Settings {
    /**
     * Null when the store could not be opened; the settings then live only in the Hashtables.
     */
    private RecordStore store;
    /**
     * Record id of each setting, by group and key.
     */
    private Hashtable recordIds = new Hashtable();
    /**
     * Value of each setting, by group and key.
     */
    private Hashtable values = new Hashtable();

    /**
     * Opens the named record store, creating it when it does not exist, and reads every
     * setting in it. A record holds the group, the key and eight bytes of value.
     */
    public Settings(String name) {
        try {
            store = RecordStore.openRecordStore(name,
                                                true);
            // Ids run from 1 to one below getNextRecordID, and the ids of deleted records are
            // skipped by the catch below.
            for (int id = 1; id < store.getNextRecordID(); id++) {
                byte[] record;
                try {
                    record = store.getRecord(id);
                } catch (RecordStoreException e) {
                    // Deleted record
                    continue;
                }
                long value = 0;
                for (int i = 2; i < 10; i++) {
                    // Bytes 2 to 9 hold the value, most significant first. The & 0xff stops a
                    // negative byte from filling the high bits, so bytes ending in 01 2C give 300.
                    value = (value << 8) | (record[i] & 0xff);
                }
                Integer index = index(record[0],
                                      record[1]);
                // If two records hold the same group and key, the later id wins in both tables.
                recordIds.put(index,
                              new Integer(id));
                values.put(index,
                           new Long(value));
            }
        } catch (RecordStoreException e) {
            // Without a record store the settings last until the program ends.
            store = null;
        }
    }

    private static Integer index(byte group,
                                 byte key) {
        // The group goes in the high byte and the key in the low one: group 3, key 7 gives 0x0307,
        // which is 775. The & 0xff keeps negative bytes within 0 to 255.
        return new Integer(((group & 0xff) << 8) | (key & 0xff));
    }

    public long getLong(byte group,
                        byte key,
                        long defaultValue) {
        Long value = (Long) values.get(index(group,
                                             key));
        return value == null ? defaultValue : value.longValue();
    }

    public void setLong(byte group,
                        byte key,
                        long value) {
        Integer index = index(group,
                              key);
        // Memory is updated first, so the new value is read back even when the store write fails
        // or there is no store.
        values.put(index,
                   new Long(value));
        if (store == null) {
            return;
        }
        byte[] record = new byte[10];
        record[0] = group;
        record[1] = key;
        // Fills bytes 9 down to 2 from the low byte up, the order in which the constructor reads
        // them back.
        for (int i = 9; i > 1; i--) {
            record[i] = (byte) value;
            value >>= 8;
        }
        try {
            Integer id = (Integer) recordIds.get(index);
            // The first write of a setting adds a record and remembers its id; later writes
            // overwrite that record in place.
            if (id == null) {
                recordIds.put(index,
                              new Integer(store.addRecord(record,
                                                          0,
                                                          record.length)));
            } else {
                store.setRecord(id.intValue(),
                                record,
                                0,
                                record.length);
            }
        } catch (RecordStoreException e) {
            // The value holds until the program ends.
        }
    }

    public int getInt(byte group,
                      byte key,
                      int defaultValue) {
        // A stored long outside the int range is truncated by the cast.
        return (int) getLong(group,
                             key,
                             defaultValue);
    }

    public void setInt(byte group,
                       byte key,
                       int value) {
        setLong(group,
                key,
                value);
    }

    public boolean getBoolean(byte group,
                              byte key,
                              boolean defaultValue) {
        // Any nonzero stored value reads as true.
        return getLong(group,
                       key,
                       defaultValue ? 1 : 0) != 0;
    }

    public void setBoolean(byte group,
                           byte key,
                           boolean value) {
        setLong(group,
                key,
                value ? 1 : 0);
    }
}
