/*
 * Abstract remote callback base whose subclasses test an ApiClient and list its FeatureSpec
 * children.
 */
package unnamed;

public abstract class SelectionPolicy extends RemoteCallbackBase {

    public SelectionPolicy(int i) {
        super(i);
    }

    public abstract FeatureSpec[] findChildren(ApiClient apiClient);

    public abstract boolean matches(ApiClient apiClient);
}
