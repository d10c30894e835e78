/*
 * Plays frame animations described by an AnimationData. start picks an action and resets the
 * sequence position, update advances elapsed ticks and steps the sequence forward or backward once
 * a frame's duration is reached, and computeParams refreshes frameParams from the current frame's
 * two segment ranges. draw decodes each packed part record of a frame into a sprite frame, offset
 * and transform, mirroring them when flipped; drawWithOverrides remaps part slots first. The flags
 * bits are read by both start and update, so reverse (2) or pause (1) must be set before start for
 * it to choose the last frame or the paused counter.
 */
import javax.microedition.lcdui.Graphics;

// 帧动画播放控制基类
public abstract class AnimationPlayer {
    // 帧动画数据
    public AnimationData data;
    // 当前动作ID，时间间隔，动作序列ID
    public int actionId;
    public int elapsed;
    public int sequenceIndex;
    public int pending;
    // 动画朝向，-1 时水平翻转参数
    public int direction;

    // 当前动作的几个参数，与样式图片相关，段1(左-右-中)，段2(左-右-中)
    public short[] frameParams = new short[12];

    // 通用标识：1 暂停，2 逆向播放，4 播放结束，8 结束后停止
    public int flags;
    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final boolean hasFlag( int flag ) {
        // True only when every bit of the mask is set, so a combined mask such as 3 needs both
        // pause and reverse.
        return (flags & flag) == flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public AnimationPlayer(AnimationData data) {
        this.data = data;
    }

    public final boolean start(int actionId) {
        if( actionId < 0 ) return false;
        this.actionId = actionId;

        // 逆向播放从最后一帧开始
        if(hasFlag(2)) {
            // cellLengths holds the number of sequence entries for each action, so this is the
            // last entry.
            sequenceIndex = data.cellLengths[this.actionId] - 1;
        }else {
            sequenceIndex = 0;
        }
        if(hasFlag(1)) {
            // Starting at -1 keeps a paused animation on its frame even when the frame's threshold
            // is 0, since update never adds to elapsed while paused and -1 < 0.
            elapsed = -1;
        }else {
            elapsed = 0;
        }

        // 清除结束标识
        clearFlag(4);
        // Must follow the actionId and sequenceIndex assignments, because computeParams reads
        // both.
        computeParams();
        return true;
    }

    // 计算参数
    public final void computeParams() {
        // 通过动作、序列获取段1和段2的部件子帧
        short[] v1 = getFrameValues((byte)1, actionId, sequenceIndex);
        // v1 and v2 are static buffers shared by every player, so their values must be copied into
        // frameParams before another getFrameValues call of the same type.
        short[] v2 = getFrameValues((byte)2, actionId, sequenceIndex);

        // 计算参数
        setParam( 1, v1[1] );
        setParam( 3, v1[3] );
        setParam( 5, v2[1] );
        setParam( 7, v2[3] );

        // Vertical midpoint, unaffected by direction; v1[1]=10 and v1[3]=30 give 20.
        setParam( 11, (v1[1] + v1[3]) >> 1 );
        // 判断是正向还是逆向
        if (direction == -1 ) {
            setParam( 0, -v1[2] );
            setParam( 2, -v1[0] );
            setParam( 4, -v2[2] );
            setParam( 6, -v2[0] );

            setParam( 8, -v1[2] );
            setParam( 9, -v1[0] );

            // Negated horizontal midpoint; with the values above (12 + -8) >> 1 = 2, stored as -2.
            setParam( 10, -((v1[2] + v1[0]) >> 1) );
        } else {
            setParam( 0, v1[0] );
            setParam( 2, v1[2] );
            setParam( 4, v2[0] );
            setParam( 6, v2[2] );

            setParam( 8, v1[2] );
            setParam( 9, v1[0] );

            setParam( 10, (v1[2] + v1[0]) >> 1 );
        }
    }

    public final void setParam(int n, int v) {
        // The value is truncated to 16 bits.
        frameParams[n] = (short) v;
    }

    private static short[] bufferA = new short[4];
    private static short[] bufferB = new short[4];

    public final short[] getFrameValues(byte type, int actionId, int sequenceIndex) {
        // 顺序数据内容
        int frameId = data.cellInfo[data.cellStarts[actionId] + (sequenceIndex << 1)];
        frameId = (frameId >> 0) & 0x3ff;

        switch(type) {
            case 1 :
                // segmentIndex holds two unsigned bytes per frame, primary then secondary, each
                // selecting a block of four shorts; byte 3 gives offset 12.
                int offsetA = (data.segmentIndex[frameId << 1] & 0xff) << 2;
                System.arraycopy(this.data.rangesPrimary, offsetA, bufferA, 0, 4);
                return bufferA;
            case 2 :
                int offsetB = (data.segmentIndex[(frameId << 1) + 1] & 0xff) << 2;
                System.arraycopy(this.data.rangesSecondary, offsetB, bufferB, 0, 4);
                return bufferB;
        }
        // Only types 1 and 2 return data; computeParams uses nothing else.
        return null;
    }

    /**
     * 绘制动画
     * 
     * @param g
     *            Graphics绘图对象
     * @param actionID
     *            动作索引
     * @param sequenceIndex
     *            顺序索引
     * @param x
     *            　X坐标
     * @param y
     *            　Y坐标
     * @param flip
     *            　翻转
     * @param override
     *            　颜色替换
     */
    public final void drawWithOverrides(Graphics g, int actionID, int sequenceIndex, int x, int y, boolean flip,
            short[] override) {
        // Each entry's high byte picks an alternate slot (0 keeps the base slot) and its low byte
        // is the index passed to copyFrom; 0x0205 uses alternateSlots[part][1] with index 5.
        short[] vect = override == null ? data.defaultIndices : override;
        for (int part = 0; part < data.entryCount; ++part) {
            int overIndex = (vect[part] >> 8) & 0xff;
            int newIndex = vect[part] & 0xff;
            
            data.currentIndices[part] = overIndex == 0 ? data.baseIndices[part] : data.alternateSlots[part][overIndex - 1];

            // The chosen partTable entry is refilled from the base entry, so when no alternate is
            // chosen the entry copies from itself.
            AnimationData.partTable[data.currentIndices[part]].copyFrom(AnimationData.partTable[data.baseIndices[part]], newIndex);
        }
        draw(g, actionID, sequenceIndex, x, y, flip);
    }
    
    public final void draw(Graphics g, int actionId, int sequenceIndex, int x, int y, boolean flip) {
        // 顺序数据内容
        int frameId = data.cellInfo[data.cellStarts[actionId] + (sequenceIndex << 1)];
        frameId = (frameId >> 0) & 0x3ff;

        // The frame's parts are the segmentLengths[frameId] consecutive part records starting at
        // segmentStarts[frameId].
        for( int i = 0; i < data.segmentLengths[frameId]; ++i ) {
            // 数据对应的序列帧项
            int partId = data.segmentStarts[frameId] + i;
            
            // 精灵
            int frameRef = (data.partRecords[partId] >> 18) & 0x3ff;
            // Record layout: y in bits 0-8, x in bits 9-17, frame reference in bits 18-27,
            // transform in bits 28-30.
            int newX = (data.partRecords[partId] >> 9)  & 0x1ff;
            int newY = data.partRecords[partId] & 0x1ff;
            int newTransform = (data.partRecords[partId] >> 28) & 0x07;

            // Sign-extends the 9-bit offsets; 0x1F0 (496) becomes -16.
            newX = ( newX & 0x100 ) != 0 ? (0xfffffe00 | newX ) : newX;
            newY = ( newY & 0x100 ) != 0 ? (0xfffffe00 | newY ) : newY;

            // 精灵图ID与精灵帧ID
            int sheetId = (data.packedFrames[frameRef] >> 16) & 0xffff;
            int spriteSheetFrameId = data.packedFrames[frameRef] & 0xffff;

            SpriteSheet spriteSheet = data.findPart(sheetId);

            // Parts whose sheet is not found are skipped and the rest still draw.
            if( spriteSheet == null ) continue;

            if( flip ) {
                // 水平翻转后的变换值
                switch(newTransform) {
                    case 0 :
                        newTransform = 4;
                        break;
                    case 4 :
                        newTransform = 0;
                        break;
                    case 2 :
                        newTransform = 5;
                        break;
                    case 5 :
                        newTransform = 2;
                        break;
                    case 1 :
                        newTransform = 6;
                        break;
                    case 3 :
                        newTransform = 7;
                        break;
                }

                // 旋转时交换长宽
                switch(newTransform) {
                    case 6 :
                    case 7 :
                        newX = -newX - spriteSheet.frameHeight(spriteSheetFrameId);
                        break;
                    default :
                        newX = -newX - spriteSheet.frameWidth(spriteSheetFrameId);
                }
            }

            spriteSheet.drawFrame(g, spriteSheetFrameId, x+newX, y+newY, Graphics.TOP | Graphics.LEFT, newTransform);
        }

    }

    public static boolean fastMode;

    public static final int getStep() {
        // update compares elapsed to duration * 3, so a frame of duration 2 (threshold 6) advances
        // after 2 updates with step 3 and after 6 with step 1.
        return fastMode ? 1 : 3 ;
    }

    public final void update() {
        // A negative action id leaves the player inert.
        if(actionId < 0) return;
        if(!hasFlag(2)) {   // 开始-正播放
            if(!hasFlag(1)) {
                elapsed += getStep();
            }else {
                // While paused, elapsed stays put and the ended flag is raised on every update.
                setFlag(4);// 结束
            }

            short offset = data.cellStarts[actionId];
            try {
                // pending adds extra duration units to the current frame and is cleared once the
                // frame's time is reached.
                if( elapsed < (((data.cellInfo[offset + (sequenceIndex << 1)] >> 10) & 0x1f) + pending) * 3 ) {

                    return;
                }
                pending = 0;
            }catch (Exception e) {
                e.printStackTrace();
                System.out.println( "***m_actionID=" + actionId );
                System.out.println("m_actionSequenceID =" + sequenceIndex);
                System.out.println("offset =" + offset);
                System.out.println("count=" + data.cellLengths[actionId]);
            }

            elapsed = 0;
            ++sequenceIndex;
            // Still inside the sequence, so only the parameters need refreshing.
            if( sequenceIndex < data.cellLengths[actionId] ) {
                computeParams();
                return;
            }
            // Past the last entry: with flag 8 the index steps back to hold the last frame, whose
            // parameters are already current; otherwise it wraps to 0.
            setFlag(4);
            if(hasFlag(8)) { // 结束后停止
                --sequenceIndex;
                return;
            }
            sequenceIndex = 0;
            computeParams();
        } else {    // 结束-逆播放
            // Same timing as the forward branch, but the index moves toward 0.
            if(!hasFlag(1)) { // 继续播放
                elapsed += getStep();
            }else {
                setFlag(4); // 结束;
            }
            short offset = data.cellStarts[actionId];
            try {
                if( elapsed < (((data.cellInfo[offset + (sequenceIndex << 1)] >> 10) & 0x1f) + pending) * 3 ) {

                    return;
                }
                pending = 0;
            }catch (Exception e) {
                e.printStackTrace();
                System.out.println( "***m_actionID=" + actionId + "$$$m_actorID==" );
                System.out.println("m_actionSequenceID =" + sequenceIndex);
                System.out.println("offset =" + offset);
                System.out.println("count=" + data.cellLengths[actionId]);
            }

            elapsed = 0;
            --sequenceIndex;
            if( sequenceIndex >= 0 ) {
                computeParams();
                return;
            }
            // Below the first entry: with flag 8 it holds entry 0, otherwise it wraps to the last
            // entry.
            setFlag(4);
            if(hasFlag(8)) { // 结束后停止
                ++sequenceIndex;
                return;
            }
            sequenceIndex = data.cellLengths[actionId] - 1;
            computeParams();
        }
    }
}
