package vft;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiniBulletTest{
  // Fired at time 0 from (0,0) north, speed 10, at an enemy 100 north; .5 rad clockwise is index 30
  static MiniBullet fired(){
    MiniBullet b = new MiniBullet();
    b.direction = .5; b.bulletspeed = 10; b.lasty = 100;
    return b;
  }

  /**
   * -1 means not reached yet; otherwise 15 is the bearing fired on and each step is 1/30 rad, so
   * .2685 rad gives 23.
   */
  @Test public void updateEnemy(){
    MiniBullet b = fired();
    assertEquals(-1, b.updateEnemy(0, 100, 5));   // 50 flown of 100
    assertEquals(15, b.updateEnemy(0, 100, 11));  // reached at 10, on the bearing fired on
    // moving 2.5 a turn to the right: reached at 11 at (27.5,100), atan2 .2685/.5 -> 23
    assertEquals(23, fired().updateEnemy(50, 100, 20));
  }
}
