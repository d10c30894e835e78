import org.junit.Test;

public class ShopTest {

	@Test
	public void buyWithAndWithoutMoney() throws Throwable {
		Host.play("ShopScenarios", "buyWithAndWithoutMoney");
	}

	@Test
	public void sellRefusesWornGear() throws Throwable {
		Host.play("ShopScenarios", "sellRefusesWornGear");
	}

	@Test
	public void depositThenWithdrawAfterRestart() throws Throwable {
		// Deposit and withdrawal run as separate plays over store files; clearing at the end keeps
		// that storage away from other tests.
		Host.play("ShopScenarios", "deposit", "file");
		Host.play("ShopScenarios", "withdrawAfterRestart", "file");
		Host.play("SaveScenarios", "clearStores", "file");
	}

	@Test
	public void exchangeNeedsTenMaterials() throws Throwable {
		Host.play("ShopScenarios", "exchangeNeedsTenMaterials");
	}

	@Test
	public void prizeDrawGivesItem() throws Throwable {
		Host.play("ShopScenarios", "prizeDrawGivesItem");
	}
}
