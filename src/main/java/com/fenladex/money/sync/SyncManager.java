package com.fenladex.money.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.MoneyAppPreferences;
import com.fenladex.money.sync.changes.ChangeItem;
import com.fenladex.money.sync.changes.ChangesList;
import com.fenladex.money.sync.dropbox.DropboxSession;
import com.fenladex.money.sync.model.SyncAccount;
import com.fenladex.money.sync.model.SyncBudget;
import com.fenladex.money.sync.model.SyncCategory;
import com.fenladex.money.sync.model.SyncDebt;
import com.fenladex.money.sync.model.SyncDebtNote;
import com.fenladex.money.sync.model.SyncObject;
import com.fenladex.money.sync.model.SyncPattern;
import com.fenladex.money.sync.model.SyncSubcategory;
import com.fenladex.money.sync.model.SyncTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Sync settings, the sync status and the engine that runs one sync as a list of steps.
 * <p>
 * The data of all devices is a shared change log in the Dropbox sync folder (DropboxSession):
 * <ul>
 * <li>{@code lock}: "&lt;lock id&gt; &lt;device id&gt; &lt;time&gt;" while a device syncs;</li>
 * <li>{@code state.json}: {"nextId": the first free global id, "batches": [{"number", "device",
 * "lastId", "lastType"}]};</li>
 * <li>{@code changes_&lt;number&gt;.json}: {"device", "changes": [{"id", "action", "type",
 * "localId", "object"}]}.</li>
 * </ul>
 * A sync takes the lock, applies the batches this device has not applied yet (the sync log holds
 * the ids of applied changes), then sends the local changes, one batch per object type in the
 * order of the type codes, so that every object refers only to objects that already have their
 * global ids, and marks them synced. finish() gives the lock back.
 */
public final class SyncManager {

    private static final String LOCK_FILE = "lock";
    private static final String STATE_FILE = "state.json";
    private static final String BATCH_FILE = "changes_%d.json";

    /**
     * SyncLock type of this device's own lock.
     */
    private static final int OWN_LOCK = 0;

    /**
     * Classes of the sync objects by type code: 0 account, 1 category, 2 subcategory, 3 debt,
     * 4 transaction, 5 pattern, 6 budget, 7 debt note.
     */
    private static final List<Class<? extends SyncObject>> TYPES = Arrays.asList(SyncAccount.class,
            SyncCategory.class, SyncSubcategory.class, SyncDebt.class, SyncTransaction.class,
            SyncPattern.class, SyncBudget.class, SyncDebtNote.class);

    private final Context context;

    private final MoneyAppPreferences preferences;

    private final SyncStatus status = new SyncStatus();

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final List<String> errors = new ArrayList<>();

    private boolean dirty;

    // The run in progress, set by prepare().
    private DataManager dataManager;
    private SyncDataSource store;
    private DropboxSession session;
    private List<SyncTask<Boolean>> steps;
    private int position;
    private String lockId;
    private ObjectNode state;

