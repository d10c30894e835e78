/*
 * A mission object that holds up to 127 target object ids and drives them each turn. updateLogic
 * rebuilds stats from attributes, converting times to frame counts; enter reads those values, so
 * it must come after updateLogic, then resets counters, starts the countdowns and activates
 * immediate targets. dispatchState, while flag 8 is set, triggers waiting targets, counts down the
 * two timers and uses updatePhase to choose success or failure, after which an ending countdown in
 * stats[23] retires the mission. computeRewardTier turns the player's combo, time and damage into
 * a tier using thresholds copied into stats.
 */
import javax.microedition.lcdui.Graphics;

public final class MissionTask extends GameObject {
    // 进入任务时清零
    public static int completedCount;

    private short count;
    // 目标ID
    private short[] targets = new short[127];
    public final void addTarget(GameObject target) {
        // The target is recorded by its attributes[1] id and looked up again through
        // Game.findObject.
        short id = target.attributes[1];  // 对象属性
        // Targets beyond the 127th are dropped without notice.
        if(count < 127) {
            targets[count++] = id;
        }
    }

    private boolean allTargetsDone() {
        // A mission with no targets is never complete.
        if( count == 0 ) return false;
        for(int i = 0; i < count; ++i) {
            GameObject target = Game.findObject(targets[i]);
            if( target == null ) continue;
            // A found target blocks completion while it has flag 512 but not flag 8192.
            if( !target.hasFlag(8192) && (target.hasFlag(512) ) ) {
                return false;
            }
        }
        return true;
    }

    public byte phase;  // 任务阶段
    /**
     * Phase 0 means all targets are done, 1 that the stats[17] timer ran out (stats[20] reached
     * 0), 2 the same for stats[18]/stats[21]; the first match wins, and -1 returns false.
     */
    public final boolean updatePhase() {
        phase = -1;
        if( allTargetsDone() ) {
            phase = 0;
            
        } else if( stats[17] > 0 && stats[20] == 0 ) {
            phase = 1;
        } else if( stats[18] > 0 && stats[21] == 0 ) {
            phase = 2;
        }
        return phase != -1;
    }

    public final void enter() {
        // 重置计数
        completedCount = 0;
        turnCount = 0;
        // Reloads both countdowns from their starting lengths.
        stats[20] = stats[17];
        stats[21] = stats[18];
        // 展示内容
        Game.playCue(getHitBox(),15);

        int cameraMode = 14;
        int follow = stats[15];
        if( follow == 1 ) cameraMode = 15;
        Game.setCameraMode(cameraMode);

        for(int i = 0; i < count; ++i) {
            GameObject target = Game.findObject(targets[i]);
            if( target == null || target.hasFlag(8192) ) continue;
            // Only trigger type 0 starts at once; other types wait for triggerTargets.
            if(target.attributes[17] == 0) {
                target.setRunFlags();
            }
        }
        setRunFlags();

        Game.currentMission = this;
        Game.player.missionFrames = 0;
        Game.player.damageTaken =0;
        Game.player.bestCombo =0;
        Game.player.bannerTick = 0x31;
    }

    public final void updateLogic() {
        // 构建零时数据
        stats = new short[39];
        stats[14] = attributes[15];
        stats[15] = attributes[16];
        stats[16] = attributes[17];
        // Converts to frames: 10 * 1000 / a frameDelay of 50 gives 200; the cast truncates to 16
        // bits.
        stats[17] = (short)((attributes[18] * 1000) / Game.frameDelay);
        stats[18] = (short)((attributes[19] * 1000) / Game.frameDelay);
        stats[19] = attributes[20];
        stats[22] = (short)((attributes[21] * 1000) / Game.frameDelay);

        // 复制评定等级数据
        for( int i = 0; i < 12; ++i ) {
            // Three reward tiers of four values each (score threshold, energy, item, equipment) at
            // 24, 28 and 32.
            stats[24 + i] = attributes[22 + i];
        }
    }

    public final boolean canBeHit() {
        return false;
    }

    public final void onStateChanged() {
        // 任务不支持事件状态
    }
    
    public final void paint(Graphics g, int x, int y) {
        return;
    }

    public final byte[][] getFrameTable() {
        return null;
    }
    
