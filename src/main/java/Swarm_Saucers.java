import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.sound.SoundFile;

/**
  * <h1> The <code>Swarm_Saucers</code> class </h1>
  * <p> Where the most messy code takes place.
  */

public class Swarm_Saucers extends PApplet {
  /**
    * <h1> The random <code>random</code> variable </h1>
    * <p>Used for the typing sounds of the story text
    */
  Random random;
  
  /**
   * <h1> The BufferedReader <code>reader</code> variable </h1>
   * <p>Reads in files
   */
  BufferedReader reader;
   
  /**
   * <h1> The PrintWriter <code>writer</code> variable </h1>
   * <p>Writes to files
   */
  PrintWriter writer;
  /**
   * <h1> The primitive integers <code>highScore</code> and <code>score</code> </h1>
   * <p>Keep track of score
   */
  public int highScore;
  public int score;
  
  // declaring sounds
  static SoundFile music;
  static SoundFile music2;
  SoundFile type1;
  SoundFile type2;
  SoundFile smash;
  SoundFile abduct;
  
  // declaring images
    /**
     * <h1> Declaring <code>PImage</code> variables </h1>
     * <p>This includes one for each sprite.
     */
  public PImage ground,ground2,groundClean,cactus,cactus2,cactus3,drone,clone,convention1,convention2,road1,road2,road3,road4,road5,road6,road7,road8,road9,road10,road11,road12,road13,road14,road15,road16,carUp,carDown,carRight,carLeft,end1,end2,end3,end4,end5,mountains,enemy,enemy2;

  // Event occurs when setup() loop runs the first time
  // This function is specific to Processing (like almost everything in this file)
  /**
   * <h1> Function <code>setup()</code> </h1>
   * <p> Loads the assets and the first level, used by <code>PApplet.class</code>
   */
  public void setup() {
    // Set window icon
    enemy2 = loadImage("sprites/enemy/enemy2.png");
    surface.setIcon(enemy2);
    // Set window title
    surface.setTitle("Swarm Saucers");
    
    // initializing first level
    level = new Level(0,false);
    // Sets frame rate to 60
    frameRate(60);
    // Open highscore
    try{
      reader = createReader("save");
      highScore = Integer.parseInt(reader.readLine());
    }
    // catch any Exception
    // If the file is not found, highScore becomes zero.
    // This happens on the first time
    catch(Exception e){
      highScore = 0;
    }
    // Reset the score
    score = 0;
    random = new Random();
    
    // Load sounds
    music = new SoundFile(this,"sound/music.wav");
    music2 = new SoundFile(this,"sound/music2.wav");
    type1 = new SoundFile(this,"sound/type1.wav");
    type2 = new SoundFile(this,"sound/type2.wav");
    smash = new SoundFile(this,"sound/smash.wav");
    abduct = new SoundFile(this,"sound/abduct.wav");
    // Load Sprites
    ground = loadImage("sprites/Ground.png");
    ground2 = loadImage("sprites/Ground2.png");
    groundClean = loadImage("sprites/GroundClean.png");
    cactus = loadImage("sprites/Cactus.png");
    cactus2 = loadImage("sprites/Cactus2.png");
    cactus3 = loadImage("sprites/Cactus3.png");
    drone = loadImage("sprites/enemy/Drone.png");
    clone = loadImage("sprites/enemy/Clone.png");
    convention1 = loadImage("sprites/convention1.png");
    convention2 = loadImage("sprites/convention2.png");
    road1 = loadImage("sprites/road/RoadAlone.png");
    road2 = loadImage("sprites/road/DeadEndDown.png");
    road3 = loadImage("sprites/road/DeadEndLeft.png");
    road4 = loadImage("sprites/road/DeadEndRight.png");
    road5 = loadImage("sprites/road/DeadEndUp.png");
    road6 = loadImage("sprites/road/RoadHorizontal.png");
    road7 = loadImage("sprites/road/RoadIntersectionAllWays.png");
    road8 = loadImage("sprites/road/RoadIntersectionDown.png");
    road9 = loadImage("sprites/road/RoadIntersectionLeft.png");
    road10 = loadImage("sprites/road/RoadIntersectionRight.png");
    road11 = loadImage("sprites/road/RoadIntersectionUp.png");
    road12 = loadImage("sprites/road/RoadTurnLeftDown.png");
    road13 = loadImage("sprites/road/RoadTurnRightDown.png");
    road14 = loadImage("sprites/road/RoadTurnUpLeft.png");
    road15 = loadImage("sprites/road/RoadTurnUpRight.png");
    road16 = loadImage("sprites/road/RoadVertical.png");
    carUp = loadImage("sprites/car/CarUp.png");
    carDown = loadImage("sprites/car/CarDown.png");
    carRight = loadImage("sprites/car/CarRight.png");
    carLeft = loadImage("sprites/car/CarLeft.png");
    end1 = loadImage("sprites/end/layer1.png");
    end2 = loadImage("sprites/end/layer2.png");
    end3 = loadImage("sprites/end/layer3.png");
    end4 = loadImage("sprites/end/layer4.png");
    end5 = loadImage("sprites/end/layer5.png");
    mountains = loadImage("sprites/mountains.png");
    enemy = loadImage("sprites/enemy/enemy.png");
    // Load Font
    font26 = createFont("font.ttf",26.0f,false);
    font70 = createFont("font.ttf",70.0f,false);
  }
  
  /**
    * <h1>Processing Control <code>keyPressed</code></h1>
    * <p> Processing-specific control
    */
  // Event occurs on pressed key
  // This function is specific to Processing
  public void keyPressed(){
    // Simple boolean switched to true
    recentlyPressed = true;
    
    // If in game, move car
    if(keyCode == DOWN || keyCode == UP || keyCode == LEFT || keyCode == RIGHT){
      setMove(keyCode,true); // See later for line-by-line
      lastKey = keyCode;     // keyCode is a Processing field holding the last key's code
    }
  }
  
