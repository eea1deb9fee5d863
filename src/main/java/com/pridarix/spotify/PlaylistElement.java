/*
 * Base for playlist tree nodes: holds the native handle through NativePtr and the parent folder,
 * which is null for the root.
 */
package com.pridarix.spotify;

public abstract class PlaylistElement extends NativePtr
{
    protected final PlaylistFolder parent;

    protected PlaylistElement(int native_ptr, PlaylistFolder parent)
    {
        super(native_ptr, parent.session.get());

        this.parent = parent;
    }

    protected PlaylistElement(int native_ptr, Session session)
    {
        super(native_ptr, session);

        this.parent = null;
    }
}
