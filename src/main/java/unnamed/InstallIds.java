/*
 * Value object for three install identifiers, where only the crashlytics id is required and the
 * other two may be null. Equality, hashing and the text form all use the same three fields and
 * treat null the same way, so equal objects hash alike.
 */
package unnamed;

public final class InstallIds {
    public final String crashlyticsInstallId;
    public final String firebaseAuthenticationToken;
    public final String firebaseInstallationId;

    public InstallIds(String crashlyticsInstallId, String firebaseInstallationId, String firebaseAuthenticationToken) {
        // A null crashlytics id is reported through ErrorLogger.fail; if that call returns, throw
        // null raises a NullPointerException, so no instance is ever built without this id.
        if (crashlyticsInstallId == null) {
            ErrorLogger.fail("Null crashlyticsInstallId");
            throw null;
        }
        this.crashlyticsInstallId = crashlyticsInstallId;
        this.firebaseInstallationId = firebaseInstallationId;
        this.firebaseAuthenticationToken = firebaseAuthenticationToken;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof InstallIds) {
            InstallIds installIds = (InstallIds) obj;
            // The crashlytics id is dereferenced without a check because the constructor rejects
            // null for it.
            if (this.crashlyticsInstallId.equals(installIds.crashlyticsInstallId)) {
                String installationId = this.firebaseInstallationId;
                String otherInstallationId = installIds.firebaseInstallationId;
                // Null-safe comparison: two nulls match, and a null never matches a non-null
                // value.
                if (installationId == null ? otherInstallationId == null : installationId.equals(otherInstallationId)) {
                    String token = this.firebaseAuthenticationToken;
                    String otherToken = installIds.firebaseAuthenticationToken;
                    // The same null-safe rule applies to the token; if exactly one side is null,
                    // the method falls through to false.
                    if (token != null) {
                        return token.equals(otherToken);
                    }
                    if (otherToken == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final int hashCode() {
        // Each field's hash is XORed into the running value and multiplied by 1000003, with int
        // overflow wrapping; null fields add 0, so an id with hash h starts as (h ^ 1000003) *
        // 1000003.
        int hashCode = (this.crashlyticsInstallId.hashCode() ^ 1000003) * 1000003;
        String installationId = this.firebaseInstallationId;
        int tokenHash = 0;
        int hashCode2 = (hashCode ^ (installationId == null ? 0 : installationId.hashCode())) * 1000003;
        String token = this.firebaseAuthenticationToken;
        if (token != null) {
            tokenHash = token.hashCode();
        }
        return hashCode2 ^ tokenHash;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("InstallIds{crashlyticsInstallId=");
        sb.append(this.crashlyticsInstallId);
        sb.append(", firebaseInstallationId=");
        sb.append(this.firebaseInstallationId);
        sb.append(", firebaseAuthenticationToken=");
        // The token and the closing brace are handed to appendAll, whose result is the returned
        // text.
        return StringUtils.appendAll(sb, this.firebaseAuthenticationToken, "}");
    }
}
