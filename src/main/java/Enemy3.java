import javax.microedition.lcdui.Graphics;

// Sequence: rising (state 1) -> idle (state 0) -> fade out by blinking (state 2) -> removed
public class Enemy3 extends GameObject
{
	public static int DROP_INDEX;
	public static int JUMPER_INDEX;
	public Hero weapon;
	public int velocity;
	public int acceleration;
	public int landingY;
	public static Item droppedItem;
	public short age = 0;

	static
	{
		DROP_INDEX = 26;
		JUMPER_INDEX = 27;
	}

	public final boolean canBeHit()
	{
		return false;
	}

	public final byte[][] getFrameTable()
	{
		return null;
	}

	/**
	 * Sets up a new drop. It copies the two values that pickUp counts with, then starts the drop
	 * in idle state 0.
	 */
	public void updateLogic()
	{
		this.stats = new short[16];
		//Copy data over
		this.stats[14] = this.attributes[15];
		this.stats[15] = this.attributes[16];
		//Set priority
		setPriority((short)0);
		//Start in state 0
		this.attributes[3] = 0;
	}

	/**
	 * Clamps the point to the map. A point in the two-tile band just outside the 240-pixel view is
	 * moved half a tile inside it, and a blocked point is moved to a free neighbour. E.g. with
	 * 16-pixel tiles, x = -5 becomes 8.
	 */
	public final void setPosition(short x, short y)
	{
		//Keep in boundaries
		if(x < 0)
			x = (short)(Game.map.tileWidth>>1);
		if(x > Game.map.pixelWidth)
			x = (short)(Game.map.pixelWidth - (Game.map.tileWidth>>1));

		if(y < 0)
			y = (short)(Game.map.tileHeight>>1);
		if(y > Game.map.pixelHeight)
			y = (short)(Game.map.pixelHeight - (Game.map.tileHeight>>1));

		byte tileWidth = Game.map.tileWidth;
		byte tileHeight = Game.map.tileHeight;

		//Keep away from the left and right screen edges
		if(x <= Game.cameraX && x > (Game.cameraX - (tileWidth<<1)))
			x = (short) (Game.cameraX + (tileWidth >> 1));
		else if(x >= (Game.cameraX + 240) && x < (Game.cameraX + 240 + (tileWidth<<1)))
			x = (short) (Game.cameraX + 240 - (tileWidth >> 1));

		//Keep from spawning in unwalkable areas; 3x3 grid to check for walkable areas
		if(Game.map.isBlocked(x, y))
		{
			short originalX = x;
			short originalY = y;
			// The search starts at the lower-right neighbour, walks left along each row and then
			// moves up a row, skipping the centre. The break leaves x and y on the first free
			// cell.
			x += tileWidth;
			y += tileHeight;
			boolean found = false;
			int i = 0;
			int j = 0;
			for(i = 0; i < 3; i++)
			{
				for(j = 0; j < 3; j++)
				{
					if(!(i == 1 && j == 1))
					{
						if(!Game.map.isBlocked(x, y))
						{
							found = true;
							break;
						}
					}
					x-= tileWidth;
				}
				if(found)
					break;
				else
				{
					y-= tileHeight;
					x = (short) (originalX + tileWidth);
				}
			}
			//No walkable neighbour: keep the original position
			if(!found)
			{
				x = originalX;
				y = originalY;
			}
		}
		// clearTarget ends with setState(1), so every placed drop starts by rising.
		super.setPosition(x,y);
		setFlag(8);
		setFlag(16);
		clearTarget(2,2,10);
	}

	public void onStateChanged()
	{
		switch(this.attributes[3])
		{
			default:
				break;

			case 0:
				this.attributes[4] = 0;
				break;

			// Negative velocity moves up; acceleration 2 per tick slows the drop and then brings
			// it back down. Starting at -14 it stops after 7 ticks and is back at landingY after
			// about 14.
			case 1:
				//Spawned; reset timer
				this.age = 0;
				//Start moving upwards with a random speed
				velocity = -18 + GameUtil.randomBelow(9);
				//Until it reaches a certain Y; deaccelerate nicely
				acceleration = 2;
				//Save the inital Y so we know when to stop
				landingY = this.attributes[9];
				this.attributes[4] = 100;
				break;

			case 2:
				//Let dispatchState take care of it
				break;
		}
	}

