/*
 * A Robocode robot that fights one opponent and, on each scan, steers to orbit it at a preferred
 * distance while aiming and firing. The preferred distance comes from benefit and penalty tallies
 * kept per 50-pixel distance band, which are fed by enemy energy drops, hits taken and hits
 * landed. Aim comes from guess-factor counts in stats, which are filled by MiniBullet objects
 * created on each scan and resolved on later scans. When the chosen count is zero, doPM overrides
 * the gun turn with a pattern match on the enemy's lateral-movement history. Fields are static so
 * they persist across rounds, and the three learned arrays are loaded from a gzip data file on the
 * first scan and saved on a win.
 */
package vft;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.RobocodeFileOutputStream;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;
import robocode.util.Utils;

public class Silmeria extends AdvancedRobot{
  static int currentDirection = 30;          // Avoidance Movement direction
  static double currentEnergy;               // Enemy energy
  static double lastv;                       // Enemy last velocity
  static int distanceindex;                  // Distance bracket relative to Enemy
  static int nextTime;                       // Time until next change in Movement direction
  static int hitTime;                        // Cool-off timer for Movement settings
  static double[] benefit;                   // Benefit for each Distance bracket
  static double[] penalty;                   // Penalty for each Distance bracket
                                             // [wallclose] [accl] [latspeed] [distance] [ind]
  static int[][][][][] stats;                // Statistics for Gun position targeting
  static int direction = 1;                  // Direction of Enemy with respect to Silmeria
  static Vector ovbullets;                   // Virtual bullets in flight
  static String name;                        // Name of Enemy
  static final int SEARCH_DEPTH = 30;        // Defines search conditions for PM
  static final int MOVEMENT_LENGTH = 150;    // Segment length
  static final int BULLET_SPEED = 11;        // Bullet speed
  static final int MAX_RANGE = 800;          // Maximum range
  static final int SEARCH_END_BUFFER = 102;  // Most recent history excluded from the PM search
  static double[] arcLength                   // Stores the arc length corresponding to each Enemy position
    = new double[100000];
  static StringBuffer patternMatcher          // Stores the enemy movement pattern for PM
    = new StringBuffer(new String(new char[SEARCH_END_BUFFER + SEARCH_DEPTH]));

  /**
   * Returns true when the point reached by going distance along angle from (x, y) lies outside the
   * field shrunk by 18 px per side; angles use the Robocode convention of sin for x and cos for y.
   */
  public boolean out(double x, double y, double angle, double distance){
    return !(new Rectangle2D.Double(18,18,getBattleFieldWidth()-36,getBattleFieldHeight()-36).contains(x+Math.sin(angle)*distance,y+Math.cos(angle)*distance));
  }

  public void run(){
    ovbullets = new Vector();
    setColors(Color.blue, Color.blue, Color.blue);
    setAdjustGunForRobotTurn(true);
    turnRadarRight(Double.POSITIVE_INFINITY);
  }