    public final boolean dispatchState() {
        if(!hasFlag(8)) return false;

        ++turnCount;

        // When tryUpdate returns true, nothing else runs this turn.
        if( tryUpdate() ) return false;

        triggerTargets( false );
        // A positive stats[23] is the ending countdown; at 0 the mission optionally sets enemy
        // targets to state 12, stops running, sets flag 8192 and returns true.
        if( stats[23] > 0 ) {   // 正在游戏结束
            --stats[23];
            if( stats[23] == 0 ) {  // 结束
                if( stats[16] == 1 ) {
                    for(int i = 0; i < count; ++i) {
                        GameObject target = Game.findObject(targets[i]);
                        if( target == null || target.hasFlag(8192) ) continue;
                        if( target instanceof Enemy ) {
                            target.setState((short) 12);
                        }
                    }
                }
                clearRunFlags();
                setFlag(8192);
                return true;    // 退出处理
            }
            return false;
        }
        // Both timers stop at 0, which is what updatePhase tests.
        if( stats[20] > 0 ) --stats[20];
        if( stats[21] > 0 ) --stats[21];

        if( updatePhase() ) { // 任务完成或失败条件判断
            // An escape mission that succeeds restarts the current level rather than starting the
            // ending countdown.
            boolean isEscape = attributes.length > 34 && attributes[34] == 1;
            if( isEscape && phase == 0 ) {
                ++completedCount;
                Game.startLevel(Game.levelIndex);
                TileMap.updateScrollMode(Game.levelIndex);
                Game.player.resetState();
                
                Player2.drops.removeAllElements();
                return false;
            }
            // The ending countdown lasts stats[22] turns, at least 1.
            if( stats[22] <= 0 ) {
                stats[23] = 1;
            } else {
                stats[23] = stats[22];
            }

            setFlag(16384);
        }
        return false;
    }
    
    public final void computeRewardTier() {
        // Three parts, each worth 0 to 50, give a total from 0 to 150.
        int score = 0;
        // 回合
        if( Game.players[0].bestCombo >= 500 ) score = 50;
        else if( Game.players[0].bestCombo >= 200 ) score = 30;
        else if( Game.players[0].bestCombo >= 100 ) score = 20;
        else if( Game.players[0].bestCombo >= 50 ) score = 10;
        // 时间
        int seconds = (int)(Game.players[0].missionFrames * Game.frameDelay / 1000L);
        if( seconds >= 240 ) score += 0;
        else if( seconds >= 180 ) score += 10;
        else if( seconds >= 120 ) score += 20;
        else if( seconds >= 60 ) score += 30;
        else score += 50;

        // Damage as a percentage of stats[3]; 150 damage against 100 gives 150%, which adds 10.
        int damagePercent = Game.players[0].damageTaken * 100 / Game.players[0].stats[3];
        if( damagePercent >= 200 ) score += 0;
        else if( damagePercent >= 100 ) score += 10;
        else if( damagePercent >= 50 ) score += 20;
        else if( damagePercent > 0 ) score += 30;
        else if( damagePercent == 0 ) score += 50;

        // 判断等级
        if( score >= stats[32] ) {
            GameFrame.battleLevel = 3;
            GameFrame.rewardEnergy = stats[33];
            GameFrame.rewardItemId = stats[34];
            GameFrame.rewardEquipId = stats[35];
        } else if( score >= stats[28] ) {
            GameFrame.battleLevel = 2;
            GameFrame.rewardEnergy = stats[29];
            GameFrame.rewardItemId = stats[30];
            GameFrame.rewardEquipId = stats[31];
        } else if( score >= stats[24] ) {
            GameFrame.battleLevel = 1;
            GameFrame.rewardEnergy = stats[25];
            GameFrame.rewardItemId = stats[26];
            GameFrame.rewardEquipId = stats[27];
        }
    }

    /**
     * attributes[17] selects the trigger: 1 when the player box overlaps the target, 2 when the
     * object named by attributes[19] has flag 8192, 3 after enough turns, 4 when that object's
     * stats[2] falls below attributes[18]. Finished targets and those already flagged 8 or 16 are
     * skipped, and forImmediateOnly limits the pass to type 1.
     */
    public final void triggerTargets(boolean forImmediateOnly) {
        for(int i = 0; i < count; ++i) {
            GameObject target = Game.findObject(targets[i]);
            if( target == null || target.hasFlag(8192) ) continue;
            if( target.hasFlag(8) || target.hasFlag(16) ) continue;
            if( forImmediateOnly && target.attributes[17] != 1 ) continue;
            
            switch(target.attributes[17]) {
                case 1 :
                    if( GameUtil.rectsIntersect(Game.playerBox, target.getHitBox()) ) {
                        target.setRunFlags();
                    }
                    break;
                case 2 :
                    GameObject dependency = Game.findObject( target.attributes[19] );
                    if( dependency != null && dependency.hasFlag( 8192 ) ) {
                        target.setRunFlags();
                    }
                    break;
                case 3 :
                    // attributes[18] = 3 gives 3 * 1000 / 50 = 60 turns.
                    if( turnCount >= (target.attributes[18] * 1000 / 50) ) target.setRunFlags();
                    break;
                case 4 :
                    dependency = Game.findObject( target.attributes[19] );
                    if( dependency != null && dependency.stats[2] < target.attributes[18] ) target.setRunFlags();
                    break;
            }
        }
    }
}
