package com.fenladex.money.sync.changes;

import com.fenladex.money.sync.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes one device sends in one batch. It also hands out the global ids, counting up from
 * the first id still free in the shared log.
 */
public class ChangesList {

    private long nextId;

    private final List<ChangeItem> items = new ArrayList<>();

    public ChangesList(long firstFreeId) {
        this.nextId = firstFreeId;
    }

    public long nextGlobalId() {
        return nextId++;
    }

    /**
     * The first id not handed out yet.
     */
    public long getNextId() {
        return nextId;
    }

    public List<ChangeItem> getItems() {
        return items;
    }

    /**
     * Adds a local object as a change. Removed objects are deletions; objects without a global id
     * (negative) are insertions and get their global id here, the one reserved for them in
     * preparedGlobalId if there is one; the others are updates.
     */
    public ChangeItem add(int type, SyncObject obj) {
        int action;
        if (obj.removed) {
            action = ChangeItem.ACTION_DELETE;
        } else if (obj.globalId < 0) {
            action = ChangeItem.ACTION_INSERT;
            obj.globalId = obj.preparedGlobalId != null ? obj.preparedGlobalId : nextGlobalId();
        } else {
            action = ChangeItem.ACTION_UPDATE;
        }
        ChangeItem item = new ChangeItem(nextGlobalId(), action, type, obj);
        items.add(item);
        return item;
    }
}
