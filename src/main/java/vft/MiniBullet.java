package vft;

import java.awt.geom.Point2D;

import robocode.util.Utils;

/**
 * A miniature virtual bullet that is used for Gun tracking.
 */
public class MiniBullet{
  double startx, starty, startgunheading, direction, lastx, lasty, bulletspeed;
  long firetime, lasttime;
  int latspeed, dindex, wallrel, accl;

  /** Advances this bullet up to the given time, following the opponent to its current position
  * @param x the current x-coordinate of the opponent
  * @param y - the current y-coordinate of the opponent
  * @param time - the current time
  * @return the guess factor index of the opponent once the bullet has reached it,
  *         or -1 if the bullet has not reached the opponent yet (keep it alive)
  */
  public int updateEnemy(double x, double y, long time){
    long dtime = time - lasttime; double dx = (x - lastx)/dtime, dy = (y - lasty)/dtime;
    do{
      if(Point2D.distance(lastx, lasty, startx, starty) <= bulletspeed*(lasttime - firetime))
        return (int)Math.round((1 + Utils.normalRelativeAngle(Math.atan2(lastx - startx, lasty - starty) - startgunheading)/direction)*15);
      ++lasttime; lastx += dx; lasty += dy;
    }while(lasttime < time);
    return -1;
  }
}
