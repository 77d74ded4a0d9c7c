/*
 * An immutable settings value for an event store that holds a storage cap, load batch size,
 * critical-section timeout, cleanup age and per-row blob limit. equals, hashCode and toString each
 * cover all five fields in the same order, so configs with equal fields compare equal and hash
 * alike.
 */
package unnamed;

public final class EventStoreConfig {
  /**
   * DEFAULT gives 10485760 bytes (10 MiB) of storage, batches of 200, a 10000 ms timeout, a
   * cleanup age of 604800000 (seven days in milliseconds) and blobs of 81920 bytes (80 KiB).
   */
  public static final EventStoreConfig DEFAULT = new EventStoreConfig(10485760L, 200, 10000, 604800000L, 81920);
  
  public final int maxBlobByteSizePerRow;
  
  public final int criticalSectionEnterTimeoutMs;
  
  public final int loadBatchSize;
  
  public final long maxStorageSizeInBytes;
  
  public final long eventCleanUpAge;
  
  /**
   * The parameters come in a different order from the field declarations, and the values are
   * stored as given with no range checks.
   */
  public EventStoreConfig(long maxStorageSizeInBytes, int loadBatchSize, int criticalSectionEnterTimeoutMs, long eventCleanUpAge, int maxBlobByteSizePerRow) {
    this.maxStorageSizeInBytes = maxStorageSizeInBytes;
    this.loadBatchSize = loadBatchSize;
    this.criticalSectionEnterTimeoutMs = criticalSectionEnterTimeoutMs;
    this.eventCleanUpAge = eventCleanUpAge;
    this.maxBlobByteSizePerRow = maxBlobByteSizePerRow;
  }
  
  @Override
  public final boolean equals(Object obj) {
    if (obj == this)
      return true; 
    if (!(obj instanceof EventStoreConfig))
      return false; 
    EventStoreConfig other = (EventStoreConfig) obj;
    return (this.maxStorageSizeInBytes != other.maxStorageSizeInBytes) ? false : ((this.loadBatchSize != other.loadBatchSize) ? false : ((this.criticalSectionEnterTimeoutMs != other.criticalSectionEnterTimeoutMs) ? false : ((this.eventCleanUpAge != other.eventCleanUpAge) ? false : ((this.maxBlobByteSizePerRow != other.maxBlobByteSizePerRow) ? false : true))));
  }
  
  @Override
  public final int hashCode() {
    long l = this.maxStorageSizeInBytes;
    // Each long is folded into an int by XOR of its high and low 32 bits.
    int i = (int)(l ^ l >>> 32L);
    int j = this.loadBatchSize;
    int k = this.criticalSectionEnterTimeoutMs;
    l = this.eventCleanUpAge;
    // The hash starts from 0xF4243 (1000003), then for each field multiplies by 1000003 and XORs
    // in the next value, so the order of the fields changes the result.
    return ((((i ^ 0xF4243) * 1000003 ^ j) * 1000003 ^ k) * 1000003 ^ (int)(l ^ l >>> 32L)) * 1000003 ^ this.maxBlobByteSizePerRow;
  }
  
  @Override
  public final String toString() {
    long l1 = this.maxStorageSizeInBytes;
    int i = this.loadBatchSize;
    int j = this.criticalSectionEnterTimeoutMs;
    long l2 = this.eventCleanUpAge;
    int k = this.maxBlobByteSizePerRow;
    // 240 is only the starting capacity; the builder grows if the text is longer.
    StringBuilder stringBuilder = new StringBuilder(240);
    stringBuilder.append("EventStoreConfig{maxStorageSizeInBytes=");
    stringBuilder.append(l1);
    stringBuilder.append(", loadBatchSize=");
    stringBuilder.append(i);
    stringBuilder.append(", criticalSectionEnterTimeoutMs=");
    stringBuilder.append(j);
    stringBuilder.append(", eventCleanUpAge=");
    stringBuilder.append(l2);
    stringBuilder.append(", maxBlobByteSizePerRow=");
    stringBuilder.append(k);
    stringBuilder.append("}");
    return stringBuilder.toString();
  }
}
