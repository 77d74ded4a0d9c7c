/*
 * Forwards a text field's before- and after-change events to the callbacks its TextFieldOwner
 * returns, fetching them anew on each event.
 */
package unnamed;

import android.text.Editable;

public final class EditTextWatcher extends SimpleTextWatcher {
   public final TextFieldOwner delegate;

   public EditTextWatcher(TextFieldOwner delegate) {
      this.delegate = delegate;
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      this.delegate.getCallbacks().onAfterTextChanged();
   }

   @Override
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
      this.delegate.getCallbacks().onBeforeTextChanged();
   }
}