  // Event occurs on released key
  // This function is specific to Processing
  public void keyReleased(){
    // Any key release clears this, even while another key is still held.
    recentlyPressed = false;
    // If in game, stop moving car
    if(keyCode == DOWN || keyCode == UP || keyCode == LEFT || keyCode == RIGHT){
      setMove(keyCode,false);
      lastKey = keyCode;
    }
  }
  
  // Holds last pushed key
  // Helps to maintain looks
  int lastKey = RIGHT;
  
  // Keeps track of whether or not the car is moving
  boolean isUp = false,isDown = false,isLeft = false,isRight = false;
  
  // Returns b always. Not very useful at all.
  // But setMove is nothing more than a setter
  // It sets the control states above (UP and DOWN are swapped because screen y grows downwards)
  public boolean setMove(int k,boolean b){
    switch(k){
      case UP:
        isDown = b;
        break;
      case DOWN:
        isUp = b;
        break;
      case RIGHT:
        isRight = b;
        break;
      case LEFT:
        isLeft = b;
        break;
    }
    return b;
  }
  // True while a key is held down
  public Boolean recentlyPressed = false;
  // declaring currentLevel
  public int currentLevel = 0;
  // The name isn't obvious, but it tells us if the user is on the titlescreen,
  // storyScreen, or in game.
  Boolean onGame = true;
  // A variable storing the current storyline
  // starts with the first storyline
  StoryDisplay story = new StoryDisplay(1);
  // Like the storyline, but the endscreen.
  EndScene endscene;
  // Holds the result of the level's drawEverything()
  Boolean levelOver = false;
  // Boolean to see if the player is currently on the endscreen
  Boolean end = false;
  // Starting variable to hold change in milliseconds
  int period;
  // Holds previous millis() to calculate the change.
  int pMillis = millis();
  /**
    * <h1>Usage of previous nested classes</h1>
    * <p> Simple variables that contain local classes
    */
  public Level.Car car;
  public Level level;
  /**
    * <h1>Function <code>draw()</code></h1>
    * <p> The function that processing runs every execution/frame
    */
  // Event occurs when the draw() loop runs
  public void draw() {
    // period equals the difference between previous execution time and current.
    period = millis() - pMillis;
    // set previous execution time to this execution time to prepare for next
    pMillis = millis();
    // clears the view
    background(0);
    
    // explained in declaration
    if(onGame){
      levelOver = level.drawEverything();
      // Provided that Level executed and returned boolean to levelOver
      // If the player hasnt won, they're dead
      if(levelOver && !level.won) level = new Level(currentLevel,true);
      // If the player won, then...
      if(levelOver && level.won){
        // onGame to false stops the execution of Level.drawEverything()
        onGame = false;
        // Increment currentLevel
        currentLevel += 1;
        // Load the next level
        level = new Level(currentLevel,false);
        // Here, it's used to check for the next level. If the next level
        // doesnt exist, then NullPointerException is thrown, its caught by
        // this catch block, and the End of the game is activated.
        try {
          // new StoryDisplay(currentLevel) is basically a cheap way to
          // to check if a level exists. If it doesn't exist, a
          // NullPointerException is thrown.
          story = new StoryDisplay(currentLevel);
        } catch(NullPointerException e) {
          // Done withe the game,  so...
          end = true;
          // If highscore was 0, and they got here, then they unlocked
          // speed-run mode, so...
          // Initializing the EndScene to either congratulate unlocking speed
          // run mode or congratulate beating your high score.
          if(highScore == 0){
            // highScore 0 means no run has been finished yet, so this first finish unlocks the
            // score display.
            endscene = new EndScene(true);
          } else {
            endscene = new EndScene(false);
            if(score < highScore){
              endscene.better = true;
            }
          }
          
          // If the user beat their highscore, save the new highscore
          if(score <= highScore || highScore == 0){
            highScore = score;
            writer = createWriter(dataPath("save"));
            writer.println(score);
            writer.flush();
            writer.close();
          }
          SoundManager.startSound(2);
        }
      }
    } else {
      // If not in game, show either the end scene or the story
      // When the story is complete, the user is back in game
      if(end){ // Check for end before story because the player can't
        // Closing the end screen resets to the title level with a zero score; highScore is kept.
        if(endscene.update()){ // interact with the game or the story once
          recentlyPressed = false;
          // reset everything
          end = false;
          story = new StoryDisplay(1);
          currentLevel = 0;
          level = new Level(currentLevel, false);
          onGame = true;
          score = 0;
        }
      }else{
        if(story.update()) onGame = true;
      }
    }
    // If highScore was not 0, then display the text
    // Basically, if there was a highScore, it prints it
    // Then it prints the current score
    if(highScore != 0){
      fill(0xFFFFFFFF);
      textAlign(RIGHT);
      textFont(font26);
      text("HI "+scoreInSeconds(highScore)+"s", 1088,20);
      // Pads the seconds to five characters with zeros on the right: 2.5 becomes "2.500".
      text("SCR "+String.format("%-5s", scoreInSeconds(score)).replace(' ','0')+"s", 1088,45);
      textAlign(LEFT);
    }
    // Update the sounds
    SoundManager.update();
  }
  /**
    * <h1>Function <code>scoreInSeconds(int)</code></h1>
    * <p> Returns value of score in seconds, rounded to three decimals
    */
  public static float scoreInSeconds(int score){
    // score is treated as sixtieths of a second: 150 gives 2.5.
    return round(score/60.0f,3);
  }
  /**
    * <h1>Function <code>round(float,int)</code></h1>
    * <p> Returns the value rounded to the given number of decimals
    */
  public static float round(float number,int scale){
    // scale must be at least 1, since pow starts at 10. 16.68333 at scale 3 gives 16683.33, which
    // truncates to 16683 and returns 16.683; rounding up at 0.5 or more holds for positive values.
    int pow = 10;
    for(int i=1;i < scale;i++)
        pow *= 10;
    float tmp = number * pow;
    return ( (float) (int) ((tmp - (int) tmp) >= 0.5f ? tmp + 1 : tmp) ) / pow;
  }
  /**
   * <h1> The <code>EndScene</code> nested class </h1>
   * <p> The part of the game at the end where it congratulates the user for
   * <p> unlocking speed-run mode or beating their high score
   */
  class EndScene{
    public Boolean better = false;
    Boolean didUnlock;
    // there image resizing timers
    float timeMultiplier1,timeMultiplier2,timeMultiplier4,timeMultiplier5;
    Boolean reallyOver = false;
    // The time of the animation
    float time = 2.2f; 
    // y position of the alien that shifts it
    float y = 640.0f;
    
