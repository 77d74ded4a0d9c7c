/*
 * Role-keyed lookup: isProvided tests a role, and getService returns its FieldInfo.
 */
package unnamed;

public interface ServiceRegistry {

  boolean isProvided(Class serviceRole);

  FieldInfo getService(Class serviceRole);
}
