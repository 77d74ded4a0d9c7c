/*
 * Runs ModuleInit.initialize once, when this class is first initialized.
 */
package unnamed;

public final class ModuleInitializer implements ComponentMarker {
  static {
    ModuleInit.initialize();
  }
}