    EndScene(Boolean unlock){
      // unlock is a boolean
      didUnlock=unlock;
    }
    public Boolean update(){
      // At period 16 ms time grows by 0.00192 a frame.
      time += 0.00012f*period;
      // Each layer shrinks from its start size toward a fixed limit as time grows. Layer 1 starts
      // near 0.658 (1315 by 958 px) and tends to 0.544, exactly 1088 px wide, the window width;
      // the others tend to 0.4, 800 px.
      timeMultiplier1 = 1/(4*time)+0.544f;
      timeMultiplier2 = 1/(3*time)+0.4f;
      timeMultiplier4 = 1/(2*time)+0.4f;
      timeMultiplier5 = 1/(time)+0.4f;
      float sizeX = 2000*timeMultiplier1;
      float sizeY = 1457*timeMultiplier1;
      // (1088-size)/2 keeps each layer centred whatever its current size.
      image(end1,(1088-sizeX)/2,(640-sizeY)/2,sizeX,sizeY);
      sizeX = 2000*timeMultiplier2;
      sizeY = 1457*timeMultiplier2;
      image(end2,(1088-sizeX)/2,(640-sizeY)/2,sizeX,sizeY);
      sizeX = 2000*timeMultiplier4;
      sizeY = 1457*timeMultiplier4;
      image(end4,(1088-sizeX)/2,(640-sizeY)/2,sizeX,sizeY);
      sizeX = 2000*timeMultiplier5;
      sizeY = 1457*timeMultiplier5;
      image(end5,(1088-sizeX)/2,(640-sizeY)/2,sizeX,sizeY);
      // moves the layer upwards over time
      y -= 0.06f*period;
      image(end3,544.0f,y,284,766);
      
      textAlign(CENTER);
      stroke(0xFFFFFFFF);
      textFont(font70);
      // Proper congratulations based on achievements
      if(didUnlock){
        text("You unlocked score mode!",544,320);
      }else if(better){
        text("You beat your old high score!",544,320);
      }else{
        text("Yay, butterkase!",544,320);
      }
      // Only show the arrow if something notable occurred
      if(didUnlock || better){
        // The arrow's head is at (1033,56), just below the score text drawn at the top right.
        noFill();
        stroke(0xFFFFFFFF);
        strokeWeight(4);
        bezier(1033,56,1031,104,1015.6f,147.4f,981.8f,172);
        line(1033,56,1033+8,56+15);
        line(1033,56,1033-10,56+14);
      }
      // finish once a key is pressed after all keys were released
      textAlign(LEFT);
      // Same press-after-release rule as the story: a key held when the game ended cannot close
      // this screen.
      if(reallyOver && recentlyPressed){
        SoundManager.stopSound(2);
        // The end, we done here boys
        return true;
      }else if(!recentlyPressed){
        reallyOver = true;
      }
      return false;
    }
  }
  /**
   * <h1> The <code>Level</code> nested class </h1>
   * <p> The gameplay part of the game
   */
  // Store info about the current level
  class Level{
    Boolean retry;

    // x and y coordinates are stored, so extends Entity
    class Car extends Entity{

      Car(int x,int y){
        // The car sits 18 px in from the tile corner with a 22 px hitbox.
        super(x+18,y+18);
        w = 22;
        h = 22;
        x+=18;
        y+=18;
      }
      
