package ij3d;

import ij.IJ;
import ij.ImagePlus;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the 3D Viewer's universe, a renderer that no registry serves: it collects the
 * contents added to the scene and, on show, logs them instead of rendering.
 */
public class Image3DUniverse {

	public final List<Content> contents = new ArrayList<>();

	public Content addCustomMesh(final Object mesh, final String name) {
		final Content content = new Content(name);
		contents.add(content);
		return content;
	}

	public Content addVoltex(final ImagePlus image) {
		final Content content = new Content(image.getTitle());
		contents.add(content);
		return content;
	}

	public void show() {
		for (final Content content : contents) {
			IJ.log("3D scene content: " + content.name);
		}
	}
}
