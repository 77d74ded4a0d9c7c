/*
 * Pairs two byte arrays with value semantics: equals, hashCode and toString all follow the array
 * contents rather than the array objects.
 */
package unnamed;

import java.util.Arrays;

public final class ExperimentIds extends ExperimentIdsBase {
    public final byte[] clearBlob;
    public final byte[] encryptedBlob;

    /**
     * The arrays are stored by reference, so later changes to their bytes change the results of
     * equals and hashCode.
     */
    public ExperimentIds(byte[] clearBlob, byte[] encryptedBlob) {
        this.clearBlob = clearBlob;
        this.encryptedBlob = encryptedBlob;
    }

    @Override
    public final String toString() {
        return "ExperimentIds{clearBlob=" + Arrays.toString(this.clearBlob) + ", encryptedBlob=" + Arrays.toString(this.encryptedBlob) + "}";
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ExperimentIdsBase) {
            ExperimentIdsBase experimentIdsBase = (ExperimentIdsBase) obj;
            // Every ExperimentIdsBase is treated as an ExperimentIds here
            ExperimentIds other = (ExperimentIds) experimentIdsBase;
            if (Arrays.equals(this.clearBlob, other.clearBlob) && Arrays.equals(this.encryptedBlob, other.encryptedBlob)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the two content hashes with the multiplier 1000003, so equal contents always hash
        // alike, as equals requires.
        return ((Arrays.hashCode(this.clearBlob) ^ 1000003) * 1000003) ^ Arrays.hashCode(this.encryptedBlob);
    }
}