      float v = 0.12f;
      public void update(){
        if(isRight) xVel += v*period;
        if(isLeft) xVel -= v*period;
        if(isUp) yVel += v*period;
        if(isDown) yVel -= v*period;
        
        // The cap scales with elapsed time: at period 16 ms a held key adds 1.92 px and speed is
        // held within 2.88 px per frame.
        if(xVel > 0.18f*period) xVel = 0.18f*period;
        if(xVel < -0.18f*period) xVel = -0.18f*period;
        
        // Movement is applied one pixel at a time so the colour test runs at every step and the
        // car cannot skip past a one pixel boundary. The whole part of xVel is moved and one unit
        // is taken off as drag; e.g. xVel 2.88 moves 2 pixels and leaves 1.88.
        if(xVel>0){
          int times = (int)xVel;
          xVel -= 1.0f;
          while(times > 0){
            x+=1;
            times--;
            // get() returns the packed colour of the pixel under the car's centre (x+11, y+11 of
            // the 22 px hitbox); when it is the plain ground colour the car steps back the one
            // pixel it just moved and its speed on this axis is zeroed.
            if(get((int)(car.x+11),(int)(car.y+11)) == 0xFFDD5B3B){
              times = 0;
              xVel = 0.0f;
              x-=1;
            }
          }
        }else if(xVel < 0){
          int times = (int)xVel;
          xVel += 1.0f;
          while(times < 0){
            x-=1;
            times++;
            if(get((int)(car.x+11),(int)(car.y+11)) == 0xFFDD5B3B){
              times = 0;
              xVel = 0.0f;
              x+=1;
            }
          }
        }
        
          if(yVel > 0.18f*period) yVel = 0.18f*period;
          if(yVel < -0.18f*period) yVel = -0.18f*period;
          
          // Same stepping as the horizontal pass, run after it so the vertical test sees the x
          // already settled this frame.
          if(yVel>0){
            int times = (int)yVel;
            yVel -= 1.0f;
            while(times > 0){
              y+=1;
              times--;
              if(get((int)(car.x+11),(int)(car.y+11)) == 0xFFDD5B3B){
                times = 0;
                yVel = 0.0f;
                y-=1;
              }
            }
          }else if(yVel < 0){
            int times = (int)yVel;
            yVel += 1.0f;
            while(times < 0){
              y-=1;
              times++;
              if(get((int)(car.x+11),(int)(car.y+11)) == 0xFFDD5B3B){
                times = 0;
                yVel = 0.0f;
                y+=1;
              }
            }
          }
        
        for(Alien a : aliens){
          if(this.touching(a)){
            if(!dead) abduct.play();
            dead = true;
            // After capture the car drifts toward the alien's x plus 11 and is set 2 px below the
            // alien's top.
            shouldGo = (int)(a.x + 11);
            y = a.y+2;
            break;
          }
        }
        // If out of scree to the right, they've won
        if(x > 1066){
          dead = true;
          won = true;
        }
        // If carried off screen to the left, stop that
        if(x < -3) x = -3;
      }
      
      float xVel = 0.0f, yVel = 0.0f;
      int shouldGo = 0;
    
      public void drawSprite(){
        // While the level fades in, the car is shown facing right and lastKey is reset so it still
        // faces right afterwards until a key is pressed.
        if(level.fadeOut != 0 && !dead){
          image(carRight,x,y,22,24);
          lastKey = RIGHT;
          return;
        }
        if(dead & !won){
          y -= 0.06f*period;
          if(x > shouldGo){
            x -= 0.06f*period;
          }else if(x < shouldGo){
            x += 0.06f*period;
          }
          // While rising, the sprite turns through the four directions, changing every 5 px of
          // height.
          switch(((int)y/5)%4){
            case 1:
              image(carDown,x,y,22,24);
              break;
            case 0:
              image(carRight,x,y,22,24);
              break;
            case 2:
              image(carLeft,x,y,22,24);
              break;
            case 3:
              image(carUp,x,y,22,24);
              break;
          }
        } else if(won){
          image(carRight,x,y,22,24);
        } else if(isUp){
          image(carDown,x,y,22,24);
        } else if(isDown){
          image(carUp,x,y,22,24);
        } else if(isLeft){
          image(carLeft,x,y,22,24);
        } else if(isRight){
          image(carRight,x,y,22,24);
        } else{
          switch(lastKey){
            case RIGHT:
              image(carRight,x,y,22,24);
              break;
            case UP:
              image(carUp,x,y,22,24);
              break;
            case LEFT:
              image(carLeft,x,y,22,24);
              break;
            case DOWN:
              image(carDown,x,y,22,24);
              break;
          }
        }
      }
    }
  
    class Cactus extends Entity{
      Cactus(int x, int y){
        super(x,y);
        randomOffset();
      }
      
      public void update(){
        
      }
      
      public void randomOffset(){
        // Seeding with the position makes the offset the same on every load, so cacti stay put
        // across retries. This reseeds the sketch's shared random(), which also sets the typing
        // volume.
        randomSeed((int)x+(int)y);
        x+=random(-22,22);
        y+=random(-40,15);
      }
      
      public void drawSprite(){
        // The variant comes from the offset position, so it is fixed per cactus too.
        if(((int)x/7 + (int)y/7)%3 == 0)
          image(cactus,x,y);
        else if(((int)x/7 + (int)y/7)%2 == 0)
          image(cactus3,x,y);
        else
          image(cactus2,x,y);
      }
    }
  
    // A class meant to hold info about the road
    class Road extends Entity{
      
      Road(int x,int y){
        super(x,y);
      }
      
      public void update(){
        
      }
      
      // Picks the sprite based on which neighbours are roads
      public void reorient(){
        Boolean up = false,down = false,left = false,right = false;
        // Each probe shifts this road one pixel and asks whether it now overlaps another road.
        // touching uses strict comparisons, so tiles sharing only an edge count only after the
        // shift: a road at x 0 and one at 64 give 1+64 > 64 after x+=1. Diagonal tiles never
        // count, since the other axis still only meets at an edge. Every shift is undone before
        // the next.
        y+=1;
        if(touchingRoads(this)) down = true;
        y-=1;
        y-=1;
        if(touchingRoads(this)) up = true;
        y+=1;
        x+=1;
        if(touchingRoads(this)) right = true;
        x-=1;
        x-=1;
        if(touchingRoads(this)) left = true;
        x+=1;
        // The fifteen non-empty combinations map to types 2 to 16; with no neighbours type stays
        // 1.
        if(up && !down && !right && !left){
          type = 2;
        }else if(!up && !down && right && !left){
          type = 3;
        }else if(!up && !down && !right && left){
          type = 4;
        }else if(!up && down && !right && !left){
          type = 5;
        }else if(!up && !down && right && left){
          type = 6;
        }else if(up && down && right && left){
          type = 7;
        }else if(!up && down && right && left){
          type = 8;
        }else if(up && down && !right && left){
          type = 9;
        }else if(up && down && right && !left){
          type = 10;
        }else if(up && !down && right && left){
          type = 11;
        }else if(!up && down && !right && left){
          type = 12;
        }else if(!up && down && right && !left){
          type = 13;
        }else if(up && !down && !right && left){
          type = 14;
        }else if(up && !down && right && !left){
          type = 15;
        }else if(up && down && !right && !left){
          type = 16;
        }
      }
      
