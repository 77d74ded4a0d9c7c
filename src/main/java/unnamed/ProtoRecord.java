/*
 * A LiteMessage record with optional details, summary, enabled flag and name, whose presence is
 * tracked by bits 1, 2, 4 and 8 of bitField0_. Getters fall back to defaults when a field is
 * unset, and dispatch answers numbered requests for this type.
 */
package unnamed;

public final class ProtoRecord extends LiteMessage {
   private String name_ = "";
   private static final ProtoRecord DEFAULT_INSTANCE;
   private RecordDetails details_;
   private boolean enabled_;
   private RecordSummary summary_;
   private int bitField0_;

   static {
      // The shared default instance is created and registered with LiteMessage when the class
      // loads, before any getDefaultInstance call.
      LiteMessage.registerDefault(ProtoRecord.class, DEFAULT_INSTANCE = new ProtoRecord());
   }

   public static ProtoRecord getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object dispatch(int method) {
      Object result;
      // Requests are numbered from 1: 1 returns byte 1, 3 field info, 4 a new empty record, 5 a
      // builder on the default and 6 the default itself, while 2 and anything else throw.
      switch(method - 1) {
      case 0:
         result = (byte) 1;
         break;
      case 2:
         Object[] objects = new Object[]{"", "", "", "", ""};
         return new FieldInfo(DEFAULT_INSTANCE, "", objects);
      case 3:
         result = new ProtoRecord();
         break;
      case 4:
         result = new ProtoRecordBuilder(DEFAULT_INSTANCE);
         break;
      case 5:
         result = DEFAULT_INSTANCE;
         break;
      default:
         throw null;
      }

      return result;
   }

   public final boolean hasDetails() {
      int bits = this.bitField0_;
      boolean result = true;
      if ((bits & 1) == 0) {
         result = false;
      }

      return result;
   }

   /**
    * Returns the RecordDetails default when details_ is unset, never null; presence is tested with
    * hasDetails, not a null check.
    */
   public final RecordDetails getDetails() {
      RecordDetails details;
      if ((details = this.details_) == null) {
         details = RecordDetails.getDefaultInstance();
      }

      return details;
   }

   public final boolean hasSummary() {
      int bits = this.bitField0_;
      boolean result = true;
      if ((bits & 2) == 0) {
         result = false;
      }

      return result;
   }

   public final RecordSummary getSummary() {
      RecordSummary summary;
      if ((summary = this.summary_) == null) {
         summary = RecordSummary.getDefaultInstance();
      }

      return summary;
   }

   public final boolean hasEnabled() {
      return (this.bitField0_ & 4) != 0;
   }

   public final boolean isEnabled() {
      return this.enabled_;
   }

   public final boolean hasName() {
      return (this.bitField0_ & 8) != 0;
   }

   public final String getName() {
      return this.name_;
   }

   /**
    * Marks the name present with bit 8 before storing it.
    */
   public final void setName(String name) {
      this.bitField0_ |= 8;
      this.name_ = name;
   }
}
