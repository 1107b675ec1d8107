package tunnel;

/**
 * Коллбэк, который натив (Go) вызывает, чтобы защитить сокет от VPN.
 */
public interface ProtectUDP {
	/**
	 * Called from native code; p0 is passed through as given.
	 */
	void protect(long p0);
}