      int type = 1;
      
      public void drawSprite(){
        switch(type){
          case 1:
            image(road1,x,y,64,64);
            break;
          case 2:
            image(road2,x,y,64,64);
            break;
          case 3:
            image(road3,x,y,64,64);
            break;
          case 4:
            image(road4,x,y,64,64);
            break;
          case 5:
            image(road5,x,y,64,64);
            break;
          case 6:
            image(road6,x,y,64,64);
            break;
          case 7:
            image(road7,x,y,64,64);
            break;
          case 8:
            image(road8,x,y,64,64);
            break;
          case 9:
            image(road9,x,y,64,64);
            break;
          case 10:
            image(road10,x,y,64,64);
            break;
          case 11:
            image(road11,x,y,64,64);
            break;
          case 12:
            image(road12,x,y,64,64);
            break;
          case 13:
            image(road13,x,y,64,64);
            break;
          case 14:
            image(road14,x,y,64,64);
            break;
          case 15:
            image(road15,x,y,64,64);
            break;
          case 16:
            image(road16,x,y,64,64);
            break;
        }
      }
    }
    // Basically, extend entity to get the x and y fields
    // Then just override it's methods
    
    // Entity is the master class of all sprites
    abstract class Entity{
      // position and hitbox size
    float x,y;
    int h,w;
      
      // Every entity has to implement these two methods
      public abstract void update();
      public abstract void drawSprite();
      public void drawHitBox(){
        rect(x,y,w,h);
      }
      
      Entity(int xTemp,int yTemp){
        x = xTemp;
        y = yTemp;
        h = 64;
        w = 64;
      }
      
      public boolean touching(Entity e){
        // Axis-aligned overlap test with strict comparisons: boxes that only meet along an edge or
        // corner do not count.
        if(x < e.x + e.w && x + w > e.x && y < e.y + e.h && y + h > e.y)
          return true;
        return false;
      }
    }
    
    
      class Alien extends Entity{

      float time = 0.0f;
      int centerX,centerY;
      int type;
      Alien(int x,int y,int typeTemp){
        // The hitbox is 44 by 28 and sits 10 px right and 20 px down from the tile corner; centerX
        // and centerY hold that same point and anchor the swings below.
        super(x+10,y + 20);
        w = 44;
        h = 28;
        type = typeTemp;
        centerX = x + 10;
        centerY = y + 20;
        // Starting time from the position gives aliens in different tiles different phases. 96 px
        // is 1.5 tiles; at period 16 ms time grows 0.072 per frame, so a full swing takes about
        // 1.4 s.
        time = x*3+y*2;
      }
      
      float xAccel = 0.0f,yAccel = 0.0f;
      public void update(){
        time += 0.0045f*period;
        
        switch(type){
          case 0:
            x = (int)(centerX+(64*1.5f)*sin(time));
            break;
          case 1:
            y = (int)(centerY+(64*1.5f)*sin(time));
            break;
          case 2:
            x = (int)(centerX+(64*1.5f)*sin(-time));
            break;
          case 3:
            y = (int)(centerY+(64*1.5f)*sin(-time));
            break;
          case 4:
            x = (int) (centerX+96.0f*sin(time));
            y = (int) (centerY+96.0f*cos(time));
            break;
          case 5:
            if(car.x > x){
              xAccel+=0.0078f*period;
            } else {
              xAccel-=0.0078f*period;
            }
            if(car.y > y){
              yAccel+=0.0078f*period;
            } else {
              yAccel-=0.0078f*period;
            }
            // Chasing speed is capped relative to elapsed time: at period 16 ms each axis stays
            // within 4.8 px per frame.
            if(yAccel > 0.3f*period) yAccel = 0.3f*period;
            if(yAccel < -0.3f*period) yAccel = -0.3f*period;
            if(xAccel > 0.3f*period) xAccel = 0.3f*period;
            if(xAccel < -0.3f*period) xAccel = -0.3f*period;
            x+=xAccel;
            y+=yAccel;
            break;
          case 6:
            // The 1 px dead zone stops this alien jittering when level with the car; at 16 ms it
            // moves 1.648 px per axis per frame.
            if(car.x-1>x){
              x+=0.103f*period;
            }else if(car.x+1<x){
              x-=0.103f*period;
            }
            if(car.y-1>y){
              y+=0.103f*period;
            }else if(car.y+1<y){
              y-=0.103f*period;
            }
        }
      }
        
      public void drawSprite(){
        if(type <= 3){
          // x-10 returns to the tile's left edge; the 168 px tall image starts 134 px above the
          // hitbox top.
          image(drone,x-10,y-134,64,168);
        }else{
          image(clone,x-10,y-134,64,168);
        }
      }
    }
    
    // Basic constructor with slightly different set-up
    Level(int levelNum, Boolean attempt){
      lvlNum = levelNum;
      readLevel();
      retry = attempt;
    }
    
