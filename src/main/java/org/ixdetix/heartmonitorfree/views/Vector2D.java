package org.ixdetix.heartmonitorfree.views;

import java.util.Locale;

/**
 * Mutable 2D vector. The set and add methods change this instance and return it for chaining,
 * while the static helpers return new instances and leave their arguments unchanged.
 */
public class Vector2D
{
    //Data
    private float  x;
    private float  y;

    /**
     * Creates a new Vector2D object setting the coordinate to 0
     */
    public Vector2D()
    {
    }

    /**
     * Creates a new Vector2D object from another one
     */
    public Vector2D( Vector2D pVector )
    {
        x = pVector.x;
        y = pVector.y;
    }

    /**
     * Creates a new Vector2D object with the given values
     * @param pX X coordinate of the point
     * @param pY Y coordinate of the point
     */
    public Vector2D( float pX, float pY )
    {
        x = pX;
        y = pY;
    }

    /**
     * Returns the x coordinate of the vector
     * @return the x coordinate of the vector
     */
    public float getX()
    {
        return x;
    }

    /**
     * Returns the y coordinate of the vector
     * @return the y coordinate of the vector
     */
    public float getY()
    {
        return y;
    }

    /**
     * Returns the length of the vector
     * @return the length of the vector
     */
    public float getLength()
    {
        // For example, (3, 4) has length 5.
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * Sets the point data from another vector
     * @param pVector vector to copy the position from
     * @return reference to this object for chaining operations
     */
    public Vector2D set( Vector2D pVector )
    {
        x = pVector.getX();
        y = pVector.getY();
        return this;
    }

    /**
     * Sets the point data
     * @param pX new X position of point
     * @param pY new Y position of point
     * @return reference to this object for chaining operations
     */
    public Vector2D set( float pX, float pY )
    {
        x = pX;
        y = pY;
        return this;
    }

    /**
     * Adds the given vector to the point position
     * @param pPoint vector to add
     * @return reference to this object for chaining operations
     */
    public Vector2D add( Vector2D pPoint )
    {
        x += pPoint.getX();
        y += pPoint.getY();
        return this;
    }

    /**
     * Adds the given offsets to the point position
     * @param pOffX X offset
     * @param pOffY Y offset
     * @return reference to this object for chaining operations
     */
    public Vector2D add( float pOffX, float pOffY )
    {
        x += pOffX;
        y += pOffY;
        return this;
    }

    /**
     * Subtracts the second vector from the first one
     * @return a new vector holding a - b
     */
    public static Vector2D subtract( Vector2D a, Vector2D b )
    {
        return new Vector2D(a.x - b.x, a.y - b.y);
    }

    /**
     * Returns the distance between two points
     * @return the distance between two points
     */
    public static float getDistance( Vector2D one, Vector2D two )
    {
        return Vector2D.subtract(one, two).getLength();
    }

    /**
     * Gets the signed angle from the first vector to the second one
     * @return angle in radians between the two vectors
     */
    public static float getSignedAngleBetween( Vector2D a, Vector2D b )
    {
        //Normalize vector
        a = Vector2D.getNormalized(a);
        // A zero-length input becomes (0, 0), whose atan2 is 0, so it counts as pointing along +x.
        b = Vector2D.getNormalized(b);

        double angleA = Math.atan2(a.y, a.x);
        double angleB = Math.atan2(b.y, b.x);

        // The raw difference lies in (-2π, 2π). It is wrapped into [-π, π], so 170° to -170° gives
        // +20° rather than -340°. Positive means turning from +x toward +y.
        double angle = angleB - angleA;
        if (angle > Math.PI) angle -= 2 * Math.PI;
        else if (angle < -Math.PI) angle += 2 * Math.PI;
        return (float) angle;
    }

    /**
     * Returns the normalized vector of the given one
     * @return the normalized vector
     */
    public static Vector2D getNormalized( Vector2D v )
    {
        float l = v.getLength();

        // Guards against dividing by zero, which would give NaN coordinates.
        if(l == 0) return new Vector2D(0, 0);

        return new Vector2D(v.x / l, v.y / l);
    }

    /**
     * Override the string conversion for this object
     */
    @Override public String toString()
    {
        // Output follows the device locale, so the decimal separator may be a comma; the result
        // suits display, not parsing.
        return String.format(Locale.getDefault(), "(%.4f, %.4f)", x, y);
    }
}
