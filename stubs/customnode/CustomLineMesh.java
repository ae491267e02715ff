package customnode;

import java.util.List;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * Stand-in for the 3D Viewer's line mesh, a renderer that no registry serves: it keeps the line
 * end points (pairs), mode, colour and transparency.
 */
public class CustomLineMesh {

	public final List<Point3f> points;
	public final int mode;
	public final Color3f color;
	public final float transparency;

	public CustomLineMesh(final List<Point3f> points, final int mode, final Color3f color,
		final float transparency)
	{
		this.points = points;
		this.mode = mode;
		this.color = color;
		this.transparency = transparency;
	}
}
