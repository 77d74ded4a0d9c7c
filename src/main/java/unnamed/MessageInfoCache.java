/*
 * Caches one protobuf schema per message class in a concurrent map. On the first request it builds
 * the schema from the message info that the factory's delegate looks up. Message set types get a
 * MessageSetProtoSchema built from their default instance. Other types get a FieldMessageSchema
 * whose extension handler depends on the syntax.
 */
package unnamed;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageInfoCache {
    public static final MessageInfoCache INSTANCE = new MessageInfoCache();
    public final ConcurrentHashMap cache = new ConcurrentHashMap();
    public final TipManager factory = new TipManager(1);

    public final ProtoSchema messageInfoFor(Class cls) {
        ProtoSchema schema;
        ExtensionHandler liteExtensions;
        Charset charset = ProtoInternal.CHARSET;
        // A null class is reported and yields null rather than a schema.
        if (cls == null) {
            ErrorLogger.reportNull("messageType");
            return null;
        }
        ConcurrentHashMap concurrentHashMap = this.cache;
        ProtoSchema cached = (ProtoSchema) concurrentHashMap.get(cls);
        if (cached != null) {
            return cached;
        }
        TipManager tipManager = this.factory;
        tipManager.getClass();
        UnknownFieldHandler defaultHandler = SchemaHelpers.UNKNOWN_FIELD_HANDLER;
        LiteMessage.class.isAssignableFrom(cls);
        ProtoMessageInfo messageInfo = ((MessageInfoLookup) tipManager.delegate).lookup(cls);
        int flags = messageInfo.flags;
        // The flag bit with value 2 selects the message set schema.
        if ((flags & 2) == 2) {
            UnknownFieldHandler unknownFieldHandler = SchemaHelpers.UNKNOWN_FIELD_HANDLER;
            liteExtensions = ExtensionHandlers.LITE;
            schema = new MessageSetProtoSchema(unknownFieldHandler, messageInfo.defaultInstance);
        } else {
            int instanceFactory = InstanceFactories.LITE;
            int listFieldHandler = ListFieldHandlers.LITE;
            UnknownFieldHandler unknownFieldHandler = SchemaHelpers.UNKNOWN_FIELD_HANDLER;
            // A syntax of 2 yields char 1 and so no extension handler; any other syntax yields
            // char 2 and the lite handler.
            ExtensionHandler extensionHandler = (messageInfo.getSyntax() - 1 != 1 ? (char) 2 : (char) 1) != 1 ? ExtensionHandlers.LITE : null;
            int mapFieldHandler = MapFieldHandlers.LITE;
            schema = FieldMessageSchema.newSchema(messageInfo, unknownFieldHandler, extensionHandler);
        }
        // Two threads may build schemas for one class at the same time; putIfAbsent keeps the
        // first one stored, and both callers return it.
        ProtoSchema existing = (ProtoSchema) concurrentHashMap.putIfAbsent(cls, schema);
        return existing != null ? existing : schema;
    }
}
