package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgramSimpleUser;
import com.zalberio.completetrainerapps.fragments.customdrills.CustomDrillFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One class serves several callback interfaces. kind selects what apply and onResult do. state,
 * input and extra hold the captured values and are cast differently for each kind.
 */
public final class EventStoreTask
   implements EventTask, ResultCallback6, TaskCallback, ValueTask, TransactionHandler {
   public final int kind;
   public final Object state;
   public final Object input;
   public final Object extra;

   /**
    * Captures the user list, program id and target for removeUsers. The manager argument is not
    * kept.
    */
   public EventStoreTask(CustomProgramManager manager, List users, String programId, TransportTarget target) {
      this.kind = 2;
      this.state = users;
      this.input = programId;
      this.extra = target;
   }

   /**
    * kind 5 inserts one event and returns its row id. kind 6 turns cursor rows into events. Any
    * other kind builds a summary of dropped events.
    */
   @Override
   public Object apply(Object value) {
      int kind = this.kind;
      DropReason cacheFull = DropReason.CACHE_FULL;
      Object extra = this.extra;
      Object input = this.input;
      Object state = this.state;
      switch (kind) {
         case 5: {
            ActionDispatcher store = (ActionDispatcher) state;
            EventPayload2 event = (EventPayload2) input;
            EventPayload payload = event.encodedPayload;
            String transportName = event.transportName;
            TransportContext context = (TransportContext) extra;
            SQLiteDatabase database = (SQLiteDatabase) value;
            Integer zero = 0;
            // Database size is page_count times page_size, so 1000 pages of 4096 bytes give
            // 4,096,000 bytes. At or above the configured limit, the event is recorded as dropped
            // with CACHE_FULL and -1 is returned instead of a row id.
            long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
            long byteSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
            EventStoreConfig config = store.config;
            Long result;
            if (byteSize >= config.maxStorageSizeInBytes) {
               store.recordLogEventDropped(1L, cacheFull, transportName);
               result = -1L;
            } else {
               // Reuses the existing transport context row if there is one. Otherwise a new row is
               // inserted with next_request_ms set to 0, and extras are base64-encoded only when
               // present.
               Long existingContextId = ActionDispatcher.getTransportContextId(database, context);
               long contextId;
               if (existingContextId != null) {
                  contextId = existingContextId;
               } else {
                  ContentValues contextValues = new ContentValues();
                  contextValues.put("backend_name", context.backend);
                  contextValues.put("priority", Integer.valueOf(PriorityMapper.toValue(context.priority)));
                  contextValues.put("next_request_ms", zero);
                  byte[] extras = context.extras;
                  if (extras != null) {
                     contextValues.put("extras", Base64.encodeToString(extras, 0));
                  }

                  contextId = database.insert("transport_contexts", null, contextValues);
               }

               int maxBlobSize = config.maxBlobByteSizePerRow;
               byte[] bytes = payload.bytes;
               boolean inline;
               // A payload of at most maxBlobByteSizePerRow bytes is stored in the events row. A
               // larger one leaves that column empty and goes to event_payloads.
               if (bytes.length <= maxBlobSize) {
                  inline = true;
               } else {
                  inline = false;
               }

               ContentValues eventValues = new ContentValues();
               eventValues.put("context_id", Long.valueOf(contextId));
               eventValues.put("transport_name", transportName);
               eventValues.put("timestamp_ms", Long.valueOf(event.eventMillis));
               eventValues.put("uptime_ms", Long.valueOf(event.uptimeMillis));
               eventValues.put("payload_encoding", payload.encoding.name);
               eventValues.put("code", event.code);
               eventValues.put("num_attempts", zero);
               eventValues.put("inline", Boolean.valueOf(inline));
               eventValues.put("payload", inline ? bytes : new byte[0]);
               eventValues.put("product_id", event.productId);
               eventValues.put("pseudonymous_id", event.pseudonymousId);
               eventValues.put("experiment_ids_clear_blob", event.experimentIdsClear);
               eventValues.put("experiment_ids_encrypted_blob", event.experimentIdsEncrypted);
               long eventId = database.insert("events", null, eventValues);
               if (!inline) {
                  // Payloads larger than one row are split into numbered chunks
                  int chunkCount = (int) Math.ceil((double) bytes.length / maxBlobSize);

                  // Chunks are numbered from 1, and the reader orders by sequence_num to rebuild
                  // the payload. For example, 2500 bytes with a 1000-byte limit give 3 chunks:
                  // bytes 0-999, 1000-1999 and 2000-2499.
                  for (int sequence = 1; sequence <= chunkCount; ++sequence) {
                     byte[] chunk = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlobSize, Math.min(sequence * maxBlobSize, bytes.length));
                     ContentValues chunkValues = new ContentValues();
                     chunkValues.put("event_id", Long.valueOf(eventId));
                     chunkValues.put("sequence_num", Integer.valueOf(sequence));
                     chunkValues.put("bytes", chunk);
                     database.insert("event_payloads", null, chunkValues);
                  }
               }

               // Each metadata entry becomes its own event_metadata row, keyed by the new event
               // id.
               for (Iterator iterator = Collections.unmodifiableMap(event.metadata).entrySet().iterator(); iterator.hasNext();) {
                  Map.Entry entry = (Map.Entry) iterator.next();
                  ContentValues metadataValues = new ContentValues();
                  metadataValues.put("event_id", Long.valueOf(eventId));
                  metadataValues.put("name", (String) entry.getKey());
                  metadataValues.put("value", (String) entry.getValue());
                  database.insert("event_metadata", null, metadataValues);
               }

               result = eventId;
            }

            return result;
         }
         case 6: {
            ActionDispatcher store = (ActionDispatcher) state;
            ArrayList events = (ArrayList) input;
            TransportContext context = (TransportContext) extra;
            Cursor cursor = (Cursor) value;
            // Columns are read by position: 0 id, 1 transport_name, 2 timestamp, 3 uptime, 4
            // encoding, 5 payload, 6 code, 7 inline, 8 product_id, 9 pseudonymous id, 10 and 11
            // experiment blobs. The query must select them in this order.
            while (cursor.moveToNext()) {
               long eventId = cursor.getLong(0);
               boolean inline = cursor.getInt(7) != 0;
               EventBuilder builder = new EventBuilder();
               builder.metadata = new HashMap();
               String transportName = cursor.getString(1);
               // A row without a transport name ends the loop; events already collected stay in
               // events.
               if (transportName == null) {
                  ErrorUtils.fail("Null transportName");
                  break;
               }

               builder.transportName = transportName;
               builder.eventMillis = cursor.getLong(2);
               builder.uptimeMillis = cursor.getLong(3);
               if (inline) {
                  String encodingName = cursor.getString(4);
                  // A NULL encoding column falls back to DEFAULT_ENCODING.
                  EncodedString encoding = encodingName == null ? ActionDispatcher.DEFAULT_ENCODING : new EncodedString(encodingName);
                  byte[] bytes = cursor.getBlob(5);
                  builder.encodedPayload = new EventPayload(encoding, bytes);
               } else {
                  String encodingName = cursor.getString(4);
                  EncodedString encoding = encodingName == null ? ActionDispatcher.DEFAULT_ENCODING : new EncodedString(encodingName);
                  // Chunks arrive in sequence_num order and are joined into one array. If no
                  // chunks are found, the payload is empty. The chunk cursor is closed even when
                  // reading fails.
                  Cursor chunkCursor = store.getDatabase().query("event_payloads", new String[]{"bytes"}, "event_id = ?",
                        new String[]{String.valueOf(eventId)}, null, null, "sequence_num");
                  byte[] bytes;
                  try {
                     ArrayList chunks = new ArrayList();
                     int totalLength = 0;
                     while (chunkCursor.moveToNext()) {
                        byte[] chunk = chunkCursor.getBlob(0);
                        chunks.add(chunk);
                        totalLength += chunk.length;
                     }

                     bytes = new byte[totalLength];
                     int offset = 0;
                     for (int i = 0; i < chunks.size(); ++i) {
                        byte[] chunk = (byte[]) chunks.get(i);
                        System.arraycopy(chunk, 0, bytes, offset, chunk.length);
                        offset += chunk.length;
                     }
                  } finally {
                     chunkCursor.close();
                  }

                  builder.encodedPayload = new EventPayload(encoding, bytes);
               }

               // Optional columns that are NULL leave the builder field unset.
               if (!cursor.isNull(6)) {
                  builder.code = cursor.getInt(6);
               }

               if (!cursor.isNull(8)) {
                  builder.productId = cursor.getInt(8);
               }

               if (!cursor.isNull(9)) {
                  builder.pseudonymousId = cursor.getString(9);
               }

               if (!cursor.isNull(10)) {
                  builder.experimentIdsClear = cursor.getBlob(10);
               }

               if (!cursor.isNull(11)) {
                  builder.experimentIdsEncrypted = cursor.getBlob(11);
               }

               EventPayload2 event = builder.build();
               events.add(new PersistedEvent(eventId, context, event));
            }

            return null;
         }
         // Groups dropped-event counts by log source and maps reason codes 1-6 to their
         // DropReason. Code 0 and any unmatched code become REASON_UNKNOWN, and unmatched codes
         // are also logged. The summary then adds metrics state, storage use and namespace.
         default: {
            ActionDispatcher store = (ActionDispatcher) state;
            HashMap reasonsBySource = (HashMap) input;
            ConnectionHolder holder = (ConnectionHolder) extra;
            ArrayList groups = (ArrayList) holder.droppedGroups;
            Cursor cursor = (Cursor) value;
            store.getClass();

            while (cursor.moveToNext()) {
               String source = cursor.getString(0);
               int reasonCode = cursor.getInt(1);
               DropReason reason = DropReason.REASON_UNKNOWN;
               if (reasonCode != 0) {
                  if (reasonCode == 1) {
                     reason = DropReason.MESSAGE_TOO_OLD;
                  } else if (reasonCode == 2) {
                     reason = cacheFull;
                  } else if (reasonCode == 3) {
                     reason = DropReason.PAYLOAD_TOO_BIG;
                  } else if (reasonCode == 4) {
                     reason = DropReason.MAX_RETRIES_REACHED;
                  } else if (reasonCode == 5) {
                     reason = DropReason.INVALID_PAYLOD;
                  } else if (reasonCode == 6) {
                     reason = DropReason.SERVER_ERROR;
                  } else {
                     LogUtils.log("SQLiteEventStore",
                           "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",
                           reasonCode);
                  }
               }

               long count = cursor.getLong(2);
               // Rows that share a source are collected into one list.
               if (!reasonsBySource.containsKey(source)) {
                  reasonsBySource.put(source, new ArrayList());
               }

               ((List) reasonsBySource.get(source)).add(new EventRecord(count, reason));
            }

            for (Map.Entry entry : (Set<Map.Entry>) reasonsBySource.entrySet()) {
               int defaultCount = DroppedEventsGroup.defaultCount;
               new ArrayList();
               String source = (String) entry.getKey();
               // Each group receives an unmodifiable view of its source's list.
               List records = Collections.unmodifiableList((List) entry.getValue());
               groups.add(new DroppedEventsGroup(source, records));
            }

            long now = store.clock.getTime();
            SQLiteDatabase database = store.getDatabase();
            // Only the first row of global_log_event_state is read, inside a transaction. Its last
            // upload time is paired with now.
            database.beginTransaction();
            MetricsState metricsState;

            try {
               Cursor stateCursor = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);

               try {
                  stateCursor.moveToNext();
                  long lastUpload = stateCursor.getLong(0);
                  metricsState = new MetricsState(lastUpload, now);
               } finally {
                  stateCursor.close();
               }

               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }

            holder.metricsState = metricsState;
            long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
            long byteSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
            // Storage use is measured against the default limit, not against this store's config.
            long maxSize = EventStoreConfig.DEFAULT.maxStorageSizeInBytes;
            TimeRange range = new TimeRange(byteSize, maxSize);
            holder.timeWindow = new TimeWindow(range);
            holder.namespace = (String) store.namespaceProvider.get();
            return new StoreSummary((MetricsState) holder.metricsState, Collections.unmodifiableList(groups), (TimeWindow) holder.timeWindow, (String) holder.namespace);
         }
      }
   }

   @Override
   public Object onTaskResult(TaskCompletionSource2 task) {
      ResultSink sink = (ResultSink) this.state;
      AtomicBoolean completed = (AtomicBoolean) this.input;
      TaskHolder holder = (TaskHolder) this.extra;
      if (task.isSuccessful()) {
         sink.onSuccess(task.getResult());
      } else if (task.getException() != null) {
         sink.onFailure(task.getException());
      } else if (completed.getAndSet(true)) {
         ((TaskCompletionSource2) ((TaskSource) holder.taskSource).task).setResult(null);
      }
      return TaskUtils.completed(null);
   }

   @Override
   public void removeUsers(Integer[] selected) {
      List users = (List) this.state;
      String programId = (String) this.input;
      TransportTarget target = (TransportTarget) this.extra;
      ArrayList userIds = new ArrayList();
      if (selected.length > 0) {
         int length = selected.length;
         for (int i = 0; i < length; i++) {
            userIds.add("" + ((CustomProgramSimpleUser) users.get(selected[i].intValue())).userUID);
         }
         CETActivity activity = App.instance.currentActivity;
         if (activity != null) {
            if (userIds.size() == 1) {
               activity.showLoading(true, R.string.removing_user, false, null);
            } else {
               activity.showLoading(true, R.string.removing_users, false, null);
            }
            ApiClient api = App.instance.getApi();
            // Credentials are sent with each call. RemoveUsersCallback gets the id list and target
            // to handle the response.
            api.service.removeUsers(userIds, programId, api.credentials.getUID(), api.credentials.getSecret()).enqueue(new RemoveUsersCallback(userIds, target));
         }
      }
   }

   @Override
   public Object execute() {
      ComponentHolder holder = (ComponentHolder) this.state;
      TransportContext context = (TransportContext) this.input;
      EventPayload2 event = (EventPayload2) this.extra;
      ActionDispatcher store = holder.callbacks;
      store.getClass();
      Priority priority = context.priority;
      String transportName = event.transportName;
      String backend = context.backend;
      String tag = LogUtils.getTag("SQLiteEventStore");
      if (Log.isLoggable(tag, 3)) {
         Log.d(tag, "Storing event with priority=" + priority + ", name=" + transportName + " for destination " + backend);
      }

      ((Long) store.runInTransaction(new EventStoreTask(store, event, context, 5))).getClass();
      holder.transport.schedule(context, 1, false);
      return null;
   }

   @Override
   public void onResult(CustomDrillResult result) {
      int kind = this.kind;
      Object extra = this.extra;
      Object input = this.input;
      Object state = this.state;
      switch (kind) {
         case 1:
            CustomDrillFragment fragment = (CustomDrillFragment) state;
            CustomDrill drill = (CustomDrill) input;
            Runnable onSaved = (Runnable) extra;
            BackgroundTasks.getInstance().execute("CustomDrillFragment.saveCustomDrillIfNeeded", new SaveDrillAction(fragment, drill, onSaved, 1));
            return;
         default:
            LicenseManager licenseManager = (LicenseManager) state;
            String sku = (String) input;
            CETActivity activity = (CETActivity) extra;
            if (licenseManager.paddleHelper == null) {
               licenseManager.paddleHelper = new GooglePlayStoreProvider(licenseManager);
            }

            licenseManager.paddleHelper.getClass();
            String appPackage;
            // The sku suffix picks the app package for the subscription link. An unknown suffix
            // links to the general subscriptions page.
            if (sku.endsWith("_cet")) {
               String configPackage = AppConfig.packageName;
               appPackage = "com.zalberio.completeeartrainer".concat("");
            } else if (sku.endsWith("_cmrt")) {
               String configPackage = AppConfig.packageName;
               appPackage = "com.zalberio.completemusicreadingtrainer".concat("");
            } else if (sku.endsWith("_crt")) {
               String configPackage = AppConfig.packageName;
               appPackage = "com.zalberio.completerhythmtrainer".concat("");
            } else {
               appPackage = null;
            }

            String url;
            if (appPackage != null) {
               url = StringUtils.concat("https://play.google.com/store/account/subscriptions?sku=", sku, "&package=", appPackage);
            } else {
               url = "https://play.google.com/store/account/subscriptions";
            }

            if (url.startsWith("http")) {
               Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));

               // startActivity throws when no app can open the link; that case is only logged.
               try {
                  activity.startActivity(intent);
               } catch (Exception e) {
                  MessageLogger.log("No app found to handle intent");
               }
            } else {
               SoundBankUtil.showMessageDialog(activity, "Subscription management", "To manage your subscription please go to: ".concat(url));
            }
            return;
      }
   }

   /**
    * General constructor. kind picks the behaviour, and the three slots must hold the types that
    * behaviour casts them to.
    */
   public EventStoreTask(Object state, Object input, Object extra, int kind) {
      this.kind = kind;
      this.state = state;
      this.input = input;
      this.extra = extra;
   }
}
