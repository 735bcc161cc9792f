package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
  public static byte subState=0;
  public static byte world;
  public static byte difficulty2;
  public static short    lastChoice=(short)(-1);
  public static short[]  counters;

  public static boolean boardReady=false;
  public static boolean active=true;
  public static int    borderX=0;
  public static int    borderY=0;
  public static int    cursorPos2=0;

  public static KeyInput keyInput=new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
  public static BitmapFont font;

  public static Image[]      images;
  public static Sprite[]     sprites;
  public static BitmapFont[] fonts;
  public static int          loadTotal=0;
  public static int timer     =0;
  public static int animFrame =0;
  /**
   * Computed once at class load from animFrame's initial 0, so it does not follow later changes.
   */
  public static int frameBase =animFrame+1;

  public static short[]   board2;
  public static int[]     entries;
  public static boolean[][][] blockGrid;
  public static String[]  labels2;
  public static byte[]    bytesBuf;
  public static int depth     =0;
  public static int modeMedium=1;
  public static int menuItems =2;

  public static final int[] baseBonus={ 20, 40, 80 };

  public static int blockX;
  public static int blockY;
  public static int attempts;
  public static int blockCol;
  public static int blockCount;
  public static boolean hasSound;

  public static boolean answerYes =true;
  public static boolean answerNo  =false;

  public static long baseTime=0;
  public static int accumulatedTime2;
  public static int actionCount;

  /**
   * The four flags are separate bits, so one short per cell holds four edges. A cell keeps its own
   * top edge as flagTop and its left edge as cellSize. The grid's bottom border is kept as
   * flagRight on row 3, and its right border as bottomWall on column 3, so no cells beyond the 16
   * are needed.
   */
  public static int flagTop=1;
  public static int cellSize=16;

  public static int flagRight=256;
  public static int bottomWall=4096;

  public PageView alert=null;


  private static void generatePuzzle()
  {
    short previous;

    switch(world)
    {
      default:
        break;
        case 0:
        {
          generatePermutation();
        } break;
        case 1:
        {
          // Read before generateRoman replaces board2; it is 0 when there is no board yet.
          previous=0;
          if(board2!=null)
          {
            previous=board2[2];
          }
          do
          {
            generateRoman();
          }
          while((previous==board2[2])||(fonts[1].charsWidth(labels2[0].toCharArray())>156));// regenerate until the value changes and the numeral fits
        } break;
        case 2:
        {
          generateTime();
        } break;
        case 3:
        {
          generateSums();
        } break;
        case 4:
        {
          initBoard2();
        } break;
        case 5:
        {
          initBoard3();
        } break;
        case 6:
        {
          generateLayout();
        } break;
        case 7:
        {
          generateBlocks();
        } break;
    }
  }

  /**
   * Worlds 0, 2, 4 and 5 start in sub-state 5, the others in 6; any other world changes nothing.
   */
  private static void initTimerForMode()
  {
    byte mode=0;

    switch(world)
    {
      default:
        return;
      case 0:
      {
        mode=5;
      } break;
      case 1:
      {
        mode=6;
      } break;
      case 2:
      {
        mode=5;
      } break;
      case 3:
      {
        mode=6;
      } break;
      case 4:
      {
        mode=5;
      } break;
      case 5:
      {
        mode=5;
      } break;
      case 6:
      {
        mode=6;
      } break;
      case 7:
      {
        mode=6;
      } break;
    }

    subState=mode;
    actionCount=0;
  }

  private static void initLimitForMode()
  {
    byte mode=0;

    switch(world)
    {
      default:
        return;
      case 0:
      {
        mode=5;
      } break;
      case 1:
      {
        mode=6;
      } break;
      case 2:
      {
        mode=5;
      } break;
      case 3:
      {
        mode=6;
      } break;
      case 4:
      {
        mode=5;
      } break;
      case 5:
      {
        mode=5;
      } break;
      case 6:
      {
        mode=6;
      } break;
      case 7:
      {
        mode=6;
      } break;
    }

    subState=mode;
    actionCount=0;
  }

  private static boolean checkTimeReached()
  {
    boolean var_result=false;

    // Fires once the minute reaches or passes the target minute in the target hour. The overshoot
    // is taken back from the minute and from the running total in board2[11]. For example, a
    // target of 30 reached at 35 gives delta 5, and the minute returns to 30.
    if(
     (board2[0]>=board2[(4)])
     &&
     (board2[ 1]==board2[(4)+1])
      )
    {
      int    delta=board2[0]-board2[(4)];

      board2[11]-=delta;
      board2[ 0]-=delta;
      if(board2[0]<0)
      {
        board2[ 0]+=60;
        board2[ 1]-=1;
        if(board2[ 1]<12)
        {
          board2[ 1]+=12;
        }
      }

      // blockX counts answers matching the running total and blockY the others; paintHud draws
      // them left and right.
      if(board2[11]==parseHhMm(labels2[0]))
      {
        hasSound=answerYes;
        blockX++;
      }
      else
      {
        hasSound=answerNo;
        blockY++;
      }

      var_result=true;
      subState=8;
      actionCount=0;
    }
    else
    {
      // Carries into the hour modulo 12: minute 55 plus a step of 10 becomes minute 5 of the next
      // hour.
      board2[ 0]+=board2[12];
      if(board2[0]>=60)
      {
        board2[ 0]-=60;
        board2[ 1]+=1;
        if(board2[1]>=12)
        {
          board2[1]-=12;
        }
      }
      board2[11]+=board2[12];
    }

    return(var_result);
  }

  private static void initBoard3()
  {
    board2   =new short[(3*3)];
    // Five records of four ints: lane, position, speed, state. State -1 is free, 0 moves in and
    // adds to its lane count, 1 moves out and takes from it.
    entries=new int[ 20];
    labels2   =new String[3];
    for(int var_i=0;(var_i<3);var_i++)
    {
      labels2[var_i]=new String(new char[]
       { (char)'_' });
    }
    board2
     [6]=(short)randomRange(0,2);
    for(int var_i=0;(var_i<20);var_i+=4)
    {
      entries[var_i+3]=-1;
    }

    board2
     [4]=4100;
    board2
     [8]=0;
  }

  /**
   * Speed is in 1/1024-pixel units per update. Level 1 at difficulty 2 gives 2*733+366 = 1832,
   * about 1.8 pixels.
   */
  private static short scaleSpeed(int level)
  {
    return(short)((level+1)*733+((difficulty2==2)?(1):(0))*366);
  }

  /**
   * Scans the three lane counts cyclically from a random start. Returns the first lane above 0, or
   * -1 when all are empty.
   */
  private static int findFreeSlot()
  {
    int var_result=-1;

    int start=randomRange(0,2);

    for(int var_i=0;(var_i<3);var_i++)
    {
      if(board2[0+(start+var_i)%3]>0)
      {
        var_result=(start+var_i)%3;
        break;
      }
    }

    return(var_result);
  }

  private static void updateEnemies()
  {
    boolean anim=true;

    board2[8]+=80;
    board2[3]-=80;

    // Spawning stops once elapsed time reaches 10000 plus 5000 per difficulty level.
    if(board2[8]<10000+difficulty2*5000)
    {
      if(board2[3]<=0)
      {
        board2[3]=(short)randomRange(499,1000-difficulty2*250);
        for(int var_i=0;(var_i<20);var_i+=4)
        {
          if((entries[var_i+3]==-1)&&(board2[0+var_i%4]<9))
          {
            entries[var_i+0]=(short)(board2[6]+randomRange(0,(difficulty2==0)?(1):(2)));
            entries[var_i+2]=scaleSpeed(entries[var_i+0]);
            // -102400 is -100 pixels and 59392 is 58 pixels in the 10-bit fixed point below.
            entries[var_i+1]=-102400;
            entries[var_i+3]= 0;
            break;
          }
        }
      }
      board2[4]-=80;
      if(board2[4]<=0)
      {
        board2[4]=(short)randomRange(500,700);
        for(int var_i=0;(var_i<20);var_i+=4)
        {
          int slot=findFreeSlot();
          if((entries[var_i+3]==-1)&&(slot!=-1))
          {
            entries[var_i+3]=1;
            entries[var_i+0]=slot;
            entries[var_i+2]=scaleSpeed(entries[var_i+0]);
            entries[var_i+1]=59392;
            break;
          }
        }
      }
    }

    for(int var_i=0;(var_i<20);var_i+=4)
    {
      if(entries[var_i+3]!=-1)
      {
        anim=false;
        entries[var_i+1]+=entries[var_i+2];
        int sprite=(entries[var_i+3]==0)?(1):(2);
        short speedStep=sprites[11].frameSequence[sprite];
        int limit=88+sprites[11].frameHeight
         (sprites[11].frameData,speedStep+1);
        if(entries[var_i+3]==0)
        {
          // positions are fixed-point with 10 fractional bits
          if((entries[var_i+1]>>10)<=limit)
          {
            continue;
          }
          board2[0+entries[var_i+0]]+=1;
        } else
        {
          if((entries[var_i+1]>>10)<=176)
          {
            continue;
          }
          board2[0+entries[var_i+0]]-=1;
        }
        entries[var_i+3]=-1;
      }
    }

    // Ends only after 15000 and with every record free, so entries in flight always finish.
    if((board2[8]>15000)&&(anim==true))
    {
      subState=6;
    }
  }

  private static void paintHud(Graphics G)
  {
    G.drawImage(images[1],88,160,3);

    int slot;

    slot=17;
    if(GameCanvas.world==7)
    {
      slot=2;
    }

    // show '#' at the cursor position during every other 200-unit period
    if( (GameCanvas.subState==6)&&(baseTime%400L>=200L) )
    {
      // The label is taken as two characters, so the cursor must be 0 or 1.
      String before=labels2[0].substring(0,board2[slot]);
      String after =labels2[0].substring(  board2[slot]+1,2);
      fonts[0].drawString(G,new StringBuffer().append(before).append("#").append(after).toString(),91,160,3);
    } else
    {
      fonts[0].drawString(G,labels2[0],91,160,3);
    }

    G.drawImage(images[7],28,208,33);
    G.drawImage(images[8],148,208,33);

    GameCanvas.fonts[0].setStyle(1);
    GameCanvas.sprites[1].drawFrame(G,2,15,187,(byte)0);
    GameCanvas.fonts[0].drawString(G,new StringBuffer().append(blockX).append("").toString(),37,187,3);
    GameCanvas.sprites[1].drawFrame(G,3,161,187,(byte)0);
    GameCanvas.fonts[0].drawString(G,new StringBuffer().append(blockY).append("").toString(),139,187,3);
  }

  private static void setTopBit(int column,int row)
  {
    int cell=column+(row*4);
    board2[cell]|=(short)flagTop;
  }

  /**
   * Bottom edge of a cell: the top of the cell below, or flagRight on row 3.
   */
  private static void setEdgeBit(int column,int row)
  {
    int cell=column+(row*4);

    if(row==3)
    {
      board2[cell]|=flagRight;
    } else
    {
      board2[cell+4]|=flagTop;
    }
  }

  /**
   * Right edge of a cell: the left of the next cell, or bottomWall in column 3.
   */
  private static void setSideBit(int column,int row)
  {
    int cell=column+(row*4);

    if(column==3)
    {
      board2[cell]|=bottomWall;
    } else
    {
      board2[cell+1]|=cellSize;
    }
  }

  private static void setCornerBit(int column,int row)
  {
    int cell=column+(row*4);
    board2[cell]|=cellSize;
  }

  /**
   * Draws only the outline: one cell each of the top row, bottom row, left column and right column
   * per step.
   */
  private static void fillBlock(int column,int row,int size)
  {
    for(int k=0;k<size;k++)
    {
      setTopBit(column+k,row);

      setEdgeBit(column+k,row+size-1);
      setCornerBit(column,row+k);
      setSideBit(column+size-1,row+k);
    }
  }

  /**
   * Checks the edge below a square's bottom row. An index of 16 to 19 means the square touches the
   * bottom border, so the edge is read as flagRight on the row-3 cell above. Returns true when the
   * edge is missing.
   */
  private static boolean hasOpening(int cell)
  {
    if((cell/4)==4)
    {
      if((board2[cell-4]&flagRight)!=flagRight)
      {
        return true;
      } else
      {
        return false;
      }
    } else
    {
      if((board2[cell]&flagTop)!=flagTop)
      {
        return true;
      } else
      {
        return false;
      }
    }
  }

  /**
   * Checks the edge right of a square's last column. When the index wraps to column 0, the square
   * touches the right border, so the edge is read as bottomWall on the column-3 cell just before
   * it.
   */
  private static boolean hasLeftOpening(int cell)
  {
    if((cell%4)==0)
    {
      if((board2[cell-1]&bottomWall)!=bottomWall)
      {
        return true;
      } else
      {
        return false;
      }
    } else
    {
      if((board2[cell]&cellSize)!=cellSize)
      {
        return true;
      } else
      {
        return false;
      }
    }
  }

  /**
   * True only when all four sides of the square are fully drawn; lines crossing its inside do not
   * matter. Squares sticking out of the 4x4 grid are rejected before any cell is read.
   */
  private static boolean canPlaceBlock(int column,int row,int size)
  {
    int cell=column+(row*4);

    if((column+size>4)
     ||(row+size>4))
    {
      return false;
    }

    for(int k=0;k<size;k++)
    {
      if((board2[cell+k]&flagTop)!=flagTop)
      {
        return false;
      }
      if(hasOpening(cell+k+size*4))
      {
        return false;
      }
      if((board2[cell+k*4]&cellSize)!=cellSize)
      {
        return false;
      }
      if(hasLeftOpening(cell+size+k*4))
      {
        return false;
      }
    }

    return true;
  }

  private static int countPlacements()
  {
    int var_result=0;

    for(int size=1;size<5;size++)
    {
      for(int r=0;r<4;r++)
      {
        for(int c=0;c<4;c++)
        {
          if(canPlaceBlock(c,r,size))
          {
            var_result++;
          }
        }
      }
    }

    return(var_result);
  }

  private static void generateLayout()
  {
    labels2  =new String[1];
    labels2[0]=new String(new char[]
     {
      (char)'_', (char)'_'
     });

    board2   =new short[18];

    // The outer frame is always drawn, so countPlacements finds at least one square. Pieces of
    // side 1 to 3 lie wholly inside the grid.
    fillBlock(0,0,4);

    int pieces=randomRange(1,(difficulty2+1)*3);

    for(int i=0;i<pieces;i++)
    {
      int size=randomRange(1,3);
      int col =randomRange(0,4-size);
      int row =randomRange(0,4-size);
      fillBlock(col,row,size);
    }
  }

  private static void generateSums()
  {
    labels2  =new String[1];
    labels2[0]=new String(new char[]
    { (char)'_', (char)'_', (char)'.', (char)'_',(char)'_' });

    board2   =new short[16];

    for(int var_i=0;(var_i<12);var_i+=2)
    {
      short point=randomPoints(difficulty2);

      board2[var_i+0]=point;
    }

    board2[15]=0;

    int total=0;

    for(int i=0;i<3;i++)
    {
      int slot;

      // A non-zero factor marks a slot as taken, so the three slots differ; with six slots this
      // always ends.
      do
      {
        slot=randomRange(0,5);
      }
      while(board2[slot*2+1]!=0);

      short factor=(short)randomRange(1,3);
      total+=factor*board2[slot*2+0];
      board2[slot*2+1]=factor;
    }

    board2[13]=(short)total;

    // board2[14] adds a further random multiple of points on top of the exact sum in board2[13].
    board2[14]=
     (short)(randomPoints(difficulty2)*randomRange(1,3)+board2[13]);
  }

  private static void generateTime()
  {
    labels2  =new String[1];
    labels2[0]=new String(new char[]
     { (char)'_',(char)'_',(char)':',(char)'_',(char)'_' } );

    // Start hour and minute sit in [1] and [0], the target hour and minute in [5] and [4], as
    // checkTimeReached compares them.
    board2   =new short[15];

    board2[2]=44;
    board2[3]=80;
    board2[6]=132;
    board2[7]=80;
    board2[8]=88;
    board2[9]=180;

    // pick a start and a target time until they differ
    do
      switch(difficulty2)
      {
        // Difficulty 0 uses whole hours, 1 multiples of 15 minutes and 2 multiples of 5.
        // difficulty2 must be 0, 1 or 2 for this loop to end.
        case 0:
        {
          board2[1]=(short)randomRange(0,11);
          board2[0]=0;

          board2[5]=(short)randomRange(0,11);
          board2[4]=0;
        } break;
        case 1:
        {
          board2[1]=(short)randomRange(0,11);
          board2[0]=(short)(randomRange(0,3)*15);

          board2[5]=(short)randomRange(0,11);
          board2[4]=(short)(randomRange(0,3)*15);
        } break;
        case 2:
        {
          board2[1]=(short)randomRange(0,11);
          board2[0]=(short)(randomRange(0,3)*5);

          board2[5]=(short)randomRange(0,11);
          board2[4]=(short)(randomRange(0,3)*5);
        } break;
      }
    while(
     (board2[1]==board2[5])
      &&
      (board2[4]==board2[0])
       );
  }

  private static void generatePermutation()
  {
    board2   =new short[44];

    int tool=0;
    // (difficulty2+1)*3 distinct values are drawn from 1 to 9, so difficulty2 above 2 would need
    // more than nine.
    int[] values=new int[(difficulty2+1)*3];

    while(tool<values.length)
    {
      boolean done=false;
      while(done==false)
      {
        int newTool=randomRange(1,9);
        if(-1==indexOf(values,newTool))
        {
          values[tool]=newTool;
          tool++;
          done=true;
        }
      }
    }

    int[] sorted=new int[(difficulty2+1)*3];
    for(int var_i=0;(var_i<values.length);var_i++)
    {
      sorted[var_i]=values[var_i];
    }
    for(int i = 0;i<sorted.length;i++)
    {
      for(int j = i;j<sorted.length;j++)
      {
        if(sorted[i]>sorted[j])
        {
          int swap=sorted[i];
          sorted[i]=sorted[j];
          sorted[j]=swap;
        }
      }
    }

    int[] ranks=new int[(difficulty2+1)*3];

    for(int var_i=0;(var_i<ranks.length);var_i++)
    {
      ranks[var_i]=-1;
    }

    // A rank is the value's index in the ascending copy. Values are distinct, so the ranks run 0
    // to n-1 without repeats.
    for(int var_i=0;(var_i<ranks.length);var_i++)
    {
      if(-1==ranks[var_i])
      {
        ranks[var_i]=indexOf(sorted,values[var_i]);
      }
    }

    for(int var_i=0;(var_i<ranks.length);var_i++)
    {
      board2[var_i*4+0]=(short)values[var_i];
      board2[var_i*4+1]=(short)ranks[var_i];
      board2[var_i*4+2]=(short)(1);
    }

    // Centres three sprites in 132 pixels: width 30 gives (132-90)/4 = 10 before, between and
    // after each. The vertical gap spreads difficulty2+1 rows over 136 pixels the same way.
    board2[37]=
     (short)((132-(sprites[4].getWidth(0)*3))/4);
    board2[38]=
     (short)((136-(sprites[4].getHeight(0)*(difficulty2+1)))/(difficulty2+2));

    board2[41]=3;
    board2[42]=(short)(difficulty2);
  }

  /**
   * Builds difficulty2+1 digit places, units first, prepending each so the highest place leads.
   * Every place is non-zero: 1 to 3 ones, a five plus 0 to 3 ones, a four, or a nine. For example,
   * units VII and tens XC give "XCVII", 97.
   */
  private static void generateRoman()
  {
    board2  =new short[3];
    labels2=new String[2];

    int[][] bankVal=
     {
      { 1, 5,  4, 9 },
      { 10, 50,40,90 },
      { 100,500,400,900 },
     };

    String[][] bankRom={
     { "I", "V","IV","IX",},
     { "X", "L", "XL","XC"},
     { "C", "D", "CD","CM"},
    };

    short value=0;
    String item="";
    for(int i=0;i<difficulty2+1;i++)
    {
      switch(randomRange(0,3))
      {
        case 0:
        {
          int count=randomRange(1,3);
          value+=count*bankVal[i][0];
          item=new StringBuffer().append(repeat(bankRom[i][0],count)).append(item).toString();
        } break;
        case 1:
        {
          int count=randomRange(0,3);
          value+=bankVal[i][1]+count*bankVal[i][0];
          item=new StringBuffer().append(bankRom[i][1]).append(repeat(bankRom[i][0],count)).append(item).toString();
        } break;
        case 2:
        {
          value+=bankVal[i][2];
          item=new StringBuffer().append(bankRom[i][2]).append(item).toString();
        } break;
        case 3:
        {
          value+=bankVal[i][3];
          item=new StringBuffer().append(bankRom[i][3]).append(item).toString();
        } break;
      }
    }

    board2[2] =value;
    labels2[0]=item;
    // One underscore per digit; since no place is zero, the value always has exactly that many
    // digits.
    labels2[1]=new String();
    for(int i=0;i<difficulty2+1;i++)
    {
      labels2[1]=new
       StringBuffer().append(labels2[1]).append("_").toString();
    }
  }

  /**
   * A block above layer 0 needs a block directly beneath it.
   */
  private static boolean isUnblocked(int column,int row,int layer)
  {
    if((layer!=0)&&(blockGrid[column][row][layer-1]==false))
    {
      return false;
    }

    return true;
  }

  private static int fillLayer(int layer,int size,int max)
  {
    int var_result=0;

    for(int x=0;x<size;x++)
    {
      for(int y=0;y<size;y++)
      {
        if(isUnblocked(x,y,layer))
        {
          blockGrid[x][y][layer]=true;
          if((++var_result)>=max)
          {
            return(var_result);
          }
        }
      }
    }

    return(var_result);
  }

  private static void generateBlocks()
  {
    board2   =new short[3];
    blockGrid=new boolean[4][4][4];

    int width=randomRange(1,4);
    int depth=randomRange(1,4);

    int layers=randomRange(1,(difficulty2==0)?1:
     ((difficulty2==1)?2:4));
    int total=0;

    for(int layer=0;layer<layers;layer++)
    {
      int area=randomRange(1,width*depth);
      total+=fillLayer(layer,difficulty2+2,randomRange(1,(difficulty2+2)*(2)));

      for(int x=0;x<width;x++)
      {
        for(int z=0;z<depth;z++)
        {
          if(((((x)*(z)))<area)&&
           (randomRange(0,1)==1))
          {
            // Skipping cells already set keeps total equal to the number of true cells in
            // blockGrid.
            if((blockGrid[x][z][layer]!=true)&&(isUnblocked(x,z,layer)))
            {
              blockGrid[x][z][layer]=true;
              total++;
            }
          }
        }
      }
    }

    labels2  =new String[1];
    labels2[0]=new String(new char[]
    { (char)'_',(char)'_' }
    );
    board2[1]=(short)total;
  }

  /**
   * Twelve pieces on a 3-wide, 4-high grid, five shorts each: [0] progress, [1] direction or 5
   * when resting, [4] content. board2[65] is elapsed time.
   */
  private static void updatePieces()
  {
    boolean anim=false;
    board2[65]+=80;

    for(int var_i=0;(var_i<60);var_i+=5)
    {
      if(board2[(var_i)+1]!=5)
      {
        // A move lasts 20 updates: 50 per update until progress passes 1000.
        board2[(var_i)+0]+=10*5;
        if(board2[(var_i)+0]>10*100)
        {
          anim=true;
          board2[  (var_i)+0]=0;
          board2[(var_i)+1]=5;
        }
      }
    }

    if((board2[65]>10000)&&(anim==true))
    {
      subState=6;
      return;
    }

    if(anim)
    {
      // Three swaps after a move completes. The retry loop relies on some resting piece having a
      // resting neighbour.
      for(int step=0;step<=2;step++)
      {
        boolean endOfAnim=true;

        while(endOfAnim)
        {
          endOfAnim=true;

          int pieceIndex=randomRange(0,11);
          int newPiece  =pieceIndex;
          short dir=(short)randomRange(0,3);
          int next =-1;
          if(board2[pieceIndex*5+1]
           ==5)
          {
            for(int i=0;i<4;i++)
            {
              boolean possible=false;
              // 0 is left, 1 right, 2 the previous row, 3 the next row; the neighbour gets the
              // opposite direction.
              switch((dir+i)%4)
              {
                case 0:
                {
                  possible=((pieceIndex%3>0))
                   &&(board2[(pieceIndex-1)*5+1]
                   ==5);
                  newPiece=pieceIndex-1;
                  next    =1;
                } break;
                case 1:
                {
                  possible=((pieceIndex%3)<2)
                   &&(board2[(pieceIndex+1)*5+1]
                   ==5);
                  newPiece=pieceIndex+1;
                  next    =0;
                } break;
                case 2:
                {
                  possible=((pieceIndex/3)>0)
                   &&(board2[(pieceIndex-3)*5+1]
                   ==5);
                  newPiece=pieceIndex-3;
                  next    =3;
                } break;
                case 3:
                {
                  possible=((pieceIndex/3)<3)
                   &&(board2[(pieceIndex+3)*5+1]
                   ==5);
                  newPiece=pieceIndex+3;
                  next    =2;
                } break;
                default:
                  break;
              }

              if(possible)
              {
                dir=(short)((dir+i)%4);
                endOfAnim=false;
                break;
              }
            }
          }

          if(endOfAnim==false)
          {
            board2[pieceIndex*5+1]=dir;
            board2[newPiece  *5+1]=(short)next;
            short tmp=board2[pieceIndex*5+4];
            board2[pieceIndex*5+4]=board2[newPiece*5+4];
            board2[newPiece*5+4]=tmp;
          }
        }
      }
    }
  }

  private static void advanceTimers()
  {
    for(int var_i=0;(var_i<36);var_i+=4)
    {
      if(board2[var_i+3]>=0)
      {
        board2[var_i+3]+=10*8;
      }
    }
  }

  /**
   * Returns s unchanged when s or from is empty. replaceAll("a-b-c","-","+") gives "a+b+c"; the
   * substring end reduces to idx1.
   */
  private static String replaceAll(String s,String from,String to)
  {
    if(s.length() == 0)
    {
      return(s);
    }

    int fromLength=from.length();
    if(fromLength==0)
    {
      return(s);
    }

    StringBuffer buffer=new StringBuffer();
    int idx1;
    while((idx1=s.indexOf(from))!=-1)
    {
      if(idx1!=0)
      {
        buffer.append
         (new StringBuffer().append(s.substring(0,idx1-fromLength+from.length())).append(to).toString());
      } else
      {
        buffer.append(to);
      }
      s=s.substring(idx1+fromLength);
    }
    buffer.append(s);
    return buffer.toString();
  }
}