  public void onScannedRobot(ScannedRobotEvent e){
    if(name == null){
      name = e.getName();
      // Runs only on the first scan ever, since name is static; any read failure, including a
      // missing file, falls back to fresh zeroed arrays.
      try{
        ObjectInputStream in =
          new ObjectInputStream(new GZIPInputStream(new FileInputStream(
          getDataFile(name))));
        benefit = (double[])in.readObject();
        penalty = (double[])in.readObject();
        stats = (int[][][][][])in.readObject();
        in.close();
      }catch(Exception ex){
        stats = new int[2][3][3][10][31];
        benefit = new double[26];
        penalty = new double[26];
      }
    }
    double absbearing = getHeadingRadians() + e.getBearingRadians();        // Absolute bearing of Enemy
    // This uses lastv, the previous scan's enemy velocity, because lastv is only updated at the
    // accl step further down.
    double latvel = Math.sin(e.getHeadingRadians() - absbearing) * lastv;   // Lateral velocity
    // Turning back by the remaining radar turn reverses the sweep on every scan, which keeps the
    // radar near the enemy.
    setTurnRadarLeft(getRadarTurnRemaining());
    distanceindex = (int)(e.getDistance())/50;                              // Bracket relative to the distance
    int rel = 90;
    // findDistanceBracket yields 285 to 785 px; later conditions override earlier ones, so the
    // enemy-disabled case wins last.
    if(e.getDistance() < findDistanceBracket() - 120)
      rel = 90 + currentDirection;                                          // Too close: Circle away
    if(out(getX(), getY(), absbearing + Math.PI, 50) ||
       e.getDistance() > findDistanceBracket() || getEnergy()/currentEnergy >= 7.0 || closeToCorner())
      rel = 90 - currentDirection;                                          // Too far: Circle in
    if (hitTime < 0 && currentEnergy == 0.0)
      rel = 90 - 3 * currentDirection;                      // Enemy disabled: Circle in aggressively
    setTurnRight(e.getBearing() - rel);
    --nextTime; --hitTime;
    // The assignment stores the new energy while computing the drop; a drop in (0, 3] is read as
    // the enemy firing, and since hits are already booked into currentEnergy they are not mistaken
    // for shots.
    double denergy = currentEnergy - (currentEnergy = e.getEnergy());       // Change in enemy energy

    if((denergy > 0.0) && (denergy <= 3)){
      benefit[distanceindex] += denergy;
      if(nextTime <= 0){
        currentDirection *= (Math.random() < .5)?-1:1;
        // Estimates bullet flight time in ticks, e.g. 400/(20-3*2) = 28 gives hitTime 28 and
        // nextTime 14.
        nextTime = (hitTime = (int)(e.getDistance() / (20 - 3 * denergy)));
        nextTime >>= 1;
        setMaxVelocity(2 + Math.random() * 20);
      }
    }

    // accl is 0 for no rounded change in speed, 1 if speed rose and 2 if it fell, e.g. 8 to 6
    // gives 2.
    int accl = (int)Math.round(Math.abs(lastv) - Math.abs(lastv = e.getVelocity()));
    if(accl != 0){
      accl = (accl < 0) ? 1 : 2;
    }
    if(latvel != 0) direction = (latvel < 0) ? -1 : 1;
    // |latvel| is at most 8, so latv falls in 0..2.
    int latv = (int)(Math.abs(latvel)/3);

    double myx = getX() , myy = getY(), x = myx + Math.sin(absbearing)*e.getDistance(),
                                        y = myy + Math.cos(absbearing)*e.getDistance();
    // rel is reused here as a wall flag: 1 when a point 80 px along the enemy's travel lies
    // outside the field.
    rel = (out(x, y, e.getHeadingRadians(), (lastv < 0)?-80:80))?1:0;
    for(int i = 0; i < ovbullets.size();){
      MiniBullet bullet = (MiniBullet)ovbullets.elementAt(i);
      // A result of -1 means the bullet is still in flight, so it stays in the list; otherwise it
      // is counted and removed.
      int ind = Math.min(30, bullet.updateEnemy(x, y, getTime()));
      if(ind < 0){
        ++i; continue;
      }
      ++stats[bullet.wallrel][bullet.accl][bullet.latspeed][bullet.dindex][ind];
      ovbullets.removeElementAt(i);
    }

    int bestindex = 15;
    double realdirection;
    // The distance segment is distance/10/bullet speed, e.g. 400/10/14 truncates to 2, and it must
    // stay below 10.
    int[] current = stats[rel][accl][latv][
      (int)(e.getDistance()/10/(20 -
        3*(Math.min(Math.min(currentEnergy, getEnergy())/4,3)))
      )];
    if(currentEnergy > 0){
      for(int i = 0; i < 31; ++i)
        if(current[i] > current[bestindex]) bestindex = i;
    }
    // The offset scales the escape angle asin(9/speed) by bestindex/15 - 1, which ranges from -1
    // to 1, e.g. bin 30 aims at the full angle on the enemy's side of travel.
    setTurnGunRightRadians(Utils.normalRelativeAngle(
      absbearing - getGunHeadingRadians() + (realdirection = Math.asin(9.0/(
      20 - 3*(Math.min(Math.min(currentEnergy, getEnergy())/4,3)))))*direction*(bestindex/15. - 1)));
    MiniBullet b = new MiniBullet();                                        // Virtual bullet for this scan
    b.startx = myx; b.starty = myy; b.lastx = x; b.lasty = y;
    b.startgunheading = absbearing; b.direction = realdirection * direction;
    b.bulletspeed = 20 - 3*(Math.min(Math.min(currentEnergy, getEnergy())/4,3));
    b.firetime = b.lasttime = getTime();
    b.wallrel = rel; b.accl = accl; b.latspeed = latv; b.dindex = (int)(e.getDistance()/10/b.bulletspeed);
    ovbullets.addElement(b);
    // If the next step would leave the field, the move direction is reversed.
    if(out(myx, myy, getHeadingRadians(), currentDirection))
      currentDirection = -currentDirection;
    setAhead(currentDirection);

    doPM(0, patternMatcher.length(), e, SEARCH_DEPTH,
      e.getBearingRadians() + getHeadingRadians(), current[bestindex] == 0);  // PM aims where the stats hold no count yet
  }

