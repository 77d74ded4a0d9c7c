/*
 * Holds one shared map-entry type pair whose key and value are both the STRING wire type, created
 * once when the class loads.
 */
package unnamed;

public abstract class SharedConstants {
   public static final MapEntryTypes STRING_PAIR;

   static {
      WireFieldType stringType = WireFieldType.STRING;
      STRING_PAIR = new MapEntryTypes(stringType, stringType);
   }
}
