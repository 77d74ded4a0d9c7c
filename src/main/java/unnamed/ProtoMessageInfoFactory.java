/*
 * Supplies message info for protobuf-lite message classes, selected by kind. Only kind 0, which is
 * what PROTO_INSTANCE uses, supports any class.
 */
package unnamed;

import androidx.datastore.preferences.protobuf.GeneratedMessageLite;

public final class ProtoMessageInfoFactory implements MessageInfoFactory {
  public static final ProtoMessageInfoFactory PROTO_INSTANCE = new ProtoMessageInfoFactory(0);

  public final int kind;

  public ProtoMessageInfoFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public final boolean isSupported(Class messageType) {
    switch (this.kind) {
    case 0:
      return GeneratedMessageLite.class.isAssignableFrom(messageType);
    }
    return false;
  }

  @Override
  public final MessageInfo messageInfoFor(Class messageType) {
    switch (this.kind) {
    case 0:
      // For a GeneratedMessageLite subclass it calls c(3) on the class's default instance and
      // casts the result. Any exception is logged and yields null.
      if (GeneratedMessageLite.class.isAssignableFrom(messageType)) {
        try {
          return (MessageInfo) GeneratedMessageLite.getDefaultInstance(messageType.asSubclass(GeneratedMessageLite.class)).c(3);
        } catch (Exception exception) {
          ErrorLogger.logException("Unable to get message info for ".concat(messageType.getName()), exception);
          return null;
        }
      }
      // A class that is not protobuf-lite gets a warning and null rather than an exception.
      Logger2.warn("Unsupported message type: ".concat(messageType.getName()));
      return null;
    }
    // Any kind other than 0 throws here, while isSupported just answers false for it.
    throw new IllegalStateException("This should never be called.");
  }
}
