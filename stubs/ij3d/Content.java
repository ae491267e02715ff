package ij3d;

/**
 * Stand-in for the 3D Viewer's scene content, a renderer that no registry serves.
 */
public class Content {

	public final String name;
	public boolean locked;

	Content(final String name) {
		this.name = name;
	}

	public void setLocked(final boolean locked) {
		this.locked = locked;
	}
}
