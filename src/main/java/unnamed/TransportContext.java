/*
 * A value object naming a transport backend, with optional extra bytes and a priority. equals and
 * hashCode use the backend, the extras by content and the priority, and toString shows the extras
 * as Base64. withPriority copies the backend and extras into a new builder that carries a
 * different priority.
 */
package unnamed;

import android.util.Base64;

import java.util.Arrays;

public final class TransportContext {
  public final String backend;
  
  public final byte[] extras;
  
  public final Priority holder;
  
  public static AchievementManager newBuilder() {
    AchievementManager builder = new AchievementManager(4);
    // A builder from newBuilder starts with DEFAULT priority.
    builder.holder = Priority.DEFAULT;
    return builder;
  }
  
  public final TransportContext withPriority(Priority priority) {
    AchievementManager amManager = newBuilder();
    amManager.setBackendName(this.backend);
    // A null priority is logged and yields null instead of a context.
    if (priority != null) {
      amManager.holder = priority;
      amManager.extra = this.extras;
      return amManager.build();
    }
    ErrorLogger.logError("Null priority");
    return null;
  }
  
  @Override
  public final boolean equals(Object obj) {
    if (obj == this)
      return true; 
    if (!(obj instanceof TransportContext))
      return false; 
    TransportContext other = (TransportContext) obj;
    // backend and holder are dereferenced directly, so both must be non-null. extras may be null,
    // since Arrays.equals treats two nulls as equal.
    return (!this.backend.equals(other.backend)) ? false : ((!Arrays.equals(this.extras, other.extras)) ? false : ((!this.holder.equals(other.holder)) ? false : true));
  }
  
  @Override
  public final int hashCode() {
    return ((this.backend.hashCode() ^ 0xF4243) * 1000003 ^ Arrays.hashCode(this.extras)) * 1000003 ^ this.holder.hashCode();
  }
  
  @Override
  public final String toString() {
    // Flag 2 is Base64.NO_WRAP, which keeps the text on one line; null extras print as an empty
    // string.
    String str = (this.extras == null) ? "" : Base64.encodeToString(this.extras, 2);
    String str2 = String.valueOf(this.backend);
    String str3 = String.valueOf(this.holder);
    // 23 covers the fixed text: 17 for the prefix, 2 for each separator and 1 for the closing
    // bracket, leaving one to spare.
    StringBuilder stringBuilder = new StringBuilder(23 + str2.length() + str3.length() + str.length());
    stringBuilder.append("TransportContext(");
    stringBuilder.append(str2);
    stringBuilder.append(", ");
    stringBuilder.append(str3);
    stringBuilder.append(", ");
    stringBuilder.append(str);
    stringBuilder.append(")");
    return stringBuilder.toString();
  }
  
  public TransportContext(String backend, byte[] extras, Priority priority) {
    this.backend = backend;
    this.extras = extras;
    this.holder = priority;
  }
}
