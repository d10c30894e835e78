/**
 * A hittable object driven by its state in attributes[3], with hit points in stats[2] and their
 * maximum in stats[3]. takeHit lowers hit points and picks a hurt state by damage tier. hurtState
 * moves that to a matching lower state once isOffsetZero holds. deathState rolls for drops and
 * summons, then moves to state 7 and sets paused. Once paused, setState ignores every call and
 * canBeHit returns false, so the object stays in state 7, where tick keeps applying its animation
 * offset.
 */
public final class CastSkill extends GameObject {
  public boolean fired = false;
  public boolean paused;

  public final void updateLogic() {
    // Both the current and the maximum hit points start from attributes[15].
    stats = new short[14];
    stats[3] = stats[2] = attributes[15];
    setState(attributes[7]);
  }

  public final void setState(short state) {
    if (paused) {
      return;
    }
    super.setState(state);
  }

  public final boolean dispatchState() {
    if (tryUpdate()) {
      return false;
    }

    // States 1, 3 and 5 are the hurt tiers set by takeHit, 6 is dying and 7 is the paused end
    // state.
    switch (attributes[3]) {
    case 1:
    case 3:
    case 5:
    {
      hurtState();
      break;
    }
    case 6:
    {
      deathState();
      break;
    }
    case 7:
    {
      tick();
      break;
    }
    }

    return false;
  }

  public final void onStateChanged() {
    super.setFrame(STATE_SPRITES[attributes[3]][0]);
  }

  public final void setDirection(short data) {
    // attributes[15] is also the slot updateLogic reads hit points from.
    attributes[15] = data;
    onStateChanged();
  }

  public final boolean canBeHit() {
    if (paused) {
      return false;
    } else {
      return attributes[3] != 6 && attributes[3] != 8 && !hasFlag(8192);
    }
  }

  public final boolean takeHit(GameObject obj, int amount) {
    if (attributes[3] == 6 || attributes[3] == 8) {
      return false;
    }
    addHp(-(obj.getAttack() + amount));
    if (stats[2] > 0) {
      // Picks a hurt state from the fraction of hit points lost: with a maximum of 90 and 60 left,
      // 3*30/90 is 1, giving state 1+1*2 = 3; with 20 left, 3*70/90 is 2, giving state 5.
      setState((short) (1 + (short) (3 * (stats[3] - stats[2])
              / stats[3]) * 2));
    } else {
      setState((short) 6);

      // attributes[5] is saved before Skill.spawnPattern and restored afterwards, so this object
      // keeps its value whatever that call writes there.
      short scriptId = attributes[5];
      Skill.spawnPattern(attributes[16], this);
      attributes[5] = scriptId;
    }

    return true;
  }

  public final void applyFaceDirection() {
    attributes[16] = facing;
  }

  public final void hurtState() {
    if (isOffsetZero()) {
      if (stats[2] > 0) {
        // Uses the same tier but one lower, so hurt state 3 settles to 2 and 5 to 4; with no hit
        // points left it moves to state 8.
        setState((short) (0 + (short) (3 * (stats[3] - stats[2])
                / stats[3]) * 2));
      } else {
        setState((short) 8);
      }
    }
  }

  public final void deathState() {
    if (isEventFrame() && isFrameInRange())
      attackNearby();

    if (isOffsetZero()) {
      // destroyed: spawn the linked objects
      if (stats[2] <= 0) {
        // idx sets each summon's x offset: after a consumable drop the first summon sits 4 units
        // right of this object and the second 8; without one the first sits at its own x.
        int idx = -1;
        short bonus = Game.players[0].stats[32];
        GameObject template;
        // The consumable drop chance is attributes[18] plus the first player's stats[32];
        // attributes[17] selects the consumable and a negative value disables it.
        if (GameUtil.rollPercent(attributes[18] + bonus)
                && (template = Game.findObject(Enemy3.DROP_INDEX)) instanceof Enemy3
                && attributes[17] >= 0) {
          idx++;
          Enemy3 perkProjectile;
          if ((perkProjectile = (Enemy3) Game.cloneObject(template, false)) != null) {
            perkProjectile.setPosition((short) (attributes[8] + 0), attributes[9]);
            perkProjectile.attributes[7] = GameData.consumableStats[attributes[17]][0];
            perkProjectile.stats[14] = 2;
            perkProjectile.stats[15] = attributes[17];
            Player2.drops.addElement(perkProjectile);
          }
        }

        GameObject skillTemplate;
        Enemy3 skillProjectile;
        if (GameUtil.rollPercent(attributes[20]) && attributes[19] != -1
                && (skillTemplate = Game.findObject(Enemy3.DROP_INDEX)) instanceof Enemy3
                && (skillProjectile = (Enemy3) Game.cloneObject(skillTemplate, false)) != null) {
          skillProjectile.setPosition(attributes[8], attributes[9]);
          skillProjectile.attributes[7] = GameData.equipmentStats[attributes[19]][0];
          skillProjectile.stats[14] = 1;
          skillProjectile.stats[15] = attributes[19];
          Player2.drops.addElement(skillProjectile);
        }
        
        if (GameUtil.rollPercent(attributes[26]) && attributes[25] != 0) {
        	for (int i = 0; i < attributes[25]; ++i) {
          	GameObject summonTemplate;
          	if ((summonTemplate = Game.findObject(Enemy3.JUMPER_INDEX)) instanceof Jumper) {
          		idx++;
          		Jumper jumper;
          		if ((jumper = (Jumper) Game.cloneObject(summonTemplate, false)) != null) {
          			jumper.setPosition((short) (attributes[8] + idx * 4), attributes[9]);
          			Player2.drops.addElement(jumper);
          		}
          	}
          }
        }
      }

      // setState must come before paused is set, since it ignores calls once paused.
      setState((short) 7);
      paused = true;
      clearFlag(16);
      clearFlag(8);
      setFlag(16384);
    }
  }
  
  public final void tick() {
    applyAnimationOffset();
  }

  public final boolean attackNearby() {
    boolean hit = false;

    // The player takes 100 extra damage and state 23 plus the attack type, enemies 200 and state
    // 13 plus the attack type, other CastSkill objects 200 with no state change.
    short[] box = getCollisionBox();
    if (Game.player != null && !Game.player.hasFlag(8192)) {
      if (Game.player.canBeHit() && isInSameLane(Game.player)
              && GameUtil.rectsIntersect(box, Game.player.getDrawBox())) {
        Game.player.heading = compareGreater(Game.player.attributes[8], attributes[8]);
        Game.player.setState(
                (short) (23 + getAttackType()));
        Game.player.takeHit(this, 100);
        hit = true;
      }
    }

    for (int i = 0; i < Game.objectCount; i++) {
      GameObject target = Game.findObject(Game.objectSlots[i]);
      if (target != null && !target.hasFlag(8192)) {
        if (target.canBeHit()
                && isInSameLane(target)
                && GameUtil.rectsIntersect(box, target.getDrawBox())) {
          if (target instanceof Enemy) {
            target.heading = compareGreater(target.attributes[8],
                    attributes[8]);
            target.setState((short) (13 + getAttackType()));
            target.takeHit(this, 200);
            hit = true;
          }
          if (target instanceof CastSkill) {
            target.heading = compareGreater(target.attributes[8], attributes[8]);
            target.takeHit(this, 200);
            hit = true;
          }
        }
      }
    }

    return hit;
  }

  public static final short[][] STATE_SPRITES = {{0},{1},{2},{3},{4},{5},{6},{7}};

  public final byte[][] getFrameTable() {
    return null;
  }
}
