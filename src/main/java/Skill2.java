/**
 * Holds one skill whose level is a row index into the GameData tables, from which it reads the
 * cost, unlock flag, name, description, bonuses and effect. learn and upgrade spend the first
 * player's stats[11] points and then recalculate stats with recalcStats(2). Each learn, upgrade or
 * enable adds one to timesActivated. disable and refund move level back by timesActivated - 1, and
 * refund also returns spentPoints.
 */
public final class Skill2 {

	/**
	 * 技能等级,默认为1,代表技能图片,技能表述在IO文件中的项
	 */
	public int level;
	/**
	 * 技能使用次数,0代表未启动,正常启动,值为1,值大于1,可以取消技能上次使用,就会扣去上次技能和等级
	 */
	public int timesActivated;
	/**
	 * 技能开启
	 */
	public boolean active;
	/**
	 * 升级时已投入的点数
	 */
	public int spentPoints;
	/**
	 * 本技能对应的按键序号(keyMasks 的下标)
	 */
	public int keyIndex;
	/**
	 * 当前投入的点数
	 */
	public int points;
	/**
	 * 每个技能最多投入点数.
	 */
	public int limit;

	public Skill2(int level) {
		this(level, 5);
	}

	public Skill2(int level, int keyIndex) {

		this.level = level;
		timesActivated = 0;
		active = false;
		spentPoints = 0;
		this.keyIndex = keyIndex;
		limit = 250;
		points = 0;
	}

	/**
	 * 加点结果提示
	 */
	public static final String[] labels = { "加点成功!", "技能点不够!", "等级已满!" };

	public final static int[] keyMasks = { 32, 128, 2048, 8192 };

	public final void setPoints(int points) {

		this.points = points;
		// Negative input is clamped, so setPoints(-3) stores 0.
		if (this.points < 0)
			this.points = 0;
	}

	/**
	 * 技能等级是否解锁。
	 */
	public final boolean isUnlocked() {
		if (GameData.itemStats[level][1] == 2)
			return true;
		return false;
	}

	public final short[] getStatArray() {
		return GameData.itemBonuses[level];
	}

	/**
	 * 获得使用本技能的消耗
	 */
	public final int getCost() {
		return GameData.itemStats[level][6];
	}

	/**
	 * 获得下一等级技能的消耗
	 */
	public final int getNextCost() {
		// This reads row level + 1, so upgrade checks the max-level flag before calling it.
		return GameData.itemStats[level + 1][6];
	}

	/**
	 * 获取该技能编号等级时的名称
	 */
	public final String getName() {
		return GameData.items[level][0];
	}

	/**
	 * 获取该技能编号等级时的数值.
	 */
	public final int getValue() {
		return GameData.itemStats[level][0];
	}

	/**
	 * 描述该技能的当前等级或下一等级的信息
	 * 
	 * @param next
	 *            是否描述下一等级
	 * @return 技能当前状态的描述
	 */
	public final String describe(boolean next) {
		// Example: at level 19, asking for the next level returns the max message; at level 18 it
		// describes row 19.
		if (next && level % 10 == 9)
			return "已到最高等级!";

		StringBuffer buf = new StringBuffer();

		buf.append(next ? "下级," : "本级,");
		buf.append(GameData.items[(next ? level + 1 : level)][1]);

		return buf.toString();
	}

	public final String getDescription() {
		StringBuffer buf = new StringBuffer();

		buf.append(describe(false));
		// The next-level text is appended after "&" only while the skill is active.
		if (active) {
			buf.append("&");
			buf.append(describe(true));
		}
		return buf.toString();
	}

	/**
	 * 学习技能,扣除本级消耗的技能点
	 * 
	 * @return 技能点足够并学习成功时为true
	 */
	public final boolean learn() {

		// When points fall short, the method returns before anything changes.
		if (Game.players[0].stats[11] < getCost())
			return false;

		Game.players[0].stats[11] -= getCost();
		// 标记本技能开启过.
		timesActivated++;

		active = true;
		// 立即更新人物属性
		Game.players[0].recalcStats((byte) 2);

		return true;
	}

	/**
	 * 关闭技能,等级退回开启前的等级.
	 */
	public final void disable() {

		if (!active) {
			System.out.println("技能已经尚未开启,不能关闭!");
			return;
		}

		// 取消技能的影响
		level -= timesActivated - 1;

		// Unlike refund, disable keeps spentPoints and sets the counter to 0, so a later enable
		// counts again from 1.
		timesActivated = 0;
		active = false;

		// 更新人物属性
		Game.player.recalcStats((byte) 2);
	}

	/**
	 * 重新启用技能,只是恢复关闭前的状态
	 */
	public final void enable() {

		if (active) {
			System.out.println("技能已经开启过了,请不要重复开启!");
			return;
		}

		// 标记本技能开启过.
		timesActivated++;

		// 设置技能有效状态
		active = true;
	}

	/**
	 * 升级技能
	 * 
	 * @return 升级成功:0;技能点数不够:1;等级已满:2
	 */
	public final int upgrade() {

		// 本级别是否为满级
		if (GameData.itemStats[level][2] == -1)
			return 2;
		// 点数是否不够
		if (Game.players[0].stats[11] < getNextCost())
			return 1;

		// 扣除点数
		Game.players[0].stats[11] -= getNextCost();
		// 标记对应投入点数.
		spentPoints += getNextCost();

		// 设置本技能等级为正式等级
		level++;
		// 标记本技能开启过.
		timesActivated++;

		// 立即更新人物属性
		Game.players[0].recalcStats((byte) 2);

		// Each successful upgrade adds one level step, which refund or disable later undoes.
		return 0;
	}

	/**
	 * 技能当前等级的效果值
	 */
	public final short getEffect() {
		return GameData.itemStats[level][9];
	}

	/**
	 * 退掉投入本技能的点数和技能等级
	 */
	public final boolean refund() {

		// A count of 1 or less means no upgrade has happened since the skill was learned, so there
		// is nothing to return.
		if (timesActivated <= 1)
			return false;

		// 退回对应点数
		Game.players[0].stats[11] += spentPoints;
		// 标记对应投入点数为0
		spentPoints = 0;

		// Example: learned at 3 and upgraded twice gives level 5 with count 3; this subtracts 2,
		// returning to 3.
		level -= timesActivated - 1;

		timesActivated = 1;

		// 更新人物属性
		Game.player.recalcStats((byte) 2);

		return true;
	}
}
