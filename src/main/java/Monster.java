/*
 * A GameObject that maps its state value to a sprite frame, paints its animation with a flip taken
 * from attributes[16] or flag 1, and in state 100 walks toward targetX/targetY. updateLogic resets
 * stats and stores the flip; dispatchState runs moveToTarget only when tryUpdate returns false.
 * moveToTarget closes the x distance before the y distance, snaps onto the target once passed, and
 * returns to state 0 facing endDirection on arrival or after four blocked moves. It never accepts
 * hits and has no frame table.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends GameObject {
   /**
    * Rows are indexed by state in onStateChanged, column 0 being the frame; state 100 borrows row
    * 1, and any other state above 14 would be out of range.
    */
   public static final short[][] SPRITE_INDEX = new short[][]{new short[]{0}, new short[]{1}, new short[]{0}, new short[]{3}, new short[]{4}, new short[]{5}, new short[]{6}, new short[]{7}, new short[]{8}, new short[]{10}, new short[]{11}, new short[]{12}, new short[]{13}, new short[]{14}, new short[]{15}};
   /**
    * Direction codes set by moveToTarget: 1 when x is below target, 0 when above, 3 when y is
    * below, 2 when above.
    */
   public byte direction = 0;

   public final void updateLogic() {
      // Replaces stats with a fresh 14-slot array each call, so only slot 1 (speed) is nonzero
      // afterwards.
      this.stats = new short[14];
      this.stats[1] = (short)this.getSpeedX();
      if(this.attributes.length > 16) {
         // Stores the inverse of flag 1 so paint, which reads flipped as attributes[16] == 0,
         // flips exactly when flag 1 is set.
         if(this.hasFlag(1)) {
            this.attributes[16] = 0;
         } else {
            this.attributes[16] = 1;
         }
      }

   }

   public final boolean dispatchState() {
      // On event frames a nonzero step speed overrides the speed set in updateLogic.
      if(this.isEventFrame() && this.getStepSpeed() != 0) {
         this.stats[1] = (short)this.getStepSpeed();
      }

      if(this.tryUpdate()) {
         return false;
      } else {
         switch(this.attributes[3]) {
         // State 100 falls through to default, so dispatchState returns false in every case.
         case 100:
            this.moveToTarget();
         default:
            return false;
         }
      }
   }

   public final void onStateChanged() {
      if(this.attributes[3] == 100) {
         super.setFrame(SPRITE_INDEX[1][0]);
      } else {
         super.setFrame(SPRITE_INDEX[this.attributes[3]][0]);
      }

   }

   public final boolean takeHit(GameObject other, int mode) {
      return false;
   }

   public final boolean canBeHit() {
      return false;
   }

   public final byte[][] getFrameTable() {
      return null;
   }

   public final void paint(Graphics graphics, int x, int y) {
      AnimationData animation;
      if((animation = this.getAnimation()) != null) {
         boolean flipped;
         if(this.attributes.length > 16) {
            flipped = this.attributes[16] == 0;
         } else {
            flipped = this.hasFlag(1);
         }

         animation.drawParts(graphics, this.attributes[7], this.frameOffset[0], x, y, flipped);
         // Flag 8192 suppresses the selection marker, drawn 50 pixels above the anchor.
         if(!this.hasFlag(8192)) {
            this.paintSelection(graphics, x, y - 50);
         }

      }
   }

   public final void moveToTarget() {
      // Starts at 1 so the result is still a valid code when the position already equals the
      // target.
      this.direction = 1;
      if(this.attributes[8] < this.targetX) {
         this.direction = 1;
      } else if(this.attributes[8] > this.targetX) {
         this.direction = 0;
      } else if(this.attributes[9] < this.targetY) {
         this.direction = 3;
      } else if(this.attributes[9] > this.targetY) {
         this.direction = 2;
      }

      // Compares with attributes[15] so setDirection runs only on a real change.
      if(this.direction != this.attributes[15]) {
         this.setDirection(this.direction);
      }

      this.facing = this.getDirectionSide(this.direction);
      this.applyFaceDirection();
      // Walking toward a target always uses step speed 8.
      this.stats[1] = 8;
      // stuckCount is never reset here, so failed moves accumulate across calls until four stop
      // the walk.
      if(!this.moveAndCollide(this.attributes[15], 0, 0)) {
         ++this.stuckCount;
      }

      // Snap to the target once the step has passed it.
      switch(this.attributes[15]) {
      case 0:
         if(this.worldX < this.targetX) {
            this.attributes[8] = this.targetX;
         }
         break;
      case 1:
         if(this.worldX > this.targetX) {
            this.attributes[8] = this.targetX;
         }
         break;
      case 2:
         if(this.worldY < this.targetY) {
            this.attributes[9] = this.targetY;
         }
         break;
      case 3:
         if(this.worldY > this.targetY) {
            this.attributes[9] = this.targetY;
         }
      }

      // Stop after arriving or after being blocked four times.
      if(this.stuckCount >= 4 || this.attributes[8] == this.targetX && this.attributes[9] == this.targetY) {
         this.setState((short)0);
         this.setDirection(this.endDirection);
         this.facing = this.getDirectionSide(this.endDirection);
         this.applyFaceDirection();
         // Flag 2048 marks a pending move; clearing it ensures pendingMoves drops only once per
         // finished walk.
         if(this.hasFlag(2048)) {
            this.clearFlag(2048);
            --this.pendingMoves;
         }
      }

   }
}
