package org.ixdetix.heartmonitorfree;

import java.lang.reflect.Field;

import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;

/** Each Robolectric test has a new Application: the DatabaseManager singleton must be made anew. */
public final class TestDb {
    /**
     * Clears the static m_cInstance by reflection; the field name must match DatabaseManager's.
     */
    public static void reset() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("m_cInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
