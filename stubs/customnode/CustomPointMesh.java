package customnode;

import java.util.List;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * Stand-in for the 3D Viewer's point mesh, a renderer that no registry serves: it keeps the
 * points, colour and point size.
 */
public class CustomPointMesh {

	public final List<Point3f> points;
	public Color3f color;
	public float pointSize;

	public CustomPointMesh(final List<Point3f> points) {
		this.points = points;
	}

	public void setColor(final Color3f color) {
		this.color = color;
	}

	public void setPointSize(final float pointSize) {
		this.pointSize = pointSize;
	}
}