	public final void setState(short newState)
	{
		super.setState(newState);
	}

	public void pickUp(Hero hero)
	{
		boolean created = false;
	 	// Only the values 0 and 1 after the decrement hand anything out. The flag change below
	 	// happens only when something was actually given.
	 	this.stats[14]--;
		if(this.stats[14] == 0)
		{
			droppedItem = Item.create((short)0, this.stats[15]);
			Game.players[0].addEquipment(droppedItem, true);
			created = true;
		}
		else if(this.stats[14] == 1)
		{
			droppedItem = Item.create((short)1, this.stats[15]);
			created = Game.players[0].addItem(droppedItem, true);
			if(this.stats[15] != 8 && this.stats[15] != 9)
				Game.players[0].useItem(droppedItem);
		}
		if(created)
		{
			clearFlag(16);
			clearFlag(8);
			setFlag(8192);
		}
	}

 	public final void clearTarget(int subStateFilter, int tileWidth, int tileHeight)
	{
		if(this.weapon != null)
			this.weapon = null;
		setFlag(16);
		setState((short)1);
	}

 	public final boolean collidesWith(GameObject other)
 	{
 		//don't register any collision if not in main state
 		if(this.attributes[3] == 0)
 		{
 			// Only idle drops collide, by testing the other object's point against this draw box.
 			if (GameUtil.isPointInRect(other.attributes[8], other.attributes[9], getDrawBox()))
 				return true;
 		}
 		return false;
 	}

 	public boolean dispatchState()
 	{
 		this.age++;
 		// After 400 ticks a drop in any state but 2 starts fading; a drop already in state 2 is
 		// not restarted.
 		if(this.age >= 400 && this.attributes[3] != 2)
 		{
 			setState((short)2);
 			return false;
 		}
 		switch(this.attributes[3])
 		{
 			default:
 				break;

 			case 0:
 				break;

 			// A step that would take y below 0 is skipped, but velocity still grows. If the first
 			// step is skipped, y already equals landingY and the drop goes idle at once.
 			case 1:
 				//Rising
 				if(this.attributes[9] + velocity >= 0)
 				{
 					this.attributes[9] += velocity;
 				}
 				velocity += acceleration;
 				if(this.attributes[9] >= landingY)
 				{
 					//Force adjust
 					this.attributes[9] = (short) landingY;
 					//Go back to idle
 					setState((short)0);
 				}
 				break;

 			// Removal waits until more than 10 fade ticks have passed and the offset is zero. Only
 			// the first entry in drops with the same hashCode is taken out.
 			case 2:
 				//Make it fade nicely out
				if((this.turnCount++ > 10))
				{
					if(this.isOffsetZero())
					{
						clearFlag(16);
						clearFlag(8);
						setFlag(8192);
						int i = 0;
						while(i < Player2.drops.size())
						{
							Enemy3 drop = (Enemy3) Player2.drops.elementAt(i);
							if(drop != null)
							{
								if(drop.hashCode() == this.hashCode())
								{
									Player2.drops.removeElementAt(i);
									break;
								}
							}
							i++;
						}
					}
				}
 				break;
 		}
 		return false;
 	}

	public void paint(Graphics graphics, int x, int y)
	{
		switch(this.attributes[3])
		{
			default:
				break;

			case 0:
				super.paint(graphics, x, y);
 				break;

			case 1:
				super.paint(graphics, x, y);
 				break;

			case 2:
				// Drawn on one tick in three, which makes it blink.
				if(turnCount%3 == 0)
					super.paint(graphics, x, y);
 				break;

			case 3:
 				break;
		}
	}

	public final void deathState()
	{

	}
}