    public SyncManager(Context context, MoneyAppPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    public SyncStatus getStatus() {
        return status;
    }

    /**
     * Connected once a sync type and its access token are stored.
     */
    public boolean isConnected() {
        return preferences.getSyncType() >= 0 && !TextUtils.isEmpty(preferences.getSyncToken());
    }

    public int getSyncType() {
        return preferences.getSyncType();
    }

    /**
     * Sync runs by itself when connected and not switched to manual mode.
     */
    public boolean isSyncEnabled() {
        return isConnected() && !preferences.isManualSync();
    }

    /**
     * Whether the last lookForChanges() found something to sync, while sync is on.
     */
    public boolean isDirty() {
        return dirty && isSyncEnabled();
    }

    /**
     * The errors of the last sync run.
     */
    public List<String> getErrors() {
        return Collections.unmodifiableList(new ArrayList<>(errors));
    }

    /**
     * Looks whether a sync has anything to do: local changes not sent yet, or batches in the
     * shared log this device has not applied. isDirty() gives the answer.
     */
    public void lookForChanges(DataManager dataManager) {
        SyncDataSource source = new DataSyncStore(dataManager);
        boolean changed = false;
        for (int type = 0; type < TYPES.size() && !changed; type++) {
            changed = hasChanges(source, type);
        }
        if (!changed && isConnected()) {
            try {
                ObjectNode remote = readState(new DropboxSession(preferences.getSyncToken()));
                changed = !unappliedBatches(remote, source).isEmpty();
            } catch (SyncException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        dirty = changed;
    }

    // region Engine

    /**
     * Sets up a sync run on the given data: take the lock, receive, then send each type.
     */
    public void prepare(DataManager dataManager) {
        if (!isConnected()) {
            throw new IllegalStateException("Sync is not connected");
        }
        this.dataManager = dataManager;
        store = new DataSyncStore(dataManager);
        session = new DropboxSession(preferences.getSyncToken());
        errors.clear();
        state = null;
        lockId = null;
        position = 0;
        steps = new ArrayList<>();
        steps.add(new LockStep());
        steps.add(new ReceiveStep());
        for (int type = 0; type < TYPES.size(); type++) {
            steps.add(new SendStep(type));
        }
    }

    public int getStepCount() {
        return steps == null ? 0 : steps.size();
    }

    public boolean hasNextStep() {
        return steps != null && position < steps.size();
    }

    /**
     * Runs the next step. A failed step ends the run: its error is kept in getErrors(), the lock
     * is given back and the step's error is thrown.
     */
    public void nextStep() throws SyncException {
        SyncTask<Boolean> step = steps.get(position++);
        step.runSafely();
        if (step.failed) {
            String message = step.errorMessage != null ? step.errorMessage : "Sync step " + position + " failed";
            errors.add(message);
            // Objects changed in a rolled back transaction must not stay cached in the session.
            dataManager.getDaoSession().clear();
            endRun();
            throw new SyncException(message);
        }
    }

    /**
     * Ends a run whose steps all succeeded.
     */
    public void finish() {
        endRun();
        dirty = false;
    }

    /**
     * Drops the run in progress and the errors of the last run.
     */
    public void reset() {
        endRun();
        errors.clear();
        dirty = false;
    }

    private void endRun() {
        releaseLock();
        steps = null;
        position = 0;
        state = null;
        store = null;
        session = null;
        dataManager = null;
    }

    private void releaseLock() {
        if (lockId == null) {
            return;
        }
        try {
            String[] lock = readLock();
            if (lock != null && lockId.equals(lock[0])) {
                session.delete(LOCK_FILE);
            }
        } catch (Exception e) {
            // Not fatal: other devices take the lock over once it is older than the maximum delay.
            errors.add(e.getMessage());
        }
        lockId = null;
    }

    /**
     * The lock's id, device and time, or null when nobody holds it.
     */
    private String[] readLock() {
        String text = session.read(LOCK_FILE);
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return text.trim().split("\\s+");
    }

    private boolean isStale(String[] lock) {
        try {
            return System.currentTimeMillis() - Long.parseLong(lock[2]) > SyncService.Companion.getMaxDelay();
        } catch (RuntimeException e) {
            // A lock that can't be read holds nothing.
            return true;
        }
    }

    /**
     * Throws unless this device still holds the lock: it is the one in the lock file and not older
     * than the maximum delay, after which other devices take it over.
     */
    private void checkLock() throws SyncException {
        String[] lock = readLock();
        if (!store.hasLock(lockId, OWN_LOCK) || lock == null || !lockId.equals(lock[0])) {
            throw new SyncException("The sync lock was lost");
        }
    }

    private final class LockStep extends SyncTask<Boolean> {
        @Override
        protected Boolean doExecute() throws SyncException {
            session.open();
            String device = getDeviceId();
            String[] lock = readLock();
            // A lock left by this device (a run that never finished) is taken over at once.
            if (lock != null && !isStale(lock) && !(lock.length > 1 && device.equals(lock[1]))) {
                throw new SyncException("Another device is syncing");
            }
            String id = UUID.randomUUID().toString();
            session.write(LOCK_FILE, id + " " + device + " " + System.currentTimeMillis());
            // When two devices write the lock at once, the last one holds it.
            lock = readLock();
            if (lock == null || !id.equals(lock[0])) {
                throw new SyncException("Another device is syncing");
            }
            lockId = id;
            store.putLock(id, OWN_LOCK);
            return true;
        }
    }

    /**
     * Applies the batches of the shared log this device has not applied yet, each in one
     * transaction.
     */
    private final class ReceiveStep extends SyncTask<Boolean> {
        @Override
        protected Boolean doExecute() throws SyncException {
            state = readState(session);
            String device = getDeviceId();
            for (JsonNode batch : unappliedBatches(state, store)) {
                long number = batch.path("number").asLong();
                String text = session.read(String.format(BATCH_FILE, number));
                if (text == null) {
                    throw new SyncException("Missing sync batch " + number);
                }
                final boolean own = device.equals(batch.path("device").asText());
                final List<ChangeItem> items = new ArrayList<>();
                for (JsonNode node : parse(text).path("changes")) {
                    items.add(toChange(node));
                }
                store.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        for (ChangeItem item : items) {
                            apply(item, own);
                        }
                    }
                });
            }
            return true;
        }
    }

