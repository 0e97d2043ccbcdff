/*
 * Runs Robocode battles of Silmeria against sample.SpinBot, with a listener collecting Silmeria's
 * printed output and first-place count into instance fields, then reads the gun stats that
 * Silmeria saved in a gzip-serialized data file. Deleting that file first and fighting twice shows
 * the stats persist and grow between battles. A separate test drives onScannedRobot through a
 * proxy peer and checks the gun turn it requests.
 */
package vft;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import robocode.BattleResults;
import robocode.ScannedRobotEvent;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

public class SilmeriaTest{
  static final File HOME = new File("target/robocode"),
    DATA = new File(HOME, "robots/vft/Silmeria.data/sample.SpinBot");
  /**
   * firsts is overwritten by each battle, but out keeps appending, so by the second battle it
   * holds both battles' output.
   */
  int firsts; StringBuilder out = new StringBuilder();

  // Runs a battle against SpinBot; returns the gun stats counts saved after it, flattened
  int[] battle() throws Exception{
    RobocodeEngine engine = new RobocodeEngine(HOME);
    engine.addBattleListener(new BattleAdaptor(){
      public void onTurnEnded(TurnEndedEvent e){
        for(IRobotSnapshot r : e.getTurnSnapshot().getRobots())
          if(r.getName().startsWith("vft.Silmeria")) out.append(r.getOutputStreamSnapshot());
      }
      public void onBattleCompleted(BattleCompletedEvent e){
        for(BattleResults r : e.getIndexedResults())
          if(r.getTeamLeaderName().startsWith("vft.Silmeria")) firsts = r.getFirsts();
      }
    });
    // Three rounds on an 800x600 field; passing true waits for the battle to finish, so the data
    // file is complete before it is read.
    engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600),
      engine.getLocalRepository("vft.Silmeria*,sample.SpinBot")), true);
    engine.close();
    assertTrue(DATA.exists());
    ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(DATA)));
    // The first two serialized objects are skipped; the stats array is the third.
    in.readObject(); in.readObject();
    int[][][][][] stats = (int[][][][][])in.readObject();
    in.close();
    // 5580 is 2*3*3*10*31, the same shape the aiming test builds.
    int[] flat = new int[5580]; int k = 0;
    for(int[][][][] a : stats) for(int[][][] b : a) for(int[][] c : b) for(int[] d : c) for(int v : d) flat[k++] = v;
    return flat;
  }

  static int sum(int[] a){ int s = 0; for(int v : a) s += v; return s; }

  @Test public void winsLearnsAndCarriesOn() throws Exception{
    DATA.delete();
    int[] first = battle();
    assertTrue(firsts >= 2);
    assertFalse(out.toString(), out.toString().contains("Exception"));
    assertTrue(sum(first) > 0);
    int[] second = battle();
    // Element-wise non-decreasing counts plus a larger total show the second battle loaded the
    // first battle's stats and added to them.
    for(int i = 0; i < first.length; ++i) assertTrue(second[i] >= first[i]);
    assertTrue(sum(second) > sum(first));
  }

  // At (400,300) facing north, enemy 200 north going east at 8: the stats' count at index 30 turns the gun asin(9/11) right
  @Test public void gunAimsAtLearnedGuessFactor(){
    double[] gun = new double[1];
    Silmeria s = new Silmeria();
    s.setPeer((IAdvancedRobotPeer)Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[]{IAdvancedRobotPeer.class}, (p, m, a) -> {
        switch(m.getName()){
          case "getX": return 400.;
          case "getY": return 300.;
          case "getEnergy": return 100.;
          case "getBattleFieldWidth": return 800.;
          case "getBattleFieldHeight": return 600.;
          // Recording the argument falls through to the default return below.
          case "setTurnGun": gun[0] = (Double)a[0];
        }
        return m.getReturnType() == double.class ? (Object)0. : m.getReturnType() == long.class ? (Object)0L : null;
      }));
    Silmeria.name = "e"; Silmeria.ovbullets = new Vector();
    Silmeria.benefit = new double[26]; Silmeria.penalty = new double[26];
    Silmeria.stats = new int[2][3][3][10][31];
    Silmeria.stats[0][1][0][1][30] = 5;
    // Energy 100, bearing 0, distance 200, heading east, velocity 8 places the enemy at (400,500),
    // moving sideways.
    s.onScannedRobot(new ScannedRobotEvent("e", 100, 0, 200, Math.PI/2, 8, false));
    assertEquals(Math.asin(9/11.), gun[0], 1e-9);
  }
}
