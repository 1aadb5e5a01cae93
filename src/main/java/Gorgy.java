import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class Gorgy extends MIDlet implements CommandListener,ItemStateListener
{
   //The MIDlet's display - only one MIDlet can control one display
   Display display;

   //This is the opening form that will be shown at the first time the user runs
   //our MIDlet
   Form openingForm;

   //This is the loading form that will be shown during the loading period of the
   //game
   private Form loadingForm;

   //Our MIDlet's form for showing the user's last score
   Form resultsForm;

   //Our MIDlet's form for showing the user the instructions
   Form helpForm;

   //Our MIDlet's commands
   Command helpCommand;
   Command startCommand;
   Command backCommand;
   Command exitCommand;
   Command againCommand;

   //Will hold the image for the headline
   Image gorgyImg;

   //The game's pictures array
   Image[] img;

   //This is the progress bar within the game loading form
   Gauge gauge;

   //The animation canvas will draw Gorgy and the balls and will control
   //the animation process
   AnimationCanvas animationCanvas;

   //Holds the whole game screen's width
   private int width;

   //Holds the whole game screen's height
   private int height;

   private boolean touchScreenSupported;

   //This variable tells us whether the loading was made or not
   boolean wasLoaded = false;

   //The thread that loads the game's resources
   private Thread thread;

   public Gorgy()
   {
      super();

      display = Display.getDisplay(this);

      //Create and show the loading form
      loadingForm = new Form("Loading...");
      // Non-interactive gauge with a maximum of 6, starting at 1; the loading thread raises it
      // step by step up to 6.
      gauge = new Gauge("Please wait",false,6,1);
      loadingForm.append(gauge);
      display.setCurrent(loadingForm);
      System.out.println("loading form was instantiated and set as the current displayable");

      // the loading is done on a separate thread and thats how we make our progress bar work
      thread = new Thread(){
         public void run()
         {
            //First of all we load our game's resources (which are the pictures)
            img = new Image[8];
            int i=1;
            try
            {
               // Loads pic1.png to pic8.png into slots 0 to 7. A failure stops the loop, leaving
               // that slot and all later ones null, but loading of the forms continues.
               while(i<=8)
               {
                  img[i - 1] = Image.createImage("/pic" + i + ".png");
                  i++;
               }
            }
            catch(Exception ex)
            {
               ex.printStackTrace();
            }

            //Create the opening form
            openingForm = new Form("");

            //Create the help and start commands
            helpCommand = new Command("Help", Command.BACK, 1);
            startCommand = new Command("Start", Command.OK, 1);

            //Add the ticker
            Ticker ticker = new Ticker("Visit www.brightsoft.example and get more awesome midlets...");
            openingForm.setTicker(ticker);

            //Add the two commands
            openingForm.addCommand(helpCommand);
            openingForm.addCommand(startCommand);

            gauge.setValue(2);
            openingForm.setCommandListener(Gorgy.this);

            //Add the headline image
            try
            {
               gorgyImg = Image.createImage("/gorgy.png");
               openingForm.append(new ImageItem(null,gorgyImg,ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER,"[GORGY IMAGE]"));
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }

            gauge.setValue(3);
            //Add the copyrights
            StringItem copyrights = new StringItem("Gorgy v1.1Beta was developed by","\nBRIGHTSOFT\nwww.brightsoft.example\n\nThis software is provided \"AS IS\", without warranty of any kind. In no event, shell we be liable for any claim, damages or other liability. Copyright(c)2001 Dana Reyes, BRIGHTSOFT & OAKFIELD Ltd. All rights reserved.");
            openingForm.append(copyrights);

            //Create and fill the results form
            resultsForm = new Form("Game Score");
            exitCommand = new Command("Exit",Command.EXIT,1);
            againCommand = new Command("Again",Command.OK,1);
            resultsForm.addCommand(exitCommand);
            resultsForm.addCommand(againCommand);
            resultsForm.setCommandListener(Gorgy.this);

            //Create the game canvas
            gauge.setValue(4);
            // Must be built before animationCanvas.init() runs, because its constructor fills in
            // width and height from the canvas size.
            animationCanvas = new AnimationCanvas(Gorgy.this);

            //Prepare the help form
            helpForm = new Form("Help");

            //Fill the help form
            String helpText = "Using the up\\down arrow keys, you should move Gorgy so he won't get hurt from the rolling balls. ";

            helpForm.append(new StringItem("Instructions\n",helpText));
            gauge.setValue(5);

            backCommand = new Command("Back",Command.BACK,1);
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(Gorgy.this);
            animationCanvas.init();
            gauge.setValue(6);
            // The opening form replaces the loading form only after everything above exists, so no
            // command can reach a null form or canvas.
            display.setCurrent(openingForm);
            wasLoaded = true;
         }
      };
   }


   public void itemStateChanged(Item item)
   {
   }


   //Handle with the user's choice
   public void commandAction(Command c,Displayable d)
   {
      // Commands are told apart by the screen they came from as well as by identity, since
      // helpCommand and backCommand are both BACK commands.
      if (d == openingForm)
      {
         //If the user want some info about the game then show him the
         //help form
         if (c == helpCommand)
            display.setCurrent(helpForm);

         else if (c == startCommand)
         {
            //Start playing the game and set the current displayable
            //to be the animation canvas
            animationCanvas.startAnimation();
            display.setCurrent(animationCanvas);
         }
      }
      else if (d == helpForm)
      {
         if (c == backCommand)
            display.setCurrent(openingForm);
      }

      else if (d == resultsForm)
      {
         if (c == exitCommand)
            //Destroy the MIDlet
            exit();

         else if (c == againCommand)
         {
            //Play the game again
            animationCanvas.init();
            animationCanvas.startAnimation();
            display.setCurrent(animationCanvas);
         }
      }
   }


   public void exit()
   {
      //Destroy the MIDlet
      destroyApp(true);
      // The MIDlet calls destroyApp itself because notifyDestroyed does not call it.
      notifyDestroyed();
   }


   public void startApp()
   {
      //Starts the loading thread, once. MicroEmulator finds the MIDlet's images only after it has
      //started the MIDlet, which makes it the current one
      if (!wasLoaded && !thread.isAlive())
         thread.start();
   }


   public void pauseApp()
   {
      System.out.println("in pause()");
      //The canvas exists only once the loading thread has made it
      if (animationCanvas != null)
         animationCanvas.init();
   }


   public void destroyApp(boolean cond)
   {
      //End a running game, so its thread does not go on after the MIDlet
      if (animationCanvas != null)
         animationCanvas.stopAnimation();
      //Let the GC do its work
      display = null;
      openingForm =null;
      loadingForm = null;
      resultsForm=null;
      helpForm=null;
      helpCommand=null;
      startCommand=null;
      backCommand=null;
      exitCommand=null;
      againCommand=null;
      gorgyImg=null;
      img=null;
      gauge=null;
      animationCanvas=null;
      thread=null;
   }


   static class AnimationCanvas extends Canvas implements Runnable {
      int currentImg;
      BallsEngine ballsEngine;
      boolean goOn;
      Thread t;
      int minX;
      int maxX;
      int x;
      int y;
      long start;
      boolean end;
      private final Gorgy gorgy;

      AnimationCanvas(Gorgy gorgy) {
         this.gorgy = gorgy;

         currentImg = 0;
         goOn = true;
         t = null;
         ballsEngine = new BallsEngine();
         this.gorgy.width = getWidth();
         this.gorgy.height = getHeight();
         minX = 0;
         // Keeps a 20 px wide sprite inside the screen.
         maxX = this.gorgy.width-20;
      }

      void init()
      {
         x = 1;
         y = this.gorgy.height/2;
         System.out.println("within init() x="+x+" y="+y+" width="+this.gorgy.width+" height="+this.gorgy.height);
      }

      /**
       * Each frame paints and waits for the paint to finish before moving the balls, so collision
       * checks in paint() and ball updates never overlap.
       */
      public void run()
      {
         System.out.println("start of the run() method");
         while(goOn)
         {
            repaint();
            serviceRepaints();
            ballsEngine.tick();

            try
            {
               Thread.sleep(150);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
         System.out.println("end of the run loop within the run() method");
         // Score is elapsed whole seconds, e.g. 12345 ms gives 12. Each game appends another line,
         // and earlier scores stay on the form.
         // Only a hit shows it: a game stopped by destroyApp has no forms left.
         if (end)
         {
            this.gorgy.resultsForm.append(new StringItem("score", " "+(System.currentTimeMillis()-start)/1000));
            this.gorgy.display.setCurrent(this.gorgy.resultsForm);
         }
         System.out.println("end of run()");
      }


      void startAnimation()
      {
         x = 1;
         ballsEngine.init(gorgy.width, gorgy.height);
         start = System.currentTimeMillis();
         end=false;
         goOn = true;
         // A new thread starts only when none is recorded. stopAnimation() clears t, so the next
         // game gets a fresh thread.
         if(t == null)
         {
            t = new Thread(this);
            t.start();
         }
      }

      void stopAnimation()
      {
         goOn = false;
         t = null;
      }

      protected void keyPressed(int keyCode)
      {
         System.out.println("within the keyPressed");
         switch(getGameAction(keyCode))
         {
            case DOWN:
               down();
               break;

            case UP:
               up();
               break;
         }

      }


      void up()
      {
         // Requires y >= 5 so a 5 px step never takes y below 0.
         if (y>4)
            y -= 5;
      }


      void down()
      {
         // Keeps the 20 px sprite on screen. With height 100, y stops at 80 at most.
         if (y < (this.gorgy.height-24))
            y += 5;
      }

      class BallsEngine {
         int w;
         int h;
         long count;
         Location[] vec = new Location[4];
         Random random = new Random();

         void init(int w, int h) {
            count = 0;
            this.h = h;
            this.w = w;
            vec[0] = new Location(0, 0);
            vec[1] = new Location(80, 20);
            vec[2] = new Location(120, 40);
            // Starts on the bottom edge.
            vec[3] = new Location(140, h);
         }

         void tick() {
            count++;
            // Every 200 frames (at least 30 s at 150 ms per frame) Gorgy moves 1 px to the right.
            if(count%200==0){
               x+=1;
            }
            for(int i=0; i<vec.length; i++) {
               vec[i].tick();
            }

            for(int i=0; i<vec.length; i++) {
               // A ball whose x has gone below 0 respawns to the right, at x in w..2w-1 and y in
               // 0..h-11. This needs w > 0 and h > 10.
               if(vec[i].x<0) {
                  Location temp = new Location();
                  do {
                     temp.x = w + Math.abs(random.nextInt()%w);
                     temp.y = Math.abs(random.nextInt()%(h-10));
                  }
                  while(!ok(temp));
                  vec[i] = temp;
                  System.out.println("new vec[i] was created");
               }
            }

         }

         boolean ok(Location temp) {
            for(int i=0; i<vec.length; i++) {
               // Rejects a spot whose x and y both lie strictly within 10 px of a ball's x and y.
               if(((temp.x<vec[i].x) && (temp.x>vec[i].x-10)) || ((temp.x>vec[i].x) && (temp.x<vec[i].x+10))) {
                  if(((temp.y<vec[i].y) && (temp.y>vec[i].y-10)) || ((temp.y>vec[i].y) && (temp.y<vec[i].y+10))) {
                     return false;
                  }
               }
            }
            return true;
         }

         Location[] getLocations() {
            return vec;
         }

      }

      public void paint(Graphics g) {
         System.out.println("within paint  x="+x+" y="+y);
         g.setGrayScale(255);
         g.fillRect(0, 0, gorgy.width, gorgy.height);
         g.drawImage(gorgy.img[currentImg], x, y, Graphics.LEFT | Graphics.TOP);
         Location[] locations = ballsEngine.getLocations();
         g.setGrayScale(0);
         for(int i=0; i<locations.length; i++) {
            g.fillArc(locations[i].x, locations[i].y, 10, 10, 0, 360);
            // Hit when the ball's x lies strictly inside Gorgy's 20 px width and its y lies
            // strictly between y-10 and y+20.
            if(((locations[i].x>x)&&(locations[i].x<x+20)) && (((locations[i].y<y)&&(locations[i].y>y-10)) || ((locations[i].y>=y)&&(locations[i].y<y+20))))
            {
               end=true;
               goOn=false;
               // Ends the run loop after its current tick and sleep, which then shows the score.
               stopAnimation();
            }
         }
         // Only the first six images are cycled as animation frames.
         currentImg++;
         if(currentImg>5)
            currentImg=0;
      }

   }

}