    /**
     * Sends the local changes of one object type as one batch, then marks them synced.
     */
    private final class SendStep extends SyncTask<Boolean> {
        private final int type;

        SendStep(int type) {
            this.type = type;
        }

        @Override
        protected Boolean doExecute() throws SyncException {
            if (!hasChanges(store, type)) {
                return false;
            }
            ChangesList changes = new ChangesList(state.path("nextId").asLong(1));
            for (SyncObject obj : collect(type, changes)) {
                changes.add(type, obj);
            }
            final List<ChangeItem> items = changes.getItems();
            if (items.isEmpty()) {
                return false;
            }
            checkLock();
            String device = getDeviceId();
            long number = 0;
            for (JsonNode batch : state.path("batches")) {
                number = Math.max(number, batch.path("number").asLong());
            }
            number++;
            ObjectNode batch = mapper.createObjectNode();
            batch.put("device", device);
            ArrayNode array = batch.putArray("changes");
            for (ChangeItem item : items) {
                array.add(toJson(item));
            }
            session.write(String.format(BATCH_FILE, number), toText(batch));

            ArrayNode batches = state.has("batches") ? (ArrayNode) state.get("batches") : state.putArray("batches");
            ObjectNode entry = batches.addObject();
            entry.put("number", number);
            entry.put("device", device);
            entry.put("lastId", items.get(items.size() - 1).id);
            entry.put("lastType", type);
            state.put("nextId", changes.getNextId());
            session.write(STATE_FILE, toText(state));

            store.runInTransaction(new Runnable() {
                @Override
                public void run() {
                    store.applyChanges(items);
                }
            });
            return true;
        }
    }

    // endregion

    // region Change log

    private ObjectNode readState(DropboxSession from) throws SyncException {
        String text = from.read(STATE_FILE);
        if (text == null) {
            ObjectNode empty = mapper.createObjectNode();
            empty.put("nextId", 1L);
            empty.putArray("batches");
            return empty;
        }
        JsonNode node = parse(text);
        if (!node.isObject()) {
            throw new SyncException("Bad sync state");
        }
        return (ObjectNode) node;
    }

