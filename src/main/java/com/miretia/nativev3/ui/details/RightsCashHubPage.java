/*
 * Serves the rights-cash-hub route as a cash account page. It reads the own cash balance for the
 * current session uid and shows available and frozen amounts, or a note when no account exists. It
 * then adds fixed navigation cards for cash records, account settings and card or transaction
 * records.
 */
package com.miretia.nativev3.ui.details;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.OwnCashBooks;

import java.util.Collections;

public final class RightsCashHubPage extends RightsScreen {
    public static RightsCashHubPage create(String route, Bundle scope) {
        // Any other route gives null. The scope is copied so the caller's bundle stays unchanged.
        if (!"rights-cash-hub".equals(route)) return null;
        RightsCashHubPage value = new RightsCashHubPage(); value.setArguments(scope == null ? new Bundle() : new Bundle(scope));
        return value;
    }
    @Override protected String title() { return "现金账户"; }
    @Override protected void load() {
        // The balance request sends no fields, and the parsed result is checked against the uid of
        // the current session.
        read("api_account_v3.php", "own_cash_balance", Collections.emptyMap(), res -> {
            OwnCashBooks.Balance b = new OwnCashBooks.Balance(res, host().runtime().sessions.capture().stamp.uid);
            clear();LinearLayout c=card();
            if(!b.exists)ui.add(c,ui.text("暂无现金账户记录",15,0xff909090,false),Gravity.TOP);
            else{fact(c,"可用",value(b.available));fact(c,"冻结",value(b.frozen));}
            LinearLayout cashCard=card(); nav(cashCard,"现金流水",null,"cash-records",args("kind","ledger")); nav(cashCard,"提现申请",null,"cash-application",new Bundle()); nav(cashCard,"提现记录",null,"cash-records",args("kind","withdrawals"));
            LinearLayout account=card(); nav(account,"收款账户",null,"payment-settings",new Bundle()); nav(account,"异常订单",null,"exception-orders",new Bundle());
            LinearLayout rights=card(); nav(rights,"通用卡回收",null,"withdraw-application",new Bundle()); nav(rights,"回收记录",null,"recycle-records",new Bundle());
            nav(rights,"返利月结",null,"rebate-settlement",new Bundle()); nav(rights,"买入与充值记录",null,"recharge-records",new Bundle()); nav(rights,"全部交易记录",null,"rights-transactions",new Bundle());
        });
    }
    /**
     * A null amount is shown as 待核对 rather than as empty text.
     */
    private static String value(String v){return v == null ? "待核对" : v;}
}
