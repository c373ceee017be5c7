package com.miretia.nativev3.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AssetNamesTest {
	/** Card codes in system wording become card names with a counter, but not inside identifiers or links; rewards list only what was won. */
	@Test
	public void cardNamesInTextAndRewards() {
		assertEquals("获得 5 张福利卡，UAB 与 https://a.example/UA 不变", AssetNames.systemText("获得 5 UA，UAB 与 https://a.example/UA 不变"));
		assertEquals("余额 2 张福利卡", AssetNames.systemText("余额 2 福利额度 UA"));
		assertEquals("1.5 张算力卡|数量待核对|未返回|XYZ", AssetNames.quantity("1.5", "UB") + "|" + AssetNames.quantity("abc", "UA")
				+ "|" + AssetNames.quantity("", "UA") + "|" + AssetNames.name("XYZ"));
		assertEquals("签到成功，获得1 张算力卡、0.5 张通用卡", AssetNames.signinReward("1", "0.5"));
		assertEquals("签到成功", AssetNames.signinReward("0", "-1"));
		assertEquals("签到成功，请查看签到记录核对奖励", AssetNames.signinReward(null, "1"));
	}
}