    // Holds whether the car has crashed into the convention yet
    Boolean crashedYet = false;
    // Very important in the cloning level
    float abductHeight = 320.0f;
    // Ditto
    float upAcc = 0.0f;
    // Tells whether we've started or stopped the music yet
    Boolean startedSound = false;
    Boolean stoppedSound = false;
    // Score not yet counted, under one sixtieth of a second
    float scoreCarry = 0.0f;
    public Boolean drawEverything(){
      // If they're dead, but the music wasn't stopped yet
      if(!stoppedSound && dead){
        // stoppedSound makes the fade request happen once per level.
        stoppedSound = true; // fade out the music
        SoundManager.stopSound(1);
      }
      // Music starts only on story levels, once the fade-in has finished, and once per Level
      // object.
      if(lvlNum != 0 && lvlNum != 6 && !startedSound && fadeOut == 0){
        startedSound = true;
        SoundManager.startSound(1);
      }
      
      // fadeOut is an int, so each step is truncated: from 255 at period 16 ms it goes 252, 249
      // and so on, reaching 0 in under two seconds; only then is the level playable.
      if(!dead && fadeOut > 0) fadeOut -= 0.14f*period;
      
      // Rows are staggered 50 px right per row, so columns start at -10: row 9 then starts at
      // -640+450 = -190, still left of the window, and column 16 reaches past 1088 on row 0.
      for(int x = -10; x<8*2+1; x++){
        for(int y = 0; y<10; y++){
          image(groundClean,x*64+y*50,y*64);
        }
      }
      
      for(Entity e:roads) e.drawSprite();
      
      if(!dead){
        // Car.update samples screen pixels with get(), so it must run after the plain ground and
        // roads are drawn this frame and before the patterned ground and sprites go over them;
        // moving this call changes what the collision test sees.
        if(fadeOut == 0 && lvlNum != 6) car.update();
      }else{
        // Once dead the screen fades back to black; the level ends when it reaches 255.
        fadeOut+=0.14f*period;
      }
      
      for(int x = -10; x<8*2+1; x++){
        for(int y = 0; y<10; y++){
          // Integer division groups tiles into blocks 8 columns wide and 6 rows tall that
          // alternate between the two ground images.
          if((x/8+y/6)%2 == 0)
            image(ground,x*64+y*50,y*64);
          else
            image(ground2,x*64+y*50,y*64);
        }
      }
      
      for(Entity e:roads) e.drawSprite();
      if(lvlNum == 5){//convention
        if(!crashedYet){ //if havent crashed show first image of convention
          image(convention1,11*64,abductHeight,64*2,64*2);
        }else{ //else show second image
        image(convention2,11*64,abductHeight,64*2,64*2);
        }
        // 11*64+15 is 719 px, 15 px into the convention image drawn at 704. Crashing counts as
        // winning and ends the level.
        if(!crashedYet && car.x > 11*64+15){ //if still havent crashed play crashing sound and change booleans
          smash.play();
          crashedYet = true;
          won = true;
          dead = true;
        }
      }
      if(lvlNum == 6){ //cloning place
        fill(0xFFDD5B3B); //first part of cloning place looks is the convention left behind (just in the background)
        
        rect(11*64+19,5*64+54,64,64);
        image(convention2,11*64,abductHeight,128,128);
        
        image(clone,11*64+29,abductHeight+64-15-134,64,168);
        
        if(fadeOut == 0){ //if finished fading out, make the clone float up into the mothership with playing sound and floating up
          // upAcc is 0 only before the first rising step, so the sound plays once.
          if(upAcc == 0.0f){
            abduct.play();
          }
          upAcc+=0.0036f*period;
        }
        // The lift accelerates: each frame abductHeight drops by a growing step, and the level is
        // won once it passes -120.
        abductHeight-=upAcc;
        if(abductHeight < -120){
          won=true;
          dead = true;
        }
      }
      
      // The car is drawn under the cacti while alive or after winning, and over them while being
      // carried off below.
      if(!crashedYet && lvlNum != 6 && (!dead || won)) car.drawSprite();
      
      for(Cactus c:cacti) c.drawSprite();
      if(!crashedYet && lvlNum != 6){
        if(dead && !won) car.drawSprite();  
      }
      
      // Aliens freeze during either fade and after the car dies.
      if(!dead && fadeOut == 0 && lvlNum != 6) for(Alien a:aliens) a.update();
      if(lvlNum != 6) for(Alien a:aliens) a.drawSprite();
      
      // Here, we place the sprites
      if(lvlNum == 0){
        image(mountains,0,0);
        image(enemy,20,20);
      }
      
      // Clamped after both fade directions have moved it, so the overlay alpha below stays within
      // 0 to 255.
      if(fadeOut > 255) fadeOut = 255;
      if(fadeOut < 0) fadeOut = 0;
      
      // Score grows only while a story level is being played, never on the title or cloning
      // scenes; the fraction the int score can't hold is carried to the next frame.
      if(lvlNum != 0 && !won && fadeOut == 0 && lvlNum != 6){
        scoreCarry += 0.06f*period;
        score += (int)scoreCarry;
        scoreCarry -= (int)scoreCarry;
      }
      
      fill(0,fadeOut);
      noStroke();
      rect(0,0,1088,640);
      
      if(!dead && !retry && lvlNum != 0) story.fadeText(fadeOut);
      
      if(lvlNum == 0) titleScreen();
      
      // The level is over once it has fully faded out after ending
      if(dead && fadeOut == 255) return true;
      return false;
    }
    
    // Renders the title screen
    public void titleScreen(){
      fill(0xFFFFFFFF);
      textFont(font70);
      text("SWARM SAUCERS",100,100);
      if(car.x < 200){
        textFont(font26);
        text("Wrong way! I need to get to the cheese convention.",25,400);
      }
    }
    
    public boolean touchingRoads(Entity e){
      for(Road r : roads){
        // Excludes the road being tested, which would always overlap itself.
        if(r.touching(e) && !(e.equals(r))){
          return true;
        }
      }
      return false;
    }
    
    // the current level number
    int lvlNum;
    // list of roads
    public LinkedList<Road> roads = new LinkedList<>();
    // list of aliens
    public LinkedList<Alien> aliens = new LinkedList<>();
    // list of cacti
    public LinkedList<Cactus> cacti = new LinkedList<>();
    // determines the fade in/out
    public int fadeOut = 255;
    // self-understood
    public Boolean dead = false;
    public Boolean won = false;
    
