/*
 * Finds the point on the segment from origin to end that lies nearest a center point, working in
 * fixed-point coordinates, and writes it into the given GeoCoordinate.
 */
package unnamed;

public class PositionMover {
   public static void moveToward(GeoCoordinate out,
                                 long lonCenter,
                                 long latCenter,
                                 long originLon,
          long originLat,
          long endLon,
          long endLat) {
      long vectorLon = endLon - originLon;
      long vectorLat = endLat - originLat;

      // A zero-length segment has no direction, so the result is the origin itself.
      if (vectorLon == 0L && vectorLat == 0L) {
         out.longitude = originLon;
         out.latitude = originLat;
      } else {
         // The dot product is clamped at zero and the squared length is raised to at least that
         // value. The ratio therefore never falls below the origin or passes the end, so a center
         // beyond either end snaps to that endpoint.
         long fraction = Math.max(
               FixedMath.multiply(lonCenter - originLon, vectorLon)
               + FixedMath.multiply(latCenter - originLat, vectorLat), 0L);
         long length2 = Math.max(
               FixedMath.multiply(vectorLon, vectorLon)
               + FixedMath.multiply(vectorLat, vectorLat), fraction);
         long fraction2 = length2 == 0L ? 0L : FixedMath.divide(fraction, length2);

         out.longitude = originLon + FixedMath.multiply(vectorLon, fraction2);
         out.latitude = originLat + FixedMath.multiply(vectorLat, fraction2);
      }
   }
}
