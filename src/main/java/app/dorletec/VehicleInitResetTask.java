/*
 * Retries a secure-session build after a delay: it clears the session's vehicle-init flag and then
 * asks the manager to connect the secure session again.
 */
package app.dorletec;

public class VehicleInitResetTask implements Runnable {
    public final DorleTecManager session;

    public VehicleInitResetTask(final DorleTecManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        this.session.secureSession.setVehicleInit(false);
        this.session.connectSecureSession();
    }
}
