package unnamed;

/**
 * Where cloud-sync slot data is kept on this device. CloudSyncManager instantiates its provider
 * class (APICloudSyncProvider, the one implementation) by reflection and holds it as this type.
 */
public abstract class CloudSyncProvider {
}
