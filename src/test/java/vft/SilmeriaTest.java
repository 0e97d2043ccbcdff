package vft;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.IRobotSnapshot;

public class SilmeriaTest{
  static final File HOME = new File("target/robocode"),
    DATA = new File(HOME, "robots/vft/Silmeria.data/sample.SpinBot");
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
    engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600),
      engine.getLocalRepository("vft.Silmeria*,sample.SpinBot")), true);
    engine.close();
    assertTrue(DATA.exists());
    ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(DATA)));
    in.readObject(); in.readObject();
    int[][][][][] stats = (int[][][][][])in.readObject();
    in.close();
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
    for(int i = 0; i < first.length; ++i) assertTrue(second[i] >= first[i]);
    assertTrue(sum(second) > sum(first));
  }
}
