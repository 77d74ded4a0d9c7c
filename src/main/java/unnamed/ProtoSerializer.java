/*
 * Hands the given androidx protobuf object to the MessageBuilder constructor and adds no behavior.
 */
package unnamed;

public final class ProtoSerializer extends MessageBuilder {

    public ProtoSerializer(androidx.datastore.preferences.protobuf.e serializer) {
        super(serializer);
    }
}
