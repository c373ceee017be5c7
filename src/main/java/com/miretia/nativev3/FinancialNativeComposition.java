/*
 * Decides which financial features the native runtime turns on. Each of six acceptance levels is
 * combined with one shared availability flag. The five page groups are then installed with
 * transport factories that carry their feature's enabled flag, and the api is switched to the
 * matching tiers. Trade gets api tiers but no pages. All six levels are fixed constants here,
 * currently WRITE_AND_RECOVERY.
 */
package com.miretia.nativev3;

import com.miretia.nativev3.advisor.LegacyAdvisorTransport;
import com.miretia.nativev3.c2c.LegacyC2cTransport;
import com.miretia.nativev3.cash.LegacyCashApplicationTransport;
import com.miretia.nativev3.funds.LegacyCancellationTransport;
import com.miretia.nativev3.recycle.LegacyRecycleTransport;
import com.miretia.nativev3.ui.details.AdvisorOperationPages;
import com.miretia.nativev3.ui.details.C2cLifecyclePages;
import com.miretia.nativev3.ui.details.CashApplicationPages;
import com.miretia.nativev3.ui.details.RecycleApplicationPages;
import com.miretia.nativev3.ui.details.WithdrawalCancellationPages;

final class FinancialNativeComposition {
	/**
	 * Per-feature acceptance levels fed to compose; changing one constant moves only that feature
	 * between tiers.
	 */
	private static final Acceptance WITHDRAW = Acceptance.WRITE_AND_RECOVERY;
	private static final Acceptance CASH = Acceptance.WRITE_AND_RECOVERY;
	private static final Acceptance CANCEL = Acceptance.WRITE_AND_RECOVERY;
	private static final Acceptance C2C = Acceptance.WRITE_AND_RECOVERY;
	private static final Acceptance ADVISOR = Acceptance.WRITE_AND_RECOVERY;
	private static final Acceptance TRADE = Acceptance.WRITE_AND_RECOVERY;

	private FinancialNativeComposition() {
	}

	/**
	 * Availability also requires compatibilityEnabled, so passing false leaves every feature off
	 * whatever these constants say.
	 */
	static void install(NativeRuntime runtime, boolean compatibilityEnabled) {
		compose(runtime, compatibilityEnabled,
				WITHDRAW, CASH, CANCEL, C2C, ADVISOR, TRADE);
	}

	private static void compose(NativeRuntime runtime, boolean compatibilityEnabled,
			Acceptance withdraw, Acceptance cash, Acceptance cancel,
			Acceptance c2c, Acceptance advisor, Acceptance trade) {
		// Shared gate for every feature: it is false when compatibility is off or the build flavor
		// is not supported, so each enabled flag below also turns false.
		boolean available = compatibilityEnabled && NativeDistribution.supported();
		boolean withdrawEnabled = available && withdraw != Acceptance.CLOSED;
		boolean cashEnabled = available && cash != Acceptance.CLOSED;
		boolean cancelEnabled = available && cancel != Acceptance.CLOSED;
		boolean c2cEnabled = available && c2c != Acceptance.CLOSED;
		boolean advisorEnabled = available && advisor != Acceptance.CLOSED;
		// Recycle pages use the withdraw flag rather than a flag of their own. The runtime is
		// passed into the factory as current, so the transport is built from that runtime's
		// storage context, sessions and api.
		RecycleApplicationPages.install(runtime, current -> new LegacyRecycleTransport(
				current.storageContext(),
				current.sessions,
				current.api,
				withdrawEnabled));
		CashApplicationPages.install(runtime, current -> new LegacyCashApplicationTransport(
				current.storageContext(),
				current.sessions,
				current.api,
				cashEnabled));
		WithdrawalCancellationPages.install(runtime, current -> new LegacyCancellationTransport(
				current.storageContext(),
				current.sessions,
				current.api,
				cancelEnabled));
		C2cLifecyclePages.install(runtime, current -> new LegacyC2cTransport(
				current.storageContext(),
				current.sessions,
				current.api,
				c2cEnabled));
		AdvisorOperationPages.install(runtime, current -> new LegacyAdvisorTransport(
				current.storageContext(),
				current.sessions,
				current.api,
				advisorEnabled));
		// Tiers stack: TECHNICAL_ONLY enables technical alone, RECOVERY_ONLY adds recovery, and
		// WRITE_AND_RECOVERY adds writes too. For example, RECOVERY_ONLY passes the first check
		// because it is not TECHNICAL_ONLY but fails the second, giving technical plus recovery.
		if (withdrawEnabled) {
			runtime.api.enableWithdrawApplicationTechnicalAfterVerification();
			if (withdraw != Acceptance.TECHNICAL_ONLY) {
				runtime.api.enableWithdrawApplicationRecoveryAfterVerification();
			}
			if (withdraw == Acceptance.WRITE_AND_RECOVERY) {
				runtime.api.enableWithdrawApplicationWritesAfterVerification();
			}
		}
		if (cashEnabled) {
			runtime.api.enableCashApplicationTechnicalAfterVerification();
			if (cash != Acceptance.TECHNICAL_ONLY) {
				runtime.api.enableCashApplicationRecoveryAfterVerification();
			}
			if (cash == Acceptance.WRITE_AND_RECOVERY) {
				runtime.api.enableCashApplicationWritesAfterVerification();
			}
		}
		if (cancelEnabled) {
			runtime.api.enableFundsCancellationTechnicalAfterVerification();
			if (cancel != Acceptance.TECHNICAL_ONLY) {
				runtime.api.enableFundsCancellationRecoveryAfterVerification();
			}
			if (cancel == Acceptance.WRITE_AND_RECOVERY) {
				runtime.api.enableFundsCancellationWritesAfterVerification();
			}
		}
		if (c2cEnabled) {
			runtime.api.enableC2cLifecycleTechnicalAfterVerification();
			if (c2c != Acceptance.TECHNICAL_ONLY) {
				runtime.api.enableC2cLifecycleRecoveryAfterVerification();
			}
			if (c2c == Acceptance.WRITE_AND_RECOVERY) {
				runtime.api.enableC2cLifecycleWritesAfterVerification();
			}
		}
		if (advisorEnabled) {
			runtime.api.enableAdvisorWithdrawTechnicalAfterVerification();
			if (advisor != Acceptance.TECHNICAL_ONLY) {
				runtime.api.enableAdvisorWithdrawRecoveryAfterVerification();
			}
			if (advisor == Acceptance.WRITE_AND_RECOVERY) {
				runtime.api.enableAdvisorWithdrawWritesAfterVerification();
			}
		}
		// Trade has no enabled flag or page group, so its gate is computed inline and affects only
		// the api.
		if (available && trade != Acceptance.CLOSED) {
			runtime.api.enableTradeCommandsAfterVerification();
			if (trade != Acceptance.TECHNICAL_ONLY) {
				runtime.api.enableTradeRecoveryAfterVerification();
			}
			if (trade == Acceptance.WRITE_AND_RECOVERY) {
				runtime.api.enableTradeWritesAfterVerification();
			}
		}
	}

	/**
	 * Ordered from off to fullest; CLOSED disables the feature entirely, including its transport
	 * flag.
	 */
	enum Acceptance {
		CLOSED,
		TECHNICAL_ONLY,
		RECOVERY_ONLY,
		WRITE_AND_RECOVERY
	}
}
