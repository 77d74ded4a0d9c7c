/*
 * Keeps a key and its two conflicting values so that a duplicate-key IllegalArgumentException can
 * be built when it is needed.
 */
package unnamed;

public final class DuplicateEntryFactory {
    public final Object key;
    public final Object firstValue;
    public final Object secondValue;

    public DuplicateEntryFactory(Object key, Object firstValue, Object secondValue) {
        this.key = key;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    /**
     * Returns the exception without throwing it, leaving the throw to the caller; for example, key
     * a with values 1 and 2 gives "Multiple entries with same key: a=1 and a=2".
     */
    public final IllegalArgumentException duplicateKeyError() {
        Object key = this.key;
        Object firstValue = this.firstValue;
        Object secondValue = this.secondValue;
        // String.valueOf turns null parts into the text null, so building the message never fails
        // on null.
        String keyText = String.valueOf(key);
        String firstText = String.valueOf(firstValue);
        String keyText2 = String.valueOf(key);
        String secondText = String.valueOf(secondValue);
        // The 39 covers the fixed text: 32 characters of prefix, two equals signs and the 5
        // characters of " and ".
        StringBuilder sb = new StringBuilder(keyText.length() + 39 + firstText.length() + keyText2.length() + secondText.length());
        sb.append("Multiple entries with same key: ");
        sb.append(keyText);
        sb.append("=");
        sb.append(firstText);
        sb.append(" and ");
        sb.append(keyText2);
        sb.append("=");
        sb.append(secondText);
        String message = sb.toString();
        return new IllegalArgumentException(message);
    }
}
