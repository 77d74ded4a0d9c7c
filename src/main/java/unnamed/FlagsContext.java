/*
 * Value object that pairs an Android context with an overrides supplier, giving field-by-field
 * equality, a matching hash and a readable string form.
 */
package unnamed;

import android.content.Context;

public final class FlagsContext {
   public final Context context;
   public final OverridesSupplier hermeticFileOverrides;

   public FlagsContext(Context context, OverridesSupplier hermeticFileOverrides) {
      this.context = context;
      this.hermeticFileOverrides = hermeticFileOverrides;
   }

   @Override
   public final boolean equals(Object other) {
      if (other == this) {
         return true;
      } else {
         if (other instanceof FlagsContext) {
            FlagsContext that = (FlagsContext)other;
            // Both fields must be equal by their own equals; neither field is null-checked, so a
            // null context throws here.
            if (this.context.equals(that.context) && this.hermeticFileOverrides.equals(that.hermeticFileOverrides)) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Mixes the two field hashes with the multiplier 1000003, so pairs that are equal under
      // equals hash alike.
      return (this.context.hashCode() ^ 1000003) * 1000003 ^ this.hermeticFileOverrides.hashCode();
   }

   @Override
   public final String toString() {
      String contextText = this.context.toString();
      String overridesText = String.valueOf(this.hermeticFileOverrides);
      // The capacity is both field texts plus 45 for the two labels (21 and 24 chars) plus 1 for
      // the closing brace, so the builder never has to grow.
      StringBuilder builder = new StringBuilder(contextText.length() + 45 + overridesText.length() + 1);
      StringBuilder appender = builder.append("FlagsContext{context=");
      appender.append(contextText);
      appender.append(", hermeticFileOverrides=");
      appender.append(overridesText);
      appender.append("}");
      return builder.toString();
   }
}
