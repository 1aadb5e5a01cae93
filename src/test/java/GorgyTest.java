/*
 * Launches Gorgy in the headless emulator before each test, waits until loading ends, and then
 * keeps its MIDlet, display, canvas and balls engine in fields that every helper shares. Tests
 * play either through the emulator's own command, key and display calls or by writing Gorgy's
 * fields and calling its methods directly. After each test the animation thread is stopped and
 * joined, so no game keeps running into the next launch. A test must call start() before hit() or
 * press(), because both of these act on the running canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

//Starts Gorgy in MicroEmulator's headless host, loaded by its MIDlet class loader as a player's
//copy is, and plays it through its own forms, commands and canvas. That class loader keeps
//Gorgy's classes apart from this test's, so their members are reached by reflection.
public class GorgyTest
{
   MIDlet gorgy;
   DisplayAccess displayAccess;
   Canvas canvas;
   /**
    * Typed as Object because its class comes from Gorgy's class loader and can only be used
    * through the reflective helpers.
    */
   Object balls;

   @Before
   public void launch() throws Exception
   {
      Headless.main(new String[] {"Gorgy"});
      gorgy = MIDletBridge.getCurrentMIDlet();
      displayAccess = MIDletBridge.getMIDletAccess(gorgy).getDisplayAccess();
      // Polls until loading has finished and the opening form is current, so the fields read on
      // the next lines are already set.
      await(() -> (Boolean) get(gorgy, "wasLoaded") && displayAccess.getCurrent() == get(gorgy, "openingForm"));
      canvas = (Canvas) get(gorgy, "animationCanvas");
      balls = get(canvas, "ballsEngine");
   }

   @After
   public void stopGame() throws Exception
   {
      // The thread is read before stopping the animation so that the join waits for that same
      // thread; the null check covers tests that never started a game.
      Thread thread = (Thread) get(canvas, "t");
      call(canvas, "stopAnimation");
      if (thread != null)
         thread.join();
   }

   static Field field(Object o, String name)
   {
      try
      {
         // getDeclaredField finds only fields declared on the object's own class, not inherited
         // ones.
         Field f = o.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f;
      }
      catch (NoSuchFieldException e)
      {
         // A missing field fails the test with an AssertionError rather than a checked exception.
         throw new AssertionError(e);
      }
   }

   static Object get(Object o, String name)
   {
      try
      {
         return field(o, name).get(o);
      }
      catch (IllegalAccessException e)
      {
         throw new AssertionError(e);
      }
   }

   static int num(Object o, String name)
   {
      // Works for any numeric field, int or long, by truncating it through intValue.
      return ((Number) get(o, name)).intValue();
   }

   static void set(Object o, String name, Object value) throws Exception
   {
      field(o, name).set(o, value);
   }

   static Object call(Object o, String name, Object... args) throws Exception
   {
      // Takes the first declared method with a matching name and argument count; argument types
      // are not checked.
      for (Method m : o.getClass().getDeclaredMethods())
         if (m.getName().equals(name) && m.getParameterCount() == args.length)
         {
            m.setAccessible(true);
            return m.invoke(o, args);
         }
      throw new AssertionError("no method " + name);
   }

   Object location(int x, int y) throws Exception
   {
      // Built through Gorgy's class loader so that it can be stored in Gorgy's ball array; a
      // Location loaded by the test's own loader would be a different class.
      return gorgy.getClass().getClassLoader().loadClass("Location").getDeclaredConstructor(int.class, int.class).newInstance(x, y);
   }

   Object[] vec()
   {
      return (Object[]) get(balls, "vec");
   }

   void await(BooleanSupplier condition) throws Exception
   {
      // Gives the condition a 10 second deadline and polls it every 10 ms.
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean())
      {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   void awaitCurrent(String name) throws Exception
   {
      // A null name stands for the game canvas, and the displayable is looked up once, before
      // polling starts.
      Object displayable = name == null ? canvas : get(gorgy, name);
      await(() -> displayAccess.getCurrent() == displayable);
   }

   //Presses a game key n times, as the device's keypad does, and waits until the canvas has them
   void press(int gameAction, int n) throws Exception
   {
      for (int i = 0; i < n; i++)
         displayAccess.keyPressed(canvas.getKeyCode(gameAction));
      // callSerially queues the countdown behind the key events already posted, so when the latch
      // opens those keys have been handled.
      CountDownLatch done = new CountDownLatch(1);
      displayAccess.getDisplay().callSerially(done::countDown);
      assertTrue(done.await(10, TimeUnit.SECONDS));
   }

   //The commands of the current screen, as its soft keys show them
   Map<String, Command> commands()
   {
      // A LinkedHashMap keeps the soft keys in their shown order, so a test can compare it with
      // "[Help, Start]"; a repeated label keeps only its last command.
      Map<String, Command> commands = new LinkedHashMap<>();
      Vector ui = displayAccess.getCurrentUI().getCommandsUI();
      for (int i = 0; i < ui.size(); i++)
         commands.put(((CommandUI) ui.elementAt(i)).getCommand().getLabel(), ((CommandUI) ui.elementAt(i)).getCommand());
      return commands;
   }

   //Chooses a command of the current screen, as its soft key does
   void command(String label)
   {
      Command command = commands().get(label);
      assertNotNull(label, command);
      displayAccess.commandAction(command, displayAccess.getCurrent());
   }

   void start() throws Exception
   {
      command("Start");
      awaitCurrent(null);
   }

   //Rolls a ball into Gorgy's box and waits for the results form
   void hit() throws Exception
   {
      awaitCurrent(null);
      // Puts a ball at offset +15,+5 from Gorgy, which lies inside the hit box that
      // onlyABallInsideGorgysBoxHits bounds, so the canvas ends the game.
      vec()[1] = location(num(canvas, "x") + 15, num(canvas, "y") + 5);
      awaitCurrent("resultsForm");
   }

   //Sets the balls up with no game running, for stepping them by hand
   Object[] stillBalls() throws Exception
   {
      // Fills the ball array for the canvas size without starting the animation thread.
      call(balls, "init", canvas.getWidth(), canvas.getHeight());
      return vec();
   }

   @Test
   public void launchShowsTheOpeningForm() throws Exception
   {
      assertEquals(6, ((Gauge) get(gorgy, "gauge")).getValue());
      Object[] img = (Object[]) get(gorgy, "img");
      // All eight frame images must have loaded.
      for (int i = 0; i < 8; i++)
         assertNotNull("frame " + i, img[i]);
      Form opening = (Form) get(gorgy, "openingForm");
      assertNotNull(opening.getTicker());
      assertNotNull(get(gorgy, "gorgyImg"));
      assertSame(get(gorgy, "gorgyImg"), ((ImageItem) opening.get(0)).getImage());
      assertTrue(((StringItem) opening.get(1)).getText().contains("Copyright"));
      assertEquals("[Help, Start]", commands().keySet().toString());
   }

   @Test
   public void helpAndBack() throws Exception
   {
      command("Help");
      awaitCurrent("helpForm");
      command("Back");
      awaitCurrent("openingForm");
   }

   @Test
   public void startRollsTheBalls() throws Exception
   {
      start();
      assertTrue(((Thread) get(canvas, "t")).isAlive());
      Object rolling = vec()[1];
      await(() -> num(rolling, "x") < 80);
      // The ball starts at x 80 and moves 5 px per tick, so after 3 ticks it is at 65, always a
      // multiple of 5 away from 80.
      assertEquals(0, (80 - num(rolling, "x")) % 5);
      // Rolling changes only x, so y stays at its starting 20.
      assertEquals(20, num(rolling, "y"));
   }

   @Test
   public void upAndDownSteerGorgyOnTheScreen() throws Exception
   {
      start();
      int middle = num(canvas, "y");
      press(Canvas.UP, 1);
      // One key press moves Gorgy 5 px.
      assertEquals(middle - 5, num(canvas, "y"));
      press(Canvas.DOWN, 1);
      assertEquals(middle, num(canvas, "y"));
      press(Canvas.UP, 40);
      // Forty presses are more than enough to reach the top, where y stops inside the first 5 px.
      assertTrue(num(canvas, "y") >= 0 && num(canvas, "y") < 5);
      press(Canvas.DOWN, 60);
      // At the bottom y stops within 5 px of height minus 20, Gorgy's height on screen.
      assertTrue(num(canvas, "y") <= canvas.getHeight() - 20 && num(canvas, "y") > canvas.getHeight() - 25);
   }

   @Test
   public void aHitEndsTheGameWithTheScore() throws Exception
   {
      start();
      set(canvas, "start", (Long) get(canvas, "start") - 12000);
      hit();
      assertTrue((Boolean) get(canvas, "end"));
      Form results = (Form) get(gorgy, "resultsForm");
      assertEquals(1, results.size());
      StringItem score = (StringItem) results.get(0);
      assertEquals("score", score.getLabel());
      assertEquals(" 12", score.getText());
      command("Again");
      hit();
      // Each finished game adds one score item to the same results form.
      assertEquals(2, results.size());
   }

   @Test
   public void againRestartsTheGame() throws Exception
   {
      start();
      press(Canvas.UP, 1);
      set(canvas, "x", 30);
      Thread first = (Thread) get(canvas, "t");
      hit();
      // The first game's thread has finished before Again, so the new game must run on a fresh
      // thread.
      first.join();
      command("Again");
      awaitCurrent(null);
      assertEquals(1, num(canvas, "x"));
      assertEquals(canvas.getHeight() / 2, num(canvas, "y"));
      assertEquals(20, num(vec()[1], "y"));
      assertNotSame(first, get(canvas, "t"));
      assertTrue(((Thread) get(canvas, "t")).isAlive());
   }

   @Test
   public void exitDestroysTheMidlet() throws Exception
   {
      start();
      hit();
      command("Exit");
      // Exiting clears the MIDlet's display field and hands control back to the emulator's
      // launcher.
      assertNull(get(gorgy, "display"));
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
   }

   @Test
   public void pauseMovesGorgyBackToHisStart() throws Exception
   {
      start();
      press(Canvas.DOWN, 2);
      set(canvas, "x", 30);
      // Pausing alone, with no Again, puts Gorgy back at x 1 and half the height.
      MIDletBridge.getMIDletAccess(gorgy).pauseApp();
      assertEquals(1, num(canvas, "x"));
      assertEquals(canvas.getHeight() / 2, num(canvas, "y"));
   }

   @Test
   public void aRespawnKeepsClearOfTheOtherBalls() throws Exception
   {
      Object ball = stillBalls()[1];
      int x = num(ball, "x");
      int y = num(ball, "y");
      // Offsets of 9 in both x and y are rejected, while a gap of 10 in either axis is accepted.
      assertEquals(false, call(balls, "ok", location(x + 9, y - 9)));
      assertEquals(false, call(balls, "ok", location(x - 9, y + 9)));
      assertEquals(true, call(balls, "ok", location(x + 5, y + 10)));
      assertEquals(true, call(balls, "ok", location(x - 10, y + 5)));
   }

   @Test
   public void onlyABallInsideGorgysBoxHits() throws Exception
   {
      Object[] vec = stillBalls();
      Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
      int x = num(canvas, "x");
      int y = num(canvas, "y");
      // Misses at x offsets 20 and 0 and at y offsets 20 and -10 bound the box around the hit at
      // +19,-9.
      int[][] misses = {{20, 5}, {0, 5}, {5, 20}, {5, -10}};
      for (int i = 0; i < misses.length; i++)
      {
         vec[1] = location(x + misses[i][0], y + misses[i][1]);
         // The collision check runs inside paint, so each painted frame shows whether the ball
         // ends the game.
         call(canvas, "paint", screen.getGraphics());
         assertEquals("ball at +" + misses[i][0] + ",+" + misses[i][1], false, get(canvas, "end"));
      }
      vec[1] = location(x + 19, y - 9);
      call(canvas, "paint", screen.getGraphics());
      assertEquals(true, get(canvas, "end"));
   }

   @Test
   public void ticksRollTheBallsAndStepGorgyRight() throws Exception
   {
      Object[] before = stillBalls().clone();
      int[] lastX = new int[before.length];
      for (int i = 0; i < before.length; i++)
         lastX[i] = num(before[i], "x");
      int width = canvas.getWidth();
      for (int tick = 1; tick < 200; tick++)
      {
         call(balls, "tick");
         for (int i = 0; i < before.length; i++)
         {
            Object ball = vec()[i];
            int x = num(ball, "x");
            int y = num(ball, "y");
            // The same object means the ball rolled 5 px to the left. A new object means the ball
            // was respawned after its x fell below 5, at an x from width up to twice the width and
            // a y that keeps its 11 px inside the screen.
            if (ball == before[i])
               assertEquals(lastX[i] - 5, x);
            else
               assertTrue(lastX[i] < 5 && x >= width && x < 2 * width && y >= 0 && y <= canvas.getHeight() - 11);
            before[i] = ball;
            lastX[i] = x;
         }
      }
      // Gorgy stays at x 1 through the first 199 ticks and steps right by 1 only on the 200th.
      assertEquals(1, num(canvas, "x"));
      call(balls, "tick");
      assertEquals(2, num(canvas, "x"));
   }
}
