/*
 * Tree node holding playlists and subfolders in insertion order. Reads and changes go through
 * synchronized methods that recurse into subfolders. The container fills the tree while parsing
 * its flat list and later adds or removes single playlists. The private helper walks child lists
 * directly, without calling another folder's synchronized methods.
 */
package com.pridarix.spotify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaylistFolder extends PlaylistElement
{
    private List<PlaylistElement> children = new ArrayList<>();

    protected PlaylistFolder(int native_ptr, Session session)
    {
        super(native_ptr, session);
    }

    /**
     * Folder built while parsing the container: native pointer 0, with the parent's session.
     */
    protected PlaylistFolder(PlaylistFolder parent)
    {
        super(0, parent);
    }

    /**
     * Depth-first in child order: root {A, folder {B}, C} gives [A, B, C].
     */
    public synchronized Playlist[] getPlaylists()
    {
        List<Playlist> playlists = new ArrayList<>();
        getPlaylists(children, playlists);

        return playlists.toArray(new Playlist[playlists.size()]);
    }

    /**
     * Matches by reference, not equals(); with recursive false, only direct children are checked.
     */
    public synchronized boolean hasPlaylist(Playlist pl, boolean recursive)
    {
        boolean found = false;

        for (PlaylistElement ple : children)
        {
            // simple playlist recursion
            if (ple == pl ||
                (ple instanceof PlaylistFolder && recursive && ((PlaylistFolder) ple).hasPlaylist(pl, recursive)))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    private void getPlaylists(List<PlaylistElement> children, List<Playlist> playlists)
    {
        for (PlaylistElement ple : children)
        {
            // simple playlist recursion
            if (ple instanceof Playlist)
                playlists.add((Playlist)ple);
            else if (ple instanceof PlaylistFolder)
                getPlaylists(((PlaylistFolder) ple).children, playlists);
        }

    }

    protected synchronized void addPlaylist(Playlist pl)
    {
        children.add(pl);
    }

    protected synchronized void addFolder(PlaylistFolder folder)
    {
        children.add(folder);
    }

    /**
     * A match at this level ends the scan. Subfolders met earlier are searched in passing, and the
     * scan goes on to later siblings after them.
     */
    protected synchronized void removePlaylist(Playlist pl)
    {
        for (Iterator<PlaylistElement> itr = children.iterator(); itr.hasNext();)
        {
            PlaylistElement e = itr.next();

            // simple playlist recursion
            if (e == pl)
            {
                itr.remove();
                break;
            }
            else if (e instanceof PlaylistFolder)
                ((PlaylistFolder)e).removePlaylist(pl);
        }
    }

    /**
     * Each subfolder is emptied before it is removed from this list.
     */
    protected synchronized void clearPlaylists()
    {

        for (Iterator<PlaylistElement> itr = children.iterator(); itr.hasNext();)
        {
            PlaylistElement e = itr.next();

            // simple playlist recursion
            if (e instanceof PlaylistFolder)
                ((PlaylistFolder)e).clearPlaylists();

            itr.remove();
        }
    }
}
