/*
 * Declares byte-level read and write access to PS keys for subclasses to implement.
 */
package com.pridarix.jci.old;

public abstract class JBDevicePSKeyRW
{
    /**
     * Forwards with immediatelyCommit set to true.
     */
    protected boolean WritePSKeyBytes(int psKeyBaseAddress, int addr_in_key, byte[] values_to_write)
    {
        return WritePSKeyBytes(psKeyBaseAddress, addr_in_key, values_to_write, true);
    }

    protected abstract byte[] ReadPSKeyBytes(int psKeyBaseAddress, int relativeAddressInKey);

    protected abstract boolean WritePSKeyBytes(int psKeyBaseAddress, int relativeAddressInKey,
            byte[] valuesToWrite, boolean immediatelyCommit);
}
