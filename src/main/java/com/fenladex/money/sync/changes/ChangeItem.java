package com.fenladex.money.sync.changes;

import com.fenladex.money.sync.model.SyncObject;

/**
 * One entry of the shared change log: an object inserted, updated or deleted on some device.
 */
public class ChangeItem {

    public static final int ACTION_INSERT = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_DELETE = 2;

    /**
     * The change's own global id; devices record it in their sync log once it is applied.
     */
    public long id;
    /**
     * 0 inserted, 1 updated, 2 deleted.
     */
    public int action;
    public ObjectWrapper objectWrapper;

    public ChangeItem(long id, int action, int type, SyncObject obj) {
        this.id = id;
        this.action = action;
        this.objectWrapper = new ObjectWrapper(type, obj);
    }

    /**
     * The changed object with its type code: 0 account, 1 category, 2 subcategory, 3 debt,
     * 4 transaction, 5 pattern, 6 budget, 7 debt note.
     */
    public static class ObjectWrapper {
        public int type;
        public SyncObject obj;

        public ObjectWrapper(int type, SyncObject obj) {
            this.type = type;
            this.obj = obj;
        }
    }
}