    /**
     * A batch is applied once its last change is in the sync log: batches are applied in one
     * transaction, and a device logs its own batches when it marks their objects synced.
     */
    private List<JsonNode> unappliedBatches(ObjectNode remote, SyncDataSource source) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode batch : remote.path("batches")) {
            if (!source.isChangeLogged(batch.path("lastType").asInt(), batch.path("lastId").asLong())) {
                result.add(batch);
            }
        }
        return result;
    }

    private ObjectNode toJson(ChangeItem item) {
        ObjectNode node = mapper.createObjectNode();
        node.put("id", item.id);
        node.put("action", item.action);
        node.put("type", item.objectWrapper.type);
        node.put("localId", item.objectWrapper.obj.localId);
        JsonNode obj = mapper.valueToTree(item.objectWrapper.obj);
        node.set("object", obj);
        return node;
    }

    private ChangeItem toChange(JsonNode node) throws SyncException {
        int type = node.path("type").asInt();
        if (type < 0 || type >= TYPES.size()) {
            throw new SyncException("Unsupported object type " + type);
        }
        SyncObject obj;
        try {
            obj = mapper.treeToValue(node.path("object"), TYPES.get(type));
        } catch (IOException e) {
            throw new SyncException(e.getMessage());
        }
        obj.localId = node.path("localId").asLong();
        return new ChangeItem(node.path("id").asLong(), node.path("action").asInt(), type, obj);
    }

    private JsonNode parse(String text) throws SyncException {
        try {
            return mapper.readTree(text);
        } catch (IOException e) {
            throw new SyncException(e.getMessage());
        }
    }

    private String toText(JsonNode node) throws SyncException {
        try {
            return mapper.writeValueAsString(node);
        } catch (IOException e) {
            throw new SyncException(e.getMessage());
        }
    }

    /**
     * A random id kept for this installation. It tells this device's own batches apart, whose
     * objects are already stored here under the local id the change carries.
     */
    private String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    // endregion

    // region Local data by type

    private static boolean hasChanges(SyncDataSource source, int type) {
        switch (type) {
            case 0:
                return source.hasAccountChanges();
            case 1:
                return source.hasCategoryChanges();
            case 2:
                return source.hasSubcategoryChanges();
            case 3:
                return source.hasDebtChanges();
            case 4:
                return source.hasTransactionChanges();
            case 5:
                return source.hasPatternChanges();
            case 6:
                return source.hasBudgetChanges();
            case 7:
                return source.hasDebtNoteChanges();
            default:
                return false;
        }
    }

    private List<? extends SyncObject> collect(int type, ChangesList changes) {
        switch (type) {
            case 0:
                return store.getAccounts();
            case 1:
                return store.getCategories();
            case 2:
                return store.getSubcategories();
            case 3:
                return store.getDebts();
            case 4:
                return store.getTransactions();
            case 5:
                return store.getPatterns();
            case 6:
                return store.getBudgets(changes);
            case 7:
                return store.getDebtNotes();
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Applies a change of the shared log unless the sync log has it already. An insertion that
     * came from this device updates the object it was made from.
     */
    private void apply(ChangeItem item, boolean own) {
        int type = item.objectWrapper.type;
        if (store.isChangeLogged(type, item.id)) {
            return;
        }
        SyncObject obj = item.objectWrapper.obj;
        Long localId = own ? obj.localId : null;
        long id = item.id;
        int action = item.action;
        switch (type) {
            case 0:
                SyncAccount account = (SyncAccount) obj;
                if (action == ChangeItem.ACTION_INSERT) {
                    store.insertAccountWithLocalId(id, account, localId);
                } else if (action == ChangeItem.ACTION_UPDATE) {
                    store.updateAccount(id, account);
                } else {
                    store.deleteAccount(id, account);
                }
                break;
            case 1:
                SyncCategory category = (SyncCategory) obj;
                if (action == ChangeItem.ACTION_INSERT) {
                    store.insertCategoryWithLocalId(id, category, localId);
                } else if (action == ChangeItem.ACTION_UPDATE) {
                    store.updateCategory(id, category);
                } else {
                    store.deleteCategory(id, category);
                }
                break;
            case 2:
                SyncSubcategory subcategory = (SyncSubcategory) obj;
                if (action == ChangeItem.ACTION_INSERT) {
                    store.insertSubcategoryWithLocalId(id, subcategory, localId);
                } else if (action == ChangeItem.ACTION_UPDATE) {
                    store.updateSubcategory(id, subcategory);
                } else {
                    store.deleteSubcategory(id, subcategory);
                }
                break;
            case 3:
                SyncDebt debt = (SyncDebt) obj;
                if (action == ChangeItem.ACTION_INSERT) {
                    store.insertDebtWithLocalId(id, debt, localId);
                } else if (action == ChangeItem.ACTION_UPDATE) {
                    store.updateDebt(id, debt);
                } else {
                    store.deleteDebt(id, debt);
                }
                break;
            case 4:
                SyncTransaction transaction = (SyncTransaction) obj;
                if (action == ChangeItem.ACTION_INSERT) {
                    store.insertTransactionWithLocalId(id, transaction, localId);
                } else if (action == ChangeItem.ACTION_UPDATE) {
                    store.updateTransaction(id, transaction);
                } else {
                    store.deleteTransaction(id, transaction);
                }
                break;
            case 5:
                SyncPattern pattern = (SyncPattern) obj;
                if (action == ChangeItem.ACTION_INSERT) {
                    store.insertPatternWithLocalId(id, pattern, localId);
                } else if (action == ChangeItem.ACTION_UPDATE) {
                    store.updatePattern(id, pattern);
                } else {
                    store.deletePattern(id, pattern);
                }
                break;
            case 6:
                SyncBudget budget = (SyncBudget) obj;
                if (action == ChangeItem.ACTION_INSERT) {
                    store.insertBudgetWithLocalId(id, budget, localId);
                } else if (action == ChangeItem.ACTION_UPDATE) {
                    store.updateBudget(id, budget);
                } else {
                    store.deleteBudget(id, budget);
                }
                break;
            case 7:
                SyncDebtNote note = (SyncDebtNote) obj;
                if (action == ChangeItem.ACTION_INSERT) {
                    store.insertDebtNoteWithLocalId(id, note, localId);
                } else if (action == ChangeItem.ACTION_UPDATE) {
                    store.updateDebtNote(id, note);
                } else {
                    store.deleteDebtNote(id, note);
                }
                break;
            default:
                break;
        }
    }

    // endregion

    /**
     * Sync types stored in the preferences.
     */
    public static final class SyncType {
        private static final int DROPBOX = 0;

        private SyncType() {
        }

        public static int dropboxType() {
            return DROPBOX;
        }
    }
}