    // The following methods based on the level, it adds
    // anything that isn't loadable by means of a file
    // or is out of place to the code.
    public void levelMods(){
      switch(lvlNum){
        case 0:
          roads.add(new Road(-64,64*7));
          break;
        case 1:
          roads.add(new Road(-64,64*3));
          aliens.add(new Alien(64*6,64*7,2));
          aliens.add(new Alien(64*7,64*2,0));
          break;
        case 2:
          aliens.add(new Alien(64*9,64*5,4));
          roads.add(new Road(-64,64*5));
          break;
        case 3:
          roads.add(new Road(-64,64*4));
          aliens.add(new Alien(-320,64*4,6));
          break;
        case 4:
          roads.add(new Road(-64,320));
          aliens.add(new Alien(9*64,5*64,5));
          break;
        case 5:
          roads.add(new Road(-64,64*6));
          aliens.add(new Alien(5*64,6*64,2));
          aliens.add(new Alien(11*64,6*64,4));
          break;
        case 6:
          roads.add(new Road(-64,6*64));
          break;
      }
    }
    
    // This reads the level files and loads the level
    // It is called from the constructor
    public void readLevel(){
      dead = false;
      fadeOut = 255;
      reader = createReader("levels/"+lvlNum);
      try{
        // File layout: one line that is skipped, then records of four lines each (x, y, type,
        // metadata). The do-while reads at least one record before checking ready().
        reader.readLine();
        do{
          int x = Integer.parseInt(reader.readLine());
          // The stored y is flipped to a tile row: a stored 15 becomes row 5, pixel 320.
          int y = 20-Integer.parseInt(reader.readLine());
          int type = Integer.parseInt(reader.readLine());
          int metadata = Integer.parseInt(reader.readLine());
          
          // Type 1 is a road, 2 an alien whose movement type is metadata, 3 an alien with movement
          // type metadata+4 (drawn as a clone), 4 a cactus, 5 the car start, which also gets a
          // road under it. Other values are ignored.
          switch(type){
            case 1:
              roads.add(new Road(x*64,y*64));
              break;
            case 2:
              aliens.add(new Alien(x*64,y*64,metadata));
              break;
            case 3:
              aliens.add(new Alien(x*64,y*64,metadata+4));
              break;
            case 4:
              cacti.add(new Cactus(x*64,y*64));
              break;
            case 5:
              car = new Car(x*64,y*64);
              roads.add(new Road(x*64,y*64));
              break;
          }
          
        }while(reader.ready());
        reader.close();
        levelMods();
        // Orientation is computed only after every road, including those added by levelMods, is in
        // the list, since each road checks its neighbours.
        for(Road r:roads) r.reorient();
        Collections.reverse(cacti); //flip the array so we cant see through the cacti that are before us
        // One update places each alien on its path before the first frame; period here is whatever
        // the last frame measured.
        for(Alien a:aliens) a.update();
      }catch(IOException e){
        
      }
    }
  }
  // Starts the music and fades it out
  static class SoundManager{
    static Boolean stopping1 = false;
    static Boolean stopping2 = false;
    static float vol1 = 1.0f;
    static float vol2 = 1.0f;
    public static void startSound(int flag){
      switch(flag){
        case 1:
          music.stop();
          music.loop();
          break;
        case 2:
          music2.stop();
          music2.play();
          break;
      }
    }
    
    public static void stopSound(int flag){
      switch(flag){
        case 1:
          stopping1 = true;
          break;
        case 2:
          stopping2 = true;
          break;
      }
    }
    
    public static void update(){
      // Volume falls 0.01 per draw call, so a fade lasts about 100 frames; then the track stops
      // and volume resets to 1 so the next start is at full volume.
      if(stopping1) vol1 -= 0.01f;
      if(stopping2) vol2 -= 0.01f;
      if(vol1<0){
        music.stop();
        stopping1 = false;
        vol1 = 1.0f;
      }
      if(vol2<0){
        music2.stop();
        stopping2 = false;
        vol2 = 1.0f;
      }
      // Volumes are reapplied every frame, including the reset value after a stop.
      music.amp(vol1);
      music2.amp(vol2);
    }
    
  }
  // Types out the story between levels
  class StoryDisplay{
    Boolean over = false;
    Boolean reallyOver = false;
    
    String story;
    String subString;
    int howFarInText = 1;
    
    public Boolean update(){
      fill(0xFFFFFFFF);
      if(level.lvlNum == 1){
        textFont(font70);
        text("SWARM SAUCERS",100,100);
      }
      textFont(font26);
      text(subString+"|",200,150);
      if(!over){ 
        // While text appears, a typing sound is tried every frame; it plays when the shown length
        // divides by a random 1 to 6, at a random volume.
        if(subString.length()%(random.nextInt(6)+1) == 0){
          if(random.nextBoolean()){
            type1.amp(random(0.2f,0.5f));
            type1.play();
          }else{
            type2.amp(random(0.2f,0.5f));
            type2.play();
          }
        }
        if(recentlyPressed){
          // howFarInText is an int, so each addition is truncated: at period 16 ms this adds 4
          // (one character) while a key is held and 1 otherwise.
          howFarInText += 0.3f*period;
        }else{
          howFarInText += 0.09f*period;
        }
        if(highScore != 0){
          // After a finished run (highScore not 0) this adds 105 per frame at 16 ms, about 26
          // characters a frame, so the story is typed out almost at once.
          howFarInText += 6.6f*period;
        }
        try{
          // Only a quarter of howFarInText is shown. Once the index passes the story length,
          // substring throws and the full text is shown and marked over.
          subString = story.substring(0,howFarInText/4);
        }catch(StringIndexOutOfBoundsException e){
          over = true;
          subString = story;
        }
      }else{
        // The story only closes on a press that follows a release, so a key still held from the
        // level or from speeding the text does not skip it.
        if(reallyOver && recentlyPressed){
          return true;
        }else if(!recentlyPressed){
          reallyOver = true;
        }
      }
      return false;
    }
    
