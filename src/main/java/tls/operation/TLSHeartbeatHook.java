package tls.operation;

/**
 * Callbacks run immediately before and after each heartbeat request.
 */
public interface TLSHeartbeatHook {
	public void heartbeatPreHook();
	public void heartbeatPostHook();
}