  /**
   * Bits of i select x = 0 or width and y = 0 or height, so the loop tests all four corners
   * against a 200 px radius.
   */
  private final boolean closeToCorner(){
    for(int i = 0; i < 4; ++i)
      if(Point2D.distance(getX(), getY(), ((i & 1) * getBattleFieldWidth()),
          ((i >> 1) * getBattleFieldHeight())) < 200) return true;
    return false;
  }

  public void onHitByBullet(HitByBulletEvent e){
    double power = e.getPower();
    // The enemy gains three times the power when it hits, and booking this here keeps the next
    // energy delta from counting it as a shot.
    currentEnergy += 3 * power;
    penalty[distanceindex] += Math.max(7 * power, 9 * power - 2);
  }

  public void onBulletHit(BulletHitEvent e){
    double power = e.getBullet().getPower();
    double damage;
    // Damage is 4 per unit of power, plus 2 for each unit above 1, e.g. power 3 gives 16.
    currentEnergy -= damage = Math.max(4 * power, 6 * power - 2);
    benefit[distanceindex] += damage + 3 * power;
  }

  /**
   * Only bands 4 to 14 are searched, and ties keep the lower band.
   */
  public int findDistanceBracket(){
    int bestindex = 4;
    for(int i = 4; i <= 14; ++i)
      if(findBenefit(i) > findBenefit(bestindex)) bestindex = i;
    return bestindex*50 + 85;
  }

  public double findBenefit(int index){
    // The score lies in [-1, 1]; an empty band gives NaN, which never compares greater.
    return (benefit[index] - penalty[index])/(benefit[index] + penalty[index]);
  }

  private final void doPM(int j, int i,
    ScannedRobotEvent e, int length, double absbearing, boolean aim)
  {
    double arcMovement = Math.sin(e.getHeadingRadians() -
                absbearing) * e.getVelocity();

    setFire(getEnergy() - 2);

    // arcLength keeps a running sum of lateral movement, and i is the buffer length, which starts
    // at 132 placeholder chars.
    arcLength[i + 1] = arcLength[i] + arcMovement;
    patternMatcher.append((char)arcMovement);
    if(!aim) return;

    // The length is decremented before its first use, so the first try matches the last 29 chars;
    // the suffix shrinks until a match is found at or before i-102.
    do j = patternMatcher.lastIndexOf(patternMatcher.substring(
      (i - --length)), (i - SEARCH_END_BUFFER));
    while(j < 0);

    // Moving to the end of the match, the arc travelled over distance/11 ticks is divided by
    // distance to approximate an angle offset.
    j += length;
    setTurnGunRightRadians(Math.asin(Math.sin((arcLength[
      j + (int)(e.getDistance()/BULLET_SPEED)] - arcLength[j]
      )/e.getDistance() + absbearing - getGunHeadingRadians())));
  }

  /**
   * The learned data is saved only on a win, and write errors are ignored.
   */
  public void onWin(WinEvent e){
    try{
      ObjectOutputStream out =
        new ObjectOutputStream(new GZIPOutputStream(new RobocodeFileOutputStream(
        getDataFile(name))));
      out.writeObject(benefit);
      out.writeObject(penalty);
      out.writeObject(stats);
      out.close();
    }catch(IOException ex){}
  }
}