    public void fadeText(int fade){
      if(fade < 0) fade = 0;
      if(fade > 255) fade = 255;
      fill(0xFFFFFFFF,fade);
      if(level.lvlNum == 1){
        textFont(font70);
        text("SWARM SAUCERS",100,100);
      }
      textFont(font26);
      text(story+"|",200,150);
    }
    
    StoryDisplay(int level){
      switch(level){
        case 1:
          story = part1;
          break;
        case 2:
          story = part2;
          break;
        case 3:
          story = part3;
          break;
        case 4:
          story = part4;
          break;
        case 5:
          story = part5;
          break;
        case 6:
          story = part6;
          break;
      }
      // With a level number outside 1 to 6, story stays null and this line throws
      // NullPointerException; draw relies on that to detect the end of the game. The first
      // character shows at once because howFarInText starts at 1.
      subString = story.substring(0,howFarInText);
    }

    final String part1 = "        My name is Sean. I'm a cheese connoisseur. Anyway, let me tell\n" +
    "you the story.\n"+
    "        I was driving through Sedona, Arizona on my way to a cheese\n" +
    "convention. In the trunk of my car was 300 pounds of gourmet goat\n" +
    "cheese. It was then that I spotted them. I don't know why they were\n" +
    "coming after me. Maybe it was for the cheese. I certainly could\n" +
    "understand that. They were giant flying saucers. Now, I know what\n" +
    "you're thinking. \"This cheese-man is nuts!\" And you know what? I\n" +
    "really do appreciate cheese with nuts.";
    
    final String part2 = "        I rolled down my window and yelled at the sky, \"All I have is\n" +
    "cheese. Aged cheese!\" It didn't slow their pursuit. In fact, it seemed\n" +
    "to speed it up. Those saucers were spinning faster than a butter\n" +
    "churner on the highest, cheese setting. I realized that I would have\n" +
    "to drive for my life. Their tractor beams were sucking up sand and\n" +
    "making these mini tornados.\n" +
    "        One of the tornadoes got uncomfortably close to my vehicle, and\n" +
    "in swerving to avoid it, I was surprised to see in the spaceship above,\n" +
    "through one of its many, rotating windows, a face staring back at me\n" +
    "- the face of a goat. I recognized him - his name was Goatface. I\n"+
    "cracked open my window and cracked a smile at him.";
    
    final String part3 = "        \"Hey Goatface!\" I called. The goat did not look amused as he\n"+
    "pounded a hoofed fist on his control panel. The flying saucer lurched\n"+
    "toward me at full speed. I rolled up my window and floored it. It looked\n"+
    "like it was either me or the cheese, or something like that. I had to\n"+
    "get to my cheese convention and share my delicious farmed cheese\n"+
    "with my fellow cheese connoisseurs - or die trying.";
    
    final String part4 = "        \"Surrender the stolen goat milk and live!\" The command broad-\n"+
    "casted as if through a loudspeaker from the mothership saucer. But\n"+
    "I'm a guy who lives for cheese, so no way was I stopping. If only I\n"+
    "could reach that utopia of a cheese convention, these goats would be\n"+
    "helpless as our numbers of cheese lovers guzzled down all of the\n"+
    "cheese.\n"+
    "        \"I don't have any milk!\" I yelled into the air. \"It's all been fer-\n"+
    "mented into cheese. Leave me alone.\" I nearly ran off the road with\n"+
    "my head out the window.\n"+
    "        \"It matters little to us what form it is in,\" said a loud goat. \n"+
    "\"You stole it from us, Farmer Sean, and we will rightfully take it\n"+
    "back.\"";
    
    final String part5 = "        Then finally there it was, up ahead: the cheese convention. I\n"+
    "realized that my initial plan, of parking in the parking lot and hauling\n"+
    "my cheese into the convention by foot, wouldn't work - the goats\n"+
    "would have me and the cheese up by tractor beam quicker than a\n"+
    "stick of butter on a Slip 'n Slide.\n"+
    "        So I put my foot down hard on the gas pedal. If I could smash\n"+
    "through the side of the building, we - and by 'we' I mean the cheese\n"+
    "and I - would be safe under the roof. And we could eat the cheese! I\n"+
    "mean me, I could eat the cheese, and everyone else could too. Or, I\n"+
    "mean, everyone but not the goats, and the cheese wouldn't eat itself\n"+
    "either.";
    
    final String part6 = "        My fellow cheese lovers were startled when a car burst through\n" +
    "their wall, but I was even more startled when, though I thought I\n" +
    "was safe within the walls of the cheese convention, the ground began\n" +
    "to shake. The goats were pulling the whole building up into space!";
    
  }
  // declare fonts
  public PFont font26,font70;
  /**
    * <h1>The functions <code>settings</code> and <code>main</code></h1>
    * <p> Processing-specific
    */
  // Event occurs at start-up
  // Specific to Processing
  public void settings(){
    // Function unique to Processing
    // Generates a game window
    size(1088,640);
    // Tells the frames that it should not have antialiasing
    noSmooth();
  }
  // This will be the entry point of the application in case it
  // becomes a runnable .jar file
  //
  // appArgs are the things the user provides when launching the application.
  public static void main(final String appArgs[]) {
    // Some ceremony to initialize Processing
    // Note that we call the class (public) Swarm_Saucers
    final String appletArgs[] = new String[]{"Swarm_Saucers"};
    // Extra launch arguments follow the sketch name.
    if (appArgs != null) {
      PApplet.main( concat(appletArgs, appArgs) );
    } else {
      PApplet.main(appletArgs);
    }
  }
}
