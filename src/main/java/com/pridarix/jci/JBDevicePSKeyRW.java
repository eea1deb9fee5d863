package com.pridarix.jci;

/**
 * JBDevicePSKeyRW implements device-specific knowledge of PSKey handling, but
 * that is common across multiple device connection media.
 */
public abstract class JBDevicePSKeyRW {
	
	/** Same as WritePSKeyBytes(), but defaults "shouldVerifyWrite" to true. */
	protected boolean WritePSKeyBytes(int key, int subKey, byte[] data)
	{
		// Three-argument callers always get a verified write; what verifying means is up to the
		// subclass that implements the four-argument form.
		return WritePSKeyBytes(key, subKey, data, true);
	}

	/**
	 * Writes the provided bytes to the key and subKey.
	 * @return true if the write was succesful, false otherwise.
	 */
	protected abstract boolean WritePSKeyBytes(int key, int subKey, byte[] data, boolean shouldVerifyWrite);
	
	/** Read all bytes from the given key and subKey.*/
	protected abstract byte[] ReadPSKeyBytes(int key, int subKey);
}
