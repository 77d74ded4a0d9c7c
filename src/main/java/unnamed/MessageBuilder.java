/*
 * Builds a message from a default instance and keeps the working copy in instance. buildPartial
 * and ensureMutable both use the schema that SchemaRegistry holds for the message's class.
 */
package unnamed;

import androidx.datastore.preferences.protobuf.UninitializedMessageException;

public abstract class MessageBuilder implements Cloneable {
    public androidx.datastore.preferences.protobuf.e instance;
    public final androidx.datastore.preferences.protobuf.e defaultInstance;

    public MessageBuilder(androidx.datastore.preferences.protobuf.e defaultInstance) {
        this.defaultInstance = defaultInstance;
        if (defaultInstance.g()) {
            AppLogger.error("Default instance must be immutable.");
            throw null;
        } else {
            this.instance = defaultInstance.i();
        }
    }

    public final androidx.datastore.preferences.protobuf.e build() {
        androidx.datastore.preferences.protobuf.e buildPartial = buildPartial();
        // buildPartial runs first, so the checked message has already gone through makeImmutable
        // whenever instance.g() was true. A failed e.f check throws UninitializedMessageException.
        if (androidx.datastore.preferences.protobuf.e.f(buildPartial, true)) {
            return buildPartial;
        }
        throw new UninitializedMessageException();
    }

    public final androidx.datastore.preferences.protobuf.e buildPartial() {
        if (this.instance.g()) {
            androidx.datastore.preferences.protobuf.e message = this.instance;
            SchemaRegistry registry = SchemaRegistry.INSTANCE;
            registry.schemaFor(message.getClass()).makeImmutable(message);
            message.h();
            return this.instance;
        }
        return this.instance;
    }

    public final void ensureMutable() {
        // When instance.g() is false, instance is replaced by a fresh defaultInstance.i(), and the
        // schema merges the old contents into it.
        if (!this.instance.g()) {
            androidx.datastore.preferences.protobuf.e newInstance = this.defaultInstance.i();
            SchemaRegistry registry = SchemaRegistry.INSTANCE;
            registry.schemaFor(newInstance.getClass()).mergeFrom(newInstance, this.instance);
            this.instance = newInstance;
        }
    }

    @Override
    public final Object clone() {
        MessageBuilder messageBuilder = (MessageBuilder) this.defaultInstance.c(5);
        // buildPartial returns this builder's own instance, so both builders hold the same message
        // object until one of them replaces it in ensureMutable.
        messageBuilder.instance = buildPartial();
        return messageBuilder;
    }
}
