/*
 * RequestContext keyed by one product id that may be null: two contexts are equal when both ids
 * are null or the ids are equal, and the hash and string forms also come from that id alone.
 */
package unnamed;

final public class ExternalPRequestContext extends RequestContext {

    public final Integer originAssociatedProductId;

    public ExternalPRequestContext(Integer originAssociatedProductId) {
        this.originAssociatedProductId = originAssociatedProductId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof RequestContext) {
            final RequestContext that = (RequestContext) o;
            Integer thisKey = this.originAssociatedProductId;
            Integer thatKey = ((ExternalPRequestContext) that).originAssociatedProductId;
            if (thisKey == null) {
                return thatKey == null;
            } else {
                return thisKey.equals(thatKey);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: id 5 gives 1000003 ^ 5 = 1000006, while a null id leaves 1000003, which keeps
        // the hash in line with equals, where null ids match.
        int result = 1000003;
        result = result ^ ((originAssociatedProductId == null) ? 0 : originAssociatedProductId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ExternalPRequestContext"
                + "{"
                + "originAssociatedProductId=" + originAssociatedProductId
                + "}";
    }
}
