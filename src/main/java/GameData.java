/*
 * Loads the game's static tables from the classpath resource /bin/gameData.bin into public static
 * arrays that other code reads by index. loadData reads a byte count and count + 1 int offsets,
 * then eight sections strictly in stream order: names, items, equipment, consumables, quests,
 * events, towns, monsters. Each section starts with an entry count, and rows mix UTF strings,
 * fixed runs of big-endian shorts and length-prefixed short lists read by the helper methods. The
 * events section sizes its curve table from nameCount, so the name section must be read first.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {

    // ======== 名称表 (0x00) ========
    public static int tagCount;      // 标签数
    /**
     * Name arrays are sized exactly by the counts in the file; nameCount also sets how many curve
     * rows each event gets.
     */
    public static String[] names;     // 名称
    public static int nameCount;      // 名称数
    public static String[] labels;    // 标签
    public static String[] tags;      // 简短标签
    public static String[] effectNames; // 命中效果名称
    public static int effectCount;      // 命中效果数
    public static short[][] effectValues; // 每种效果4个值: [1] 伤害, [3] 秒数

    // ======== 道具表 (0x01) ========
    public static String[][] items;       // 道具 [名称, 描述, 备注]
    public static short[][] itemStats;    // 道具属性 (12个)
    /**
     * Per-item rows of varying length, each prefixed in the file by a signed byte count.
     */
    public static short[][] itemKinds;    // 道具类型列表
    /**
     * Stored as pairs: the file's byte count is doubled, so a count of 3 yields six shorts.
     */
    public static short[][] itemExtras;   // 道具参数列表
    /**
     * Count-prefixed like itemKinds, but read after them and before itemExtras.
     */
    public static short[][] itemBonuses;    // 道具加成列表

    // ======== 装备表 (0x02) ========
    public static String[][] equipment;      // 装备 [名称, 描述, 备注]
    public static short[][] equipmentStats;   // 装备属性 (9个)
    public static short[][] equipmentKinds;   // 装备类型列表
    public static short[][] equipmentBonuses;   // 装备加成列表

    // ======== 消耗品表 (0x03) ========
    public static String[][] consumables;       // 消耗品 [名称, 描述, 备注]
    public static short[][] consumableStats;    // 消耗品属性 (8个)
    public static short[][] consumableBonuses;    // 消耗品加成列表
    /**
     * Pairs, read the same way as itemExtras.
     */
    public static short[][] consumableExtras;   // 消耗品参数列表

    // ======== 任务表 (0x04) ========
    public static String[][] quests;      // 任务 [名称]
    /**
     * Row lengths come from a short count in the file, not a byte.
     */
    public static short[][] questRewards; // 任务奖励
    /**
     * Pairs: the stored short count is doubled, so 4 means eight shorts.
     */
    public static short[][] questSteps;   // 任务步骤

    // ======== 事件表 (0x05) ========
    public static String[][] events;      // 事件 [名称, 描述]
    public static short[][] eventStats;   // 事件属性 (15个)
    /**
     * Indexed [event][name][coefficient]; curves beyond an event's stored count stay zero.
     */
    public static short[][][] statCurves; // 属性成长曲线 (每属性4个系数)
    public static short[][] eventFlags;   // 事件标志 (5个)
    /**
     * Pairs, like questSteps.
     */
    public static short[][] eventData;    // 事件数据
    public static short[][] eventIds;     // 事件ID列表

    // ======== 城镇表 (0x06) ========
    public static String[][] towns;       // 城镇 [名称, 描述]
    public static short[][] townStats;    // 城镇属性 (2个)
    /**
     * The three town lists each have their own short length prefix.
     */
    public static short[][] townItems;    // 城镇道具列表
    public static short[][] townEquipment;    // 城镇装备列表
    public static short[][] townConsumables;    // 城镇消耗品列表

    // ======== 怪物表 (0x07) ========
    public static String[][] monsters;    // 怪物 [名称, 描述]
    public static short[][] monsterStats; // 怪物属性 (16个)
    /**
     * Drops and skills are both byte-count-prefixed, drops first.
     */
    public static short[][] monsterDrops; // 掉落列表
    public static short[][] monsterSkills;// 技能列表

    // ======== 小贴士 ========
    public static String[] tips = new String[] {
        "\u5fc5\u6740\u6280\u53ea\u6d88\u8017\u80fd\u91cf\uff0c\u4e0d\u6d88\u8017\u80fd\u91cf\u7ba1\u3002",
        "\u6bcf\u6536\u96c6100\u4e2a\u80fd\u91cf\u7ba1\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u6362\u53d6\u5c5e\u6027\u5956\u52b1\uff0c\u9009\u62e9\u4e0d\u540c\u7684\u5c5e\u6027\u5956\u52b1\uff0c\u89d2\u8272\u6210\u957f\u7684\u65b9\u5411\u4e5f\u4e0d\u4e00\u6837\u3002",
        "\u6210\u5c31\u53ea\u80fd\u5b8c\u6210\u4e00\u6b21\u3002",
        "\u8fde\u51fb\u4f1a\u5bf9\u4f24\u5bb3\u8fdb\u884c\u4fee\u6b63\uff0c\u8fde\u51fb\u8d8a\u9ad8\u4f24\u5bb3\u8d8a\u5927\u3002",
        "\u8fde\u7eed\u6309\u4f4f3\u53f7\u952e\u53ef\u4ee5\u6301\u7eed\u53d1\u52a8\u4e71\u821e\u5fc5\u6740\uff0c\u4f46\u662f\u6301\u7eed\u6d88\u8017\u80fd\u91cf\u3002",
        "\u7ad9\u7acb\u4e0d\u52a8\u7684\u72b6\u6001\u4e0b\uff0c\u80fd\u91cf\u6062\u590d\u4f1a\u6bd4\u8f83\u5feb\u3002",
        "\u6709\u7684\u573a\u666f\u9700\u8981\u6d88\u706d\u6240\u6709\u654c\u4eba\u624d\u80fd\u8fc7\uff0c\u6709\u7684\u5219\u9700\u8981\u5f00\u542f\u673a\u5173\u3002",
        "\u7ebd\u7ea6\u706b\u6912\u62ab\u8428 \u98df\u7528\u540e\u79fb\u52a8\u901f\u5ea6\u52a0\u5feb \u653b\u51fb\u529b\u52a0\u5f3a\u3002",
        "\u829d\u52a0\u54e5\u52a0\u539a\u62ab\u8428 \u98df\u7528\u540e\u9632\u5fa1\u529b\u589e\u5f3a\u3002",
        "\u58a8\u897f\u54e5\u7389\u7c73\u62ab\u8428 \u98df\u7528\u540e\u80fd\u91cf\u6062\u590d\u901f\u5ea6\u52a0\u5feb\u3002",
        "\u65e5\u672c\u756a\u8304\u62ab\u8428 \u98df\u7528\u540e\u5fc5\u6740\u6ca1\u6709\u51b7\u5374\u65f6\u95f4\u3002",
        "\u4e2d\u56fd\u7ea2\u8c46\u62ab\u8428,\u653b\u51fb\u5fc5\u5b9a\u66b4\u51fb\u3002",
        "\u62ab\u8428\u53ef\u5171\u5b58\u4f46\u53ea\u80fd\u5b58\u5728\u4e00\u5c0f\u6bb5\u65f6\u95f4"
    };

    // ======== 工具方法 ========

    private static short[] readCountedShorts(DataInputStream in)
            throws IOException {
        // The count is a signed byte, so a row holds at most 127 shorts; a count of zero gives an
        // empty row.
        int count = in.readByte();
        short[] arr = new short[count];
        for (int i = 0; i < count; i++) {
            arr[i] = in.readShort();
        }
        return arr;
    }

    private static short[] readDoubleShorts(DataInputStream in)
            throws IOException {
        // The count is in pairs: a stored 3 reads six shorts.
        int count = in.readByte() * 2;
        short[] arr = new short[count];
        for (int i = 0; i < count; i++) {
            arr[i] = in.readShort();
        }
        return arr;
    }

    private static short[] readShortRow(DataInputStream in)
            throws IOException {
        // Same layout as readCountedShorts: a signed byte count, then that many shorts.
        int count = in.readByte();
        short[] arr = new short[count];
        for (int i = 0; i < count; i++) {
            arr[i] = in.readShort();
        }
        return arr;
    }

    // ======== 主加载方法 ========

    public static final void loadData() {
        // The leading slash makes the lookup absolute from the classpath root.
        DataInputStream in = null;
        try {
            in = new DataInputStream(
                "".getClass().getResourceAsStream("/bin/gameData.bin"));
            // Header: a signed byte table count, then count + 1 ints; the sections after it are
            // read back to back in the fixed order below.
            int count = in.readByte();

            // 读取偏移量表
            int[] offsets = new int[count + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }

            // 读取各表数据
            readNameTables(in);   // 0x00 名称
            readItems(in);        // 0x01 道具
            readEquipment(in);       // 0x02 装备
            readConsumables(in);        // 0x03 消耗品
            readQuests(in);       // 0x04 任务
            readEvents(in);       // 0x05 事件
            readTowns(in);        // 0x06 城镇
            readMonsters(in);     // 0x07 怪物

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ======== 0x00 名称表 ========

    private static void readNameTables(DataInputStream in)
            throws IOException {
        // One leading byte is consumed so that the name count is read from the right position.
        in.readByte(); // 读取并丢弃

        // Each of the four lists is a signed byte count followed by that many UTF strings; effects
        // also carry four shorts each.
        nameCount = in.readByte();
        names = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            names[i] = in.readUTF();
        }

        int labelCount = in.readByte();
        labels = new String[labelCount];
        for (int i = 0; i < labelCount; i++) {
            labels[i] = in.readUTF();
        }

        tagCount = in.readByte();
        tags = new String[tagCount];
        for (int i = 0; i < tagCount; i++) {
            tags[i] = in.readUTF();
        }

        effectCount = in.readByte();
        effectNames = new String[effectCount];
        effectValues = new short[effectCount][4];
        for (int i = 0; i < effectCount; i++) {
            effectNames[i] = in.readUTF();
            effectValues[i][0] = in.readShort();
            effectValues[i][1] = in.readShort();
            effectValues[i][2] = in.readShort();
            effectValues[i][3] = in.readShort();
        }
    }

    // ======== 0x01 道具表 ========

    private static void readItems(DataInputStream in) throws IOException {
        int count = in.readByte();
        // Only the item count is widened: a stored 200 reads as -56 and becomes 200, allowing up
        // to 255 items, while other section counts stay limited to 127.
        if (count < 0) {
            count += 256; // 按无符号字节处理
        }

        items = new String[count][3];
        itemStats = new short[count][12];
        itemKinds = new short[count][];
        itemExtras = new short[count][];
        itemBonuses = new short[count][];

        for (int i = 0; i < count; i++) {
            items[i][0] = in.readUTF();   // 名称
            items[i][1] = in.readUTF();   // 描述
            items[i][2] = in.readUTF();   // 备注

            // 12个属性字段
            itemStats[i][0]  = in.readShort();
            itemStats[i][1]  = in.readShort();
            itemStats[i][2]  = in.readShort();
            itemStats[i][3]  = in.readShort();
            itemStats[i][4]  = in.readShort();
            itemStats[i][5]  = in.readShort();
            itemStats[i][6]  = in.readShort();
            itemStats[i][7]  = in.readShort();
            itemStats[i][8]  = in.readShort();
            itemStats[i][9]  = in.readShort();
            itemStats[i][10] = in.readShort();
            itemStats[i][11] = in.readShort();

            // After the stats come kinds, then bonuses, then paired extras; the file order differs
            // from the field declaration order.
            itemKinds[i] = readShortRow(in);
            itemBonuses[i] = readCountedShorts(in);
            itemExtras[i] = readDoubleShorts(in);
        }
    }

    // ======== 0x02 装备表 ========

    private static void readEquipment(DataInputStream in) throws IOException {
        int count = in.readByte();

        equipment = new String[count][3];
        equipmentStats = new short[count][9];
        equipmentKinds = new short[count][];
        equipmentBonuses = new short[count][];

        for (int i = 0; i < count; i++) {
            equipment[i][0] = in.readUTF();
            equipment[i][1] = in.readUTF();
            equipment[i][2] = in.readUTF();

            // Nine stat shorts, then kinds and bonuses; equipment rows have no extras list.
            for (int j = 0; j < 9; j++) {
                equipmentStats[i][j] = in.readShort();
            }

            equipmentKinds[i] = readShortRow(in);
            equipmentBonuses[i] = readCountedShorts(in);
        }
    }

    // ======== 0x03 消耗品表 ========

    private static void readConsumables(DataInputStream in) throws IOException {
        int count = in.readByte();

        consumables = new String[count][3];
        consumableStats = new short[count][8];
        consumableBonuses = new short[count][];
        consumableExtras = new short[count][];

        for (int i = 0; i < count; i++) {
            consumables[i][0] = in.readUTF();
            consumables[i][1] = in.readUTF();
            consumables[i][2] = in.readUTF();

            // Eight stat shorts, then bonuses and paired extras; consumable rows have no kinds
            // list.
            for (int j = 0; j < 8; j++) {
                consumableStats[i][j] = in.readShort();
            }

            consumableBonuses[i] = readCountedShorts(in);
            consumableExtras[i] = readDoubleShorts(in);
        }
    }

    // ======== 0x04 任务表 ========

    private static void readQuests(DataInputStream in) throws IOException {
        int count = in.readByte();

        // Only the name column of each two-slot row is filled.
        quests = new String[count][2];
        questRewards = new short[count][8];
        questSteps = new short[count][];

        for (int i = 0; i < count; i++) {
            quests[i][0] = in.readUTF();

            // The reward length is a short, so a row may exceed the 127 limit of the byte-prefixed
            // lists.
            int rewardLen = in.readShort();
            questRewards[i] = new short[rewardLen];
            for (int j = 0; j < rewardLen; j++) {
                questRewards[i][j] = in.readShort();
            }

            int stepLen = in.readShort();
            // The step count is in pairs: 3 reads six shorts.
            short[] steps = new short[stepLen << 1];
            for (int j = 0; j < steps.length; j++) {
                steps[j] = in.readShort();
            }

            questSteps[i] = steps;
        }
    }

    // ======== 0x05 事件表 ========

    private static void readEvents(DataInputStream in) throws IOException {
        int count = in.readByte();

        events = new String[count][2];
        eventStats = new short[count][15];
        // Sized with nameCount rows per event, so readNameTables must already have run.
        statCurves = new short[count][nameCount][4];
        eventFlags = new short[count][5];
        eventData = new short[count][];
        eventIds = new short[count][];

        for (int i = 0; i < count; i++) {
            events[i][0] = in.readUTF();
            events[i][1] = in.readUTF();

            // 15个属性字段
            for (int j = 0; j < 15; j++) {
                eventStats[i][j] = in.readShort();
            }

            // 成长曲线 (最多nameCount个属性，每个4系数)
            int rowCount = in.readShort();
            // Only the first rowCount curves are read; a rowCount above nameCount throws
            // ArrayIndexOutOfBoundsException.
            for (int j = 0; j < rowCount; j++) {
                statCurves[i][j][0] = in.readShort();
                statCurves[i][j][1] = in.readShort();
                statCurves[i][j][2] = in.readShort();
                statCurves[i][j][3] = in.readShort();
            }

            // 5个标志
            eventFlags[i][0] = in.readShort();
            eventFlags[i][1] = in.readShort();
            eventFlags[i][2] = in.readShort();
            eventFlags[i][3] = in.readShort();
            eventFlags[i][4] = in.readShort();

            // 事件数据
            int dataLen = in.readShort();
            // Event data is stored in pairs like quest steps: length 2 reads four shorts.
            short[] arr = new short[dataLen << 1];
            for (int j = 0; j < arr.length; j++) {
                arr[j] = in.readShort();
            }
            eventData[i] = arr;

            // 事件ID列表
            eventIds[i] = readShortRow(in);
        }
    }

    // ======== 0x06 城镇表 ========

    private static void readTowns(DataInputStream in) throws IOException {
        int count = in.readByte();

        towns = new String[count][2];
        townStats = new short[count][2];
        townItems = new short[count][];
        townEquipment = new short[count][];
        townConsumables = new short[count][];

        for (int i = 0; i < count; i++) {
            towns[i][0] = in.readUTF();
            towns[i][1] = in.readUTF();
            // Two town stats precede three short-length-prefixed lists: items, equipment,
            // consumables, in that order.
            townStats[i][0] = in.readShort();
            townStats[i][1] = in.readShort();

            int aLen = in.readShort();
            townItems[i] = new short[aLen];
            for (int j = 0; j < aLen; j++) {
                townItems[i][j] = in.readShort();
            }

            int bLen = in.readShort();
            townEquipment[i] = new short[bLen];
            for (int j = 0; j < bLen; j++) {
                townEquipment[i][j] = in.readShort();
            }

            int cLen = in.readShort();
            townConsumables[i] = new short[cLen];
            for (int j = 0; j < cLen; j++) {
                townConsumables[i][j] = in.readShort();
            }
        }
    }

    // ======== 0x07 怪物表 ========

    private static void readMonsters(DataInputStream in) throws IOException {
        int count = in.readByte();

        monsters = new String[count][2];
        monsterStats = new short[count][16];
        monsterDrops = new short[count][];
        monsterSkills = new short[count][];

        for (int i = 0; i < count; i++) {
            monsters[i][0] = in.readUTF();
            monsters[i][1] = in.readUTF();

            // Sixteen stat shorts, then drops and skills, both byte-count-prefixed.
            for (int j = 0; j < 16; j++) {
                monsterStats[i][j] = in.readShort();
            }

            monsterDrops[i] = readShortRow(in);
            monsterSkills[i] = readCountedShorts(in);
        }
    }
}
