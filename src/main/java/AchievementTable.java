/**
 * The nine achievements. State lives in the hero: records = progress records (0 total play time in ms,
 * 1 best combo, 2 fastest battle in s, 3 items used, 4 highest damage), unlockedFlags = achieved,
 * activeFlags = reward counted in the stats. Each achievement is unlocked once and adds a fixed
 * bonus to one stat total (Hero.statsTotal layout: 1 max hp, 3 max energy, 4 attack, 5 defence, 6 crit).
 */
public final class AchievementTable {
    // threshold of progress record 0..4 for achievement 0..4
    private static final int[] THRESHOLDS = {7200000, 50, 60, 50, 1000};
    // reward of achievement 0..8: stat total index and amount
    private static final byte[] REWARD_STATS = {1, 4, 6, 3, 4, 5, 1, 3, 4};
    /**
     * Parallel to REWARD_STATS. Achievement i adds REWARD_AMOUNTS[i] to
     * statsTotal[REWARD_STATS[i]], so achievement 6 adds 100 to total 1 (max hp).
     */
    private static final short[] REWARD_AMOUNTS = {50, 10, 5, 20, 20, 10, 100, 30, 30};
    /**
     * TITLES, DESCRIPTIONS and HINTS are indexed by achievement id, so each must keep nine entries
     * in the reward order.
     */
    private static final String[] TITLES = {
        "\u4e50\u6b64\u4e0d\u75b2",
        "\u8fde\u51fb\u9ad8\u624b",
        "\u901f\u6218\u901f\u51b3",
        "\u7269\u5c3d\u5176\u7528",
        "\u4e00\u51fb\u5fc5\u6740",
        "\u529b\u5927\u65e0\u7a77",
        "\u94dc\u5899\u94c1\u58c1",
        "\u7cbe\u529b\u5145\u6c9b",
        "\u529f\u6210\u540d\u5c31"
    };
    private static final String[] DESCRIPTIONS = {
        "\u7d2f\u8ba1\u6e38\u620f\u65f6\u95f4\u8fbe\u52302\u5c0f\u65f6",
        "\u8fde\u51fb\u6570\u8fbe\u523050",
        "\u572860\u79d2\u5185\u7ed3\u675f\u4e00\u573a\u6218\u6597",
        "\u7d2f\u8ba1\u4f7f\u7528\u9053\u517750\u6b21",
        "\u5355\u6b21\u4f24\u5bb3\u8fbe\u52301000",
        "\u653b\u51fb\u529b\u8d85\u8fc7149",
        "\u9632\u5fa1\u529b\u8d85\u8fc799",
        "\u4f53\u529b\u4e0a\u9650\u8fbe\u5230180",
        "\u5b8c\u6210\u5176\u4ed6\u5168\u90e8\u6210\u5c31"
    };
    private static final String[] HINTS = {
        "\u751f\u547d\u4e0a\u9650+50",
        "\u653b\u51fb\u529b+10",
        "\u66b4\u51fb+5",
        "\u4f53\u529b\u4e0a\u9650+20",
        "\u653b\u51fb\u529b+20",
        "\u9632\u5fa1\u529b+10",
        "\u751f\u547d\u4e0a\u9650+100",
        "\u4f53\u529b\u4e0a\u9650+30",
        "\u653b\u51fb\u529b+30"
    };

    /** Feeds progress record id with value and unlocks achievement id once its threshold is reached. */
    public static void updateProgress(byte id, int value) {
        Hero hero = Game.player;
        // With no hero in play, progress is dropped, not stored.
        if (hero == null) {
            return;
        }
        int[] records = hero.records;
        switch (id) {
            case 0:
            case 3:
                // Records 0 and 3 accumulate: play time adds up until 7200000 ms, which is two
                // hours.
                records[id] += value;
                break;
            case 2: // fastest battle; 0 = none yet
                // Keeps the smallest positive time. A value of 0 never replaces a record, so 75
                // then 58 leaves 58.
                if (value > 0 && (records[id] == 0 || value < records[id])) {
                    records[id] = value;
                }
                break;
            default: // 1 combo, 4 damage: the best one
                if (value > records[id]) {
                    records[id] = value;
                }
        }
        // Only ids 0..4 have thresholds. Record 2 unlocks at or below its limit, the others at or
        // above it. This runs on every update while met, and unlock ignores repeats.
        if (id == 2 ? records[id] > 0 && records[id] <= THRESHOLDS[id] : records[id] >= THRESHOLDS[id]) {
            unlock(hero, id);
        }
    }

    /** Marks achievement id as achieved (only the first time) and queues its pop-up. */
    public static void unlock(Hero hero, byte id) {
        if (hero == null || hero.unlockedFlags[id]) {
            return;
        }
        hero.unlockedFlags[id] = true;
        GameFrame.enqueueReward(id);
        // Achievement 8 unlocks once 0..7 are all achieved. The nested call returns at the guard
        // because flag 8 is already set.
        for (int i = 0; i < 8; ++i) {
            if (!hero.unlockedFlags[i]) {
                return;
            }
        }
        unlock(hero, (byte) 8);
    }

    /** Adds the rewards of the achieved achievements to the stat totals (from Hero.recalcStats). */
    public static void grantAllRewards(Hero hero) {
        for (int i = 0; i < 9; ++i) {
            if (hero.unlockedFlags[i]) {
                // Adds on top of the current totals, so calling this twice without resetting
                // statsTotal counts every reward twice.
                hero.statsTotal[REWARD_STATS[i]] += REWARD_AMOUNTS[i];
                hero.activeFlags[i] = true;
            }
        }
    }

    public static String getTitle(byte id) {
        return TITLES[id];
    }

    public static String getDescription(byte id) {
        return DESCRIPTIONS[id];
    }

    public static String getHint(byte id) {
        return HINTS[id];
    }
}
